package com.baidu.music.ui.online.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the hot singers' view: each page is a prebuilt view (a grid of singers, or the
 * default picture while there are none).
 */
public class OnlineSingerTop12PagerAdapter extends PagerAdapter {
    private List<View> mListViews = new ArrayList<View>();

    public void setListViews(List<View> listViews) {
        mListViews = listViews;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mListViews.get(position);
        container.addView(view, 0);
        return view;
    }

    @Override
    public int getCount() {
        return mListViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    // pages are recreated so a new list of views shows after notifyDataSetChanged()
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
