/*
 * Scroll view that reports the start of each vertical drag to an optional listener, and still
 * passes every touch event on to ScrollView's own handling. The down position is remembered. The
 * first move more than 10 pixels away from it fires onScrollStart once. mIsMoved then blocks
 * further calls until the next down or up resets it.
 */
package com.baidu.music.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 用于封装处理ScrollView的Touch事件
 *
 */
public class CustomScrollView extends ScrollView {

    public static final int DELTA_Y = 100;

    // 开始滚动事件的监听者
    OnScrollListener mOnScrollListener;
    // 是否处于滑动状态
    boolean mIsMoved = false;
    private float mLastMotionY;
    
    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        float y = 0;
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // 按下
                y = ev.getY();
                mLastMotionY = y;
                mIsMoved = false;
                break;
            case MotionEvent.ACTION_UP:
                // 松开
                mIsMoved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // 移动
                if (!mIsMoved) {
                    //开始移动
                	y = ev.getY();
                	int yDiff = (int) (mLastMotionY - y);
                    // Comparing squares avoids taking an absolute value. Moving from y=200 to
                    // y=189 gives yDiff 11, and 121 > 100 fires the listener. A 10-pixel move
                    // gives exactly 100 and does not.
                    if (yDiff * yDiff > DELTA_Y) {
                        mIsMoved = true;
                        if (null != mOnScrollListener) {
                            // 触发开始滚动的listener
                            mOnScrollListener.onScrollStart();
                        }
                    }
                }
                break;

            default:
                break;
        }

        return super.onTouchEvent(ev);
    }

    public void setOnScrollListener(OnScrollListener l) {
        mOnScrollListener = l;
    }
    
    public interface OnScrollListener {
        void onScrollStart();
    }
}
