package com.baidu.music.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Scroller;

/**
 * List of a detail page whose first row is a header with a picture. Pulling the list down while
 * the header is fully shown stretches the picture (by half the finger's travel, up to half its
 * own height again); on release the picture springs back, and the OnTouchUpListener learns how
 * far it had been pulled. isScrollUp tells whether the finger's last move went up.
 */
public class BDPullListView extends BDListView {

    public interface OnTouchUpListener {
        /** @param downTop how many pixels the header picture was pulled down when the finger lifted */
        void onTouchUp(int downTop);
    }

    private static final int SPRING_BACK_DURATION = 300;

    /** True when the finger's last move went up the screen. */
    public boolean isScrollUp = false;

    private View mHeadView;
    private ImageView mHeaderImage;
    private OnTouchUpListener mOnTouchUpListener;
    private final Scroller mScroller;

    private float mLastY;
    private boolean mPulling;
    private int mImageHeight = -1;
    private int mPullDistance;
    private float mPullRemainder;

    public BDPullListView(Context context) {
        this(context, null);
    }

    public BDPullListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
    }

    /** Adds the header as the list's first header row. */
    public void setHeadView(View head) {
        mHeadView = head;
        addHeaderView(head);
    }

    public void setHeaderImageView(ImageView image) {
        mHeaderImage = image;
    }

    public void setOnTouchUpListener(OnTouchUpListener listener) {
        mOnTouchUpListener = listener;
    }

    private boolean isHeaderFullyShown() {
        return mHeadView != null && getFirstVisiblePosition() == 0 && getChildCount() > 0
                && getChildAt(0) == mHeadView && mHeadView.getTop() >= 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float y = ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = y;
                mPulling = false;
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                float dy = y - mLastY;
                if (dy != 0) {
                    isScrollUp = dy < 0;
                }
                mLastY = y;
                if (mHeaderImage != null && (mPulling || (dy > 0 && isHeaderFullyShown()))) {
                    if (mImageHeight < 0) {
                        mImageHeight = mHeaderImage.getHeight();
                    }
                    float half = dy / 2 + mPullRemainder;
                    int step = (int) half;
                    mPullRemainder = half - step;
                    int distance = mPullDistance + step;
                    distance = Math.max(0, Math.min(mImageHeight / 2, distance));
                    mPulling = distance > 0;
                    setPullDistance(distance);
                    if (mPulling) {
                        return true;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                int pulled = mPullDistance;
                mPulling = false;
                if (pulled > 0) {
                    mScroller.startScroll(0, pulled, 0, -pulled, SPRING_BACK_DURATION);
                    invalidate();
                }
                if (mOnTouchUpListener != null && ev.getAction() == MotionEvent.ACTION_UP) {
                    mOnTouchUpListener.onTouchUp(pulled);
                }
                break;
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mScroller.computeScrollOffset()) {
            setPullDistance(mScroller.getCurrY());
            postInvalidate();
        }
    }

    private void setPullDistance(int distance) {
        if (mHeaderImage == null || mImageHeight < 0 || distance == mPullDistance) {
            return;
        }
        mPullDistance = distance;
        ViewGroup.LayoutParams lp = mHeaderImage.getLayoutParams();
        lp.height = mImageHeight + distance;
        mHeaderImage.setLayoutParams(lp);
    }
}
