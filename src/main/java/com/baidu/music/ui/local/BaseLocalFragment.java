package com.baidu.music.ui.local;

import android.app.Activity;
import android.os.Bundle;

import com.baidu.music.logic.observer.PlayStateChangeObserver;
import com.baidu.music.logic.observer.StorageChangeObserver;
import com.baidu.music.ui.BaseFragment;
import com.baidu.music.ui.UIMain;

/**
 * Base of the local music pages shown in UIMain (the tabs of the local pager, a song list of one
 * artist, album or folder, a local playlist, the downloads). While the page is started it hears
 * storage mount changes and the play service's state changes through UIMain's observers.
 */
public abstract class BaseLocalFragment extends BaseFragment implements StorageChangeObserver,
        PlayStateChangeObserver {

    /** Null when the host is not UIMain; the page then hears no changes. */
    private UIMain mUIMain;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof UIMain) {
            mUIMain = (UIMain) activity;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mUIMain != null) {
            mUIMain.registerStorageChangeObserver(this);
            mUIMain.registerPlayStateChangeObserver(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mUIMain != null) {
            mUIMain.unRegisterStorageChangeObserver(this);
            mUIMain.unRegisterPlayStateChangeObserver(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mUIMain = null;
    }

    /**
     * External storage was mounted (true) or went away (false).
     */
    @Override
    public abstract void onStorageChange(boolean mounted, Bundle extras);

    /**
     * A broadcast of the play service, such as "com.ixderex.mp3.playinfo_changed". Pages that
     * mark the playing song override this; the others ignore it.
     */
    @Override
    public void onPlayStateChange(String action, Bundle extras) {
    }
}
