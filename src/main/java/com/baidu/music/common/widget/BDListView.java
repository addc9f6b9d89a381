package com.baidu.music.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.baidu.music.common.utils.LogUtil;
import com.ixderex.mp3.oemc.android.R;

/**
 * The app's list view. Unless setNeedFoot(false) comes first, setAdapter adds a blank,
 * unselectable footer as high as the mini player bar, so the last row can be scrolled out from
 * under the bar. setFragment names the screen that owns the list in its log lines.
 */
public class BDListView extends ListView {

    private static final String TAG = "BDListView";

    private boolean mNeedFoot = true;
    private View mFootView;
    private String mFragment = "";

    public BDListView(Context context) {
        super(context);
    }

    public BDListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BDListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFragment(String fragment) {
        mFragment = fragment;
    }

    /** Must come before setAdapter to keep the mini-bar footer out. */
    public void setNeedFoot(boolean needFoot) {
        mNeedFoot = needFoot;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mNeedFoot && mFootView == null) {
            mFootView = new View(getContext());
            int height = getResources().getDimensionPixelSize(R.dimen.ui_mini_bar_height);
            mFootView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
            addFooterView(mFootView, null, false);
        }
        LogUtil.d(TAG, "setAdapter, fragment=" + mFragment + ", adapter=" + adapter);
        super.setAdapter(adapter);
    }
}
