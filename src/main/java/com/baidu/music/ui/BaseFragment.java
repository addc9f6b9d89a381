package com.baidu.music.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;

import com.baidu.music.common.bitmapfun.ImageFetcher;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.logic.preference.PreferencesController;
import com.ixderex.mp3.oemc.android.R;

/**
 * Base of the pages shown in UIMain and in the pagers of its panes. It keeps the host context, the
 * shared image fetcher and preferences, and tells the page when its data should be loaded:
 * onStartLoadData runs once the page is first shown to the user (resumed, visible and not a
 * hidden pager page). Pagers that switch pages call onStartLoadData, onPageEnter and onPageExit
 * themselves.
 */
public class BaseFragment extends Fragment {

    /** Log tag and page tag; the class name unless a page sets its own. */
    public String TAG = getClass().getSimpleName();

    protected Context mContext;
    protected ImageFetcher mImageFetcher;
    protected PreferencesController mPreferencesController;

    /** True between onViewCreated and onDestroyView, while the views of the page exist. */
    protected boolean mInited = false;

    /** Set by setFragmentCached: the holder keeps this instance and shows it again later. */
    private boolean mFragmentCached = false;

    /** onStartLoadData has run for the current view. */
    private boolean mLoadDataStarted = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        mImageFetcher = ImageFetcher.getInstance(activity);
        mPreferencesController = PreferencesController.getPreferences(activity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mInited = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pager page that is not the current one keeps its user-visible hint false; the pager
        // asks it to load when it is selected.
        if (!mLoadDataStarted && mInited && getUserVisibleHint() && !isHidden()) {
            mLoadDataStarted = true;
            LogUtil.d(TAG, "onStartLoadData on first show");
            onStartLoadData();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mInited = false;
        // A cached page gets a new view when its holder shows it again, and that view is loaded
        // again; any other page loads once.
        if (mFragmentCached) {
            mLoadDataStarted = false;
        }
    }

    /**
     * The host activity. Pages that keep a context of their own return that one.
     */
    public Context getContext() {
        return getActivity();
    }

    /**
     * Marks the page as kept by its holder (the home screen, the player, a pager), which shows the
     * same instance again after its view was destroyed.
     */
    public void setFragmentCached() {
        mFragmentCached = true;
    }

    public boolean isFragmentCached() {
        return mFragmentCached;
    }

    /**
     * Called when the page is first shown, and by pagers each time they select it. Pages load
     * their data here.
     */
    public void onStartLoadData() {
        mLoadDataStarted = true;
    }

    /** Called by a pager when this page becomes the selected one. */
    public void onPageEnter() {
        LogUtil.d(TAG, "onPageEnter");
    }

    /** Called by a pager when another page is selected instead of this one. */
    public void onPageExit() {
        LogUtil.d(TAG, "onPageExit");
    }

    /**
     * Brings the page back to its top, as when its tab is tapped again. The list of the page, if
     * it has one under R.id.listview, is scrolled to its first row.
     */
    public void gotoTop() {
        View root = getView();
        if (root == null) {
            return;
        }
        View list = root.findViewById(R.id.listview);
        if (list instanceof AbsListView) {
            ((AbsListView) list).setSelection(0);
        }
    }

    /**
     * The key UIMain shows the page under. Pages that show one of many items add the item's name.
     */
    public String getKey() {
        return getClass().getSimpleName();
    }

    /** The tag the page is known by, see TAG. */
    public String getFragmentTag() {
        return TAG;
    }
}
