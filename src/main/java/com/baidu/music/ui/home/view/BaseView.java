package com.baidu.music.ui.home.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.music.common.utils.LogUtil;

/**
 * A pane of the home screen. It is not a fragment: MainFragment creates it, adds its content view
 * to one of its containers and calls its lifecycle methods from its own, in the order a fragment
 * would get them (setFragment, onAttach, onCreate, onCreateView, onViewCreated, onResume,
 * onDestroyView, onDestory). The pane reaches the activity and the loader manager through the
 * hosting fragment.
 */
public class BaseView {

    protected Context mContext;
    protected Activity mActivity;

    /** True between onViewCreated and onDestroyView, while the pane's views exist. */
    protected boolean mInited = false;

    private Fragment mFragment;

    public BaseView(Context context) {
        mContext = context;
    }

    public void setFragment(Fragment fragment) {
        mFragment = fragment;
    }

    public Fragment getFragment() {
        return mFragment;
    }

    /** The hosting activity; null before onAttach and after onDestory. */
    public Activity getActivity() {
        return mActivity;
    }

    /** The loader manager of the hosting fragment. */
    public LoaderManager getLoaderManager() {
        return mFragment.getLoaderManager();
    }

    public void onAttach(Activity activity) {
        log("onAttach");
        mActivity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        log("onCreate");
    }

    /**
     * Builds the pane's content view; the hosting fragment adds it to the pane's container.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView");
        return null;
    }

    /**
     * @param view the container the content view was added to
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        log("onViewCreated");
        mInited = true;
    }

    public void onResume() {
        log("onResume");
    }

    public void onDestroyView() {
        log("onDestroyView");
        mInited = false;
    }

    /**
     * Last call of the pane, from the hosting fragment's onDestroy.
     */
    public void onDestory() {
        log("onDestory");
        mInited = false;
        mActivity = null;
    }

    private void log(String step) {
        LogUtil.d(getClass().getSimpleName(), step);
    }
}
