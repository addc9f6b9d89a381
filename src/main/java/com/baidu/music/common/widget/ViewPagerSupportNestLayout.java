package com.baidu.music.common.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Frame around a ViewPager that sits inside a vertical list. Once a touch moves farther sideways
 * than up or down, the list and its parents are told not to take the gesture, so the pager pages
 * instead of the list scrolling; a mainly vertical move is left to the list.
 */
public class ViewPagerSupportNestLayout extends FrameLayout {

    private ViewPager mChildViewpager;
    private float mDownX;
    private float mDownY;
    private final int mTouchSlop;

    public ViewPagerSupportNestLayout(Context context) {
        this(context, null);
    }

    public ViewPagerSupportNestLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setChildViewpager(ViewPager pager) {
        mChildViewpager = pager;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mChildViewpager != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = ev.getX();
                    mDownY = ev.getY();
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = Math.abs(ev.getX() - mDownX);
                    float dy = Math.abs(ev.getY() - mDownY);
                    if (dy > mTouchSlop && dy > dx) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    } else {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    break;
                default:
                    getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
