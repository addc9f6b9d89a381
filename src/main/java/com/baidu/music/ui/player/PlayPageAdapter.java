/*
 * Supplies a ViewPager with a fixed set of pre-built BaseHomeView pages. Callers fill the list
 * with addView; instantiateItem then attaches the view at the requested position and returns that
 * view as the page key, and destroyItem detaches it again. The pager seen in instantiateItem is
 * remembered so clearViews can detach every page before the list is emptied.
 */
package com.baidu.music.ui.player;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.ui.home.BaseHomeView;

import java.util.ArrayList;

public final class PlayPageAdapter extends PagerAdapter {

    private static final String TAG = PlayPageAdapter.class.getSimpleName();
    private static final boolean DEBUG = true;
    /**
     * getCount always reports this many pages, so at least three views must be added before the
     * pager asks for items, or findView fails on the list index.
     */
    private static final int VIEW_COUNT = 3;
    private Activity mContext;
    private ViewPager mViewPager;
    private ArrayList<BaseHomeView> mPlayViews = new ArrayList<BaseHomeView>(VIEW_COUNT);

    public PlayPageAdapter(Activity context) {
        mContext = context;
    }

    public void addView(BaseHomeView view) {
        mPlayViews.add(view);
    }

    /**
     * Removes all child views from the last pager seen, then forgets the page views; addView must
     * refill the list before pages are created again.
     */
    public void clearViews() {
        if (mViewPager != null) {
            mViewPager.removeAllViews();
        }
        mPlayViews.clear();
    }

    private View findView(int position) {
        return mPlayViews.get(position);
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        LogUtil.e(TAG, "destroyItem() position=" + position);
        ViewPager viewPager = (ViewPager)container;
        View view = findView(position);
        viewPager.removeView(view);
    }

    /**
     * The view is both attached and returned as the key, which isViewFromObject checks by
     * identity.
     */
    public Object instantiateItem(ViewGroup container, int position) {
        LogUtil.e(TAG, "instantiateItem() position=" + position);
        ViewPager viewPager = (ViewPager)container;
        if (mViewPager != viewPager) {
            mViewPager = viewPager;
        }
        View view = findView(position);
        viewPager.addView(view);
        return view;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        
    }

    public int getCount() {
        return VIEW_COUNT;
    }

    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
