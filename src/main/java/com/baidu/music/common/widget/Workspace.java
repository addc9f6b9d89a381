/*
 * Lays its children out in a row, each at the workspace's full size, and shows one of them by
 * scrolling the workspace itself, so screen i sits at scroll x = i * width. A touch first passes
 * onInterceptTouchEvent, which takes the gesture once it turns sideways. onTouchEvent then scrolls
 * with the finger, and on release snapToScreen picks the target through setCurrent and starts the
 * Scroller, whose steps computeScroll applies frame by frame. mCurrentScreen is the shared
 * position: setCurrent clamps and reports it, and onLayout and setCurrentScreen scroll to it.
 */
package com.baidu.music.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager of full-size screens, one per child, side by side. A sideways drag moves the
 * screens with the finger; on release a fling or a drag past half a screen goes to the next or
 * previous screen, otherwise the screen springs back. The listener hears the number of screens
 * when children come and go, and the current screen whenever it changes.
 */
public class Workspace extends ViewGroup {

    public interface IWorkspaceListener {
        void onUpdateTotalNum(int total);

        void onUpdateCurrent(int current);
    }

    /**
     * Snap length in milliseconds; FLING_VELOCITY is in pixels per second, the unit that
     * computeCurrentVelocity(1000) yields.
     */
    private static final int SNAP_DURATION = 350;
    private static final int FLING_VELOCITY = 600;

    private final Scroller mScroller;
    private final int mTouchSlop;
    private VelocityTracker mVelocityTracker;
    private IWorkspaceListener mListener;
    private int mCurrentScreen = 0;
    private float mLastX;
    private float mDownX;
    private float mDownY;
    private boolean mDragging;

    public Workspace(Context context) {
        this(context, null);
    }

    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setWorkspaceListener(IWorkspaceListener listener) {
        mListener = listener;
    }

    public int getCurrentScreen() {
        return mCurrentScreen;
    }

    /** Jumps to screen (kept within the screens there are). */
    public void setCurrentScreen(int screen) {
        // Stops any running snap first, otherwise computeScroll would keep moving the view away
        // from this jump.
        mScroller.abortAnimation();
        setCurrent(screen);
        scrollTo(mCurrentScreen * getWidth(), 0);
        invalidate();
    }

    private void setCurrent(int screen) {
        // With no children the upper bound is -1, and the outer max still gives 0; the listener
        // hears only real changes.
        screen = Math.max(0, Math.min(getChildCount() - 1, screen));
        if (screen != mCurrentScreen) {
            mCurrentScreen = screen;
            if (mListener != null) {
                mListener.onUpdateCurrent(screen);
            }
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (mListener != null) {
            mListener.onUpdateTotalNum(getChildCount());
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (mListener != null) {
            mListener.onUpdateTotalNum(getChildCount());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, height);
        }
        // During a snap the scroll is left to the Scroller; otherwise the current screen is put
        // back in view, which also corrects a jump made while the width was still 0.
        if (mScroller.isFinished()) {
            scrollTo(mCurrentScreen * width, 0);
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            // Asks for another frame until the Scroller reports it is done.
            postInvalidate();
        }
    }

    private void snapToScreen(int screen) {
        setCurrent(screen);
        // Starts from wherever the drag left the scroll, so the snap covers only the rest of the
        // way.
        int dx = mCurrentScreen * getWidth() - getScrollX();
        mScroller.startScroll(getScrollX(), 0, dx, 0, SNAP_DURATION);
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                // A touch that lands while a snap is still running is taken at once, so the finger
                // can catch the moving screens.
                mDragging = !mScroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX);
                if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
                    mDragging = true;
                    // Resetting mLastX here keeps the first drag step from jumping by the slop
                    // already travelled.
                    mLastX = ev.getX();
                }
                break;
            default:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        float x = ev.getX();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.abortAnimation();
                mDownX = mLastX = x;
                mDragging = true;
                break;
            case MotionEvent.ACTION_MOVE: {
                // Moving the finger left gives a positive delta and scrolls toward later screens;
                // the target is held to 0..(n-1)*width, for example 0..800 for three screens 400
                // wide.
                int delta = (int) (mLastX - x);
                mLastX = x;
                int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
                int target = Math.max(0, Math.min(maxScroll, getScrollX() + delta));
                scrollTo(target, 0);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocity = mVelocityTracker.getXVelocity();
                // At least 1, so the rounding below cannot divide by zero before layout.
                int width = Math.max(1, getWidth());
                // Positive velocity means the finger moves right, toward the previous screen; at
                // either end a fling is ignored and the nearest screen wins.
                if (velocity > FLING_VELOCITY && mCurrentScreen > 0) {
                    snapToScreen(mCurrentScreen - 1);
                } else if (velocity < -FLING_VELOCITY && mCurrentScreen < getChildCount() - 1) {
                    snapToScreen(mCurrentScreen + 1);
                } else {
                    // Rounds to the nearest screen: with width 400, scroll 650 gives (650+200)/400
                    // = 2 and scroll 550 gives 1.
                    snapToScreen((getScrollX() + width / 2) / width);
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mDragging = false;
                break;
            }
        }
        // Always true, so this view keeps receiving the rest of the gesture.
        return true;
    }
}
