package com.baidu.music.ui.local.list;

import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;

import com.ixderex.mp3.oemc.android.R;

/**
 * What a tab of the local pager puts into the shared list page (LocalTabBaseFragment): its
 * adapter, its cursor loader and the loader's id, its title, the footer text for a row count and
 * the list's header.
 */
public abstract class LocalListViewAbstractFactory {

    /** Made on the first getLoaderCallback and kept, so that a restarted loader reports to it. */
    private AbstractLoaderCallbacks mLoaderCallbacks;

    public abstract CursorAdapter createAdapter();

    /** A new callback object on every call; getLoaderCallback keeps one. */
    public abstract AbstractLoaderCallbacks createLoaderCallback();

    /** The id of the tab's loader in the page's LoaderManager. */
    public abstract int getLoaderCallbackId();

    /** String resource of the tab's title. */
    public abstract int getTitle();

    /** Footer text for count rows, e.g. "25首歌曲". */
    public abstract String getFooterText(int count);

    /**
     * Inflates the list header: the toolbar (scan, sort and edit buttons) and the random play
     * entry. Tabs override this to wire the buttons and add the header and their footer to the
     * list.
     */
    public View customListView(LayoutInflater layoutInflater) {
        return layoutInflater.inflate(R.layout.local_list_header, null);
    }

    public AbstractLoaderCallbacks getLoaderCallback() {
        if (mLoaderCallbacks == null) {
            mLoaderCallbacks = createLoaderCallback();
        }
        return mLoaderCallbacks;
    }
}
