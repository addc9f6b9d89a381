/*
 * Splits each touch on the list between its header PulledStretchImageView and the list's own
 * scrolling; setHeaderImageView must be called first, because every action dereferences the
 * header. Events go to the header while it is not collapsed, or while the list shows its first
 * item and the finger moves down; otherwise they go to the list. A press that ends within 5 px of
 * where it started is replayed to the list as a tap.
 */
package com.baidu.music.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.baidu.music.common.utils.LogUtil;

public class PulledStretchListView extends BDListView {

    public PulledStretchListView(Context context) {
        super(context);
    }

    public PulledStretchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PulledStretchListView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    private PulledStretchImageView headImageView;
    private static final String TAG = "PulledStretchListView";

    public void setHeaderImageView(PulledStretchImageView imagView) {
        headImageView = imagView;
    }

    public ImageView getHeadImageView() {
        return headImageView;
    }

    private int mDownY = 0;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean ret = super.onInterceptTouchEvent(ev);
        LogUtil.d(TAG, "onInterceptTouchEvent, ret=" + ret);
        return ret;
    }

    /**
     * mDownEvent is a copy of the last DOWN, kept for replay on a tap; mListGotDown records
     * whether the list already received that DOWN.
     */
    private MotionEvent mDownEvent;
    private boolean mListGotDown;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Stays true when only the header handled the event and becomes false whenever the list's
        // own handler runs.
        boolean result = true;

        int y = (int) ev.getRawY();
        int event_action = ev.getAction();
        int index = this.getFirstVisiblePosition();
        LogUtil.d(TAG, "onTouchEvent, init, ev=" + event_action + ", index="
                + index);

        switch (event_action) {
            case MotionEvent.ACTION_UP: {
                // The header sees every UP so it can settle into a layout, even when the list also
                // handles the event.
                headImageView.onTouch(ev);
                LogUtil.d(TAG, "onTouch.ACTION_UP, y=" + y + "|" + mDownY);

                if (Math.abs(y - mDownY) <= 5) {
                    // 手指未移动，表示用户点击事件，而不是下拉事件
                    super.onTouchEvent(mDownEvent);
                    super.onTouchEvent(ev);
                    result = false;
                } else if (mListGotDown || (headImageView.isSmallImage() && index != 0)) {
                    super.onTouchEvent(ev);
                    result = false;
                }
                break;
            }

            case MotionEvent.ACTION_DOWN: {
                // MotionEvent.obtain makes a copy, since the system may reuse ev after this call
                // returns.
                mDownEvent = MotionEvent.obtain(ev);
                mDownY = (int) ev.getRawY();
                headImageView.onTouch(ev);

                // The list gets the DOWN only when the header is collapsed and the list is past
                // its first item; in that case it also gets the UP.
                mListGotDown = headImageView.isSmallImage() && index != 0;
                if (mListGotDown) {
                    boolean downRet = super.onTouchEvent(ev);
                    LogUtil.d(TAG, "MotionEvent.ACTION_DOWN, downRet="
                            + downRet);
                }

                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // While the header is not collapsed, every move goes to it whatever the list
                // position.
                if (!headImageView.isSmallImage()) {
                    LogUtil.d(TAG, "onTouch.ACTION_MOVE, scroll");
                    headImageView.onTouch(ev);
                } else {
                    int top = this.getTop();
                    LogUtil.d(TAG, "onTouch.ACTION_MOVE, top=" + top);
                    LogUtil.d(TAG, "onTouch.ACTION_MOVE, y=" + y + "|"
                            + mDownY + ", index=" + index);
                    // 列表处于第一项且向下拉时，事件由图片处理
                    if (index == 0 && (y - mDownY >= 0)) {
                        headImageView.onTouch(ev);
                    } else {
                        super.onTouchEvent(ev);
                        result = false;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // CANCEL reaches both, so neither is left mid-gesture.
                headImageView.onTouch(ev);
                super.onTouchEvent(ev);
                result = false;
                break;
            }
            // Other actions reach neither the header nor the list.
            default:
                result = false;
                break;
        }

        return result;
    }

}
