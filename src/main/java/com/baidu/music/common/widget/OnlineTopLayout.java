package com.baidu.music.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.ixderex.mp3.oemc.android.R;

/**
 * Top block of the online area (search bar over the tabs). The lists below move it by setting its
 * scrollY between 0 (search bar shown) and the search bar's height (search bar hidden);
 * scroll2Top and scroll2Bottom glide it to those two ends, and stopAutoScroll ends such a glide
 * so a list can take over.
 */
public class OnlineTopLayout extends LinearLayout {

    private static final int SCROLL_DURATION = 300;

    private final Scroller mScroller;
    private final int mMaxScroll;

    public OnlineTopLayout(Context context) {
        this(context, null);
    }

    public OnlineTopLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mMaxScroll = getResources().getDimensionPixelSize(R.dimen.online_search_height);
    }

    /** Hides the search bar: scrollY goes to the search bar's height. */
    public void scroll2Top() {
        smoothScrollTo(mMaxScroll);
    }

    /** Shows the search bar again: scrollY goes back to 0. */
    public void scroll2Bottom() {
        smoothScrollTo(0);
    }

    public void stopAutoScroll() {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
    }

    private void smoothScrollTo(int y) {
        stopAutoScroll();
        int dy = y - getScrollY();
        if (dy == 0) {
            return;
        }
        mScroller.startScroll(getScrollX(), getScrollY(), 0, dy, SCROLL_DURATION);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }
}
