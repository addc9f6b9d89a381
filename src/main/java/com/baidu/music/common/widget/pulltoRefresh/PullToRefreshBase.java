/*
 * Turns drags that start on the wrapped view into scrolls of this layout itself.
 * onInterceptTouchEvent decides, on the first move past the touch slop, whether a pull starts and
 * at which end; onTouchEvent then passes each move to pullEvent and settles the gesture when the
 * finger lifts. The layout's own scroll is the pull distance: negative at the start end, positive
 * at the end, and 0 with both indicators hidden by negative padding. setState keeps mState and the
 * labels of the pulled end's indicator in step, while smoothScrollTo and computeScroll animate the
 * settling. mPullFromStart, set when a drag begins, picks both the scroll sign and the indicator
 * that setState updates.
 */
package com.baidu.music.common.widget.pulltoRefresh;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.ixderex.mp3.oemc.android.R;

/**
 * Wraps a scrolling view (made by createRefreshableView) between two loading indicators hidden
 * past its ends. When the wrapped view is at its start (isReadyForPullStart) and the finger pulls
 * further, or at its end (isReadyForPullEnd) and the finger pushes further, the indicator comes
 * into view by half the finger's travel. Released past the indicator's size, the pull turns into a
 * refresh: the indicator stays shown and the OnRefreshListener is told; onRefreshComplete hides it
 * again. A shorter pull springs back without a refresh.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Orientation {
        VERTICAL, HORIZONTAL
    }

    public interface OnRefreshListener<V extends View> {
        /** @param fromStart true for a pull at the start (top/left), false at the end */
        void onRefresh(PullToRefreshBase<V> refreshView, boolean fromStart);
    }

    /**
     * Divides the finger's travel: with 2, a 150 px pull scrolls the content 75 px.
     */
    private static final float FRICTION = 2.0f;
    private static final int SCROLL_DURATION = 250;

    /**
     * pullEvent moves between PULL and RELEASE; lifting the finger leads to REFRESHING from
     * RELEASE and to RESET from anything else.
     */
    private static final int STATE_RESET = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_RELEASE = 2;
    private static final int STATE_REFRESHING = 3;

    protected T mRefreshableView;
    private final LoadingLayout mHeaderLayout;
    private final LoadingLayout mFooterLayout;
    private final Scroller mScroller;
    private final int mTouchSlop;
    private OnRefreshListener<T> mOnRefreshListener;

    /**
     * While REFRESHING, both touch handlers return true at once, so every event is taken and
     * ignored and the wrapped view cannot scroll until onRefreshComplete.
     */
    private int mState = STATE_RESET;
    /**
     * Kept after the gesture, so the setState call in onRefreshComplete relabels the same
     * indicator that started the refresh.
     */
    private boolean mPullFromStart;
    private boolean mBeingDragged;
    /**
     * Coordinates at ACTION_DOWN along the pull axis (mInitialMotion) and across it
     * (mInitialOther), plus the latest coordinate along the pull axis (mLastMotion).
     */
    private float mInitialMotion;
    private float mInitialOther;
    private float mLastMotion;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeaderLayout = new LoadingLayout(context);
        mHeaderLayout.setPullLabel(context.getString(R.string.ptr_pull_label));
        mHeaderLayout.setReleaseLabel(context.getString(R.string.ptr_release_label));
        mHeaderLayout.setRefreshingLabel(context.getString(R.string.ptr_refreshing_label));
        mFooterLayout = new LoadingLayout(context);
        mFooterLayout.setPullLabel(context.getString(R.string.pull_to_refresh_from_bottom_pull_label));
        mFooterLayout.setReleaseLabel(context.getString(R.string.pull_to_refresh_from_bottom_release_label));
        mFooterLayout.setRefreshingLabel(context.getString(R.string.pull_to_refresh_from_bottom_refreshing_label));
        // This runs inside the superclass constructor, before the subclass's field initializers,
        // so createRefreshableView and getPullToRefreshScrollDirection (used by updateUIForMode)
        // cannot rely on subclass fields.
        mRefreshableView = createRefreshableView(context, attrs);
        // The wrapped view goes in first; updateUIForMode then puts the header at index 0 and the
        // footer after it.
        addRefreshableView(context, mRefreshableView);
        updateUIForMode();
    }

    /** The direction the wrapped view scrolls in, and so the direction of the pull. */
    public abstract Orientation getPullToRefreshScrollDirection();

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the wrapped view shows its very start, so a further pull may refresh. */
    protected abstract boolean isReadyForPullStart();

    /** True when the wrapped view shows its very end, so a further push may refresh. */
    protected abstract boolean isReadyForPullEnd();

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    /** Ends a refresh: the indicator slides away and pulling is possible again. */
    public final void onRefreshComplete() {
        // RESET shows the pull label again; the scroll back to 0 is animated rather than instant.
        setState(STATE_RESET);
        smoothScrollTo(0);
    }

    protected void addRefreshableView(Context context, T refreshableView) {
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
    }

    private boolean isVertical() {
        return getPullToRefreshScrollDirection() == Orientation.VERTICAL;
    }

    /**
     * Lays the indicators out before and after the wrapped view in the pull direction, and hides
     * them past the ends with negative padding of their size.
     */
    protected void updateUIForMode() {
        setOrientation(isVertical() ? VERTICAL : HORIZONTAL);
        // Removing the indicators first lets updateUIForMode run again, because adding a view that
        // already has a parent throws.
        if (mHeaderLayout.getParent() == this) {
            removeView(mHeaderLayout);
        }
        if (mFooterLayout.getParent() == this) {
            removeView(mFooterLayout);
        }
        LayoutParams lp = isVertical()
                ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        addView(mHeaderLayout, 0, lp);
        // Copied so that each indicator holds its own LayoutParams object.
        addView(mFooterLayout, new LayoutParams(lp));
        // Negative padding of one indicator size pushes each indicator just past its end; at
        // density 2 this is -120 px at the top and bottom.
        int size = getIndicatorSize();
        if (isVertical()) {
            setPadding(getPaddingLeft(), -size, getPaddingRight(), -size);
        } else {
            setPadding(-size, getPaddingTop(), -size, getPaddingBottom());
        }
        scrollTo(0, 0);
    }

    private int getIndicatorSize() {
        // 60 dp, which is 90 px at density 1.5. The same size sets the hiding padding, the release
        // threshold and where the content rests while refreshing.
        return (int) (60 * getResources().getDisplayMetrics().density);
    }

    private float motionOf(MotionEvent ev) {
        return isVertical() ? ev.getY() : ev.getX();
    }

    private float otherOf(MotionEvent ev) {
        return isVertical() ? ev.getX() : ev.getY();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mState == STATE_REFRESHING) {
            return true;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture starts with no drag; the start point is what later moves are
                // measured from.
                mInitialMotion = mLastMotion = motionOf(ev);
                mInitialOther = otherOf(ev);
                mBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float diff = motionOf(ev) - mInitialMotion;
                float otherDiff = Math.abs(otherOf(ev) - mInitialOther);
                // The move must pass the slop and go more along the axis than across it. With slop
                // 16, 20 px down and 5 px sideways qualifies, but 20 px down and 30 px sideways
                // does not.
                if (Math.abs(diff) > mTouchSlop && Math.abs(diff) > otherDiff) {
                    // A positive diff means the finger moves down or right, which is a pull at the
                    // start end.
                    if (diff > 0 && isReadyForPullStart()) {
                        mPullFromStart = true;
                        mBeingDragged = true;
                    } else if (diff < 0 && isReadyForPullEnd()) {
                        mPullFromStart = false;
                        mBeingDragged = true;
                    }
                    // mInitialMotion stays at the down point, so the travel in pullEvent includes
                    // the slop already passed.
                    mLastMotion = motionOf(ev);
                }
                break;
            }
            // UP, CANCEL and any other action end the drag.
            default:
                mBeingDragged = false;
                break;
        }
        // Returning true takes the rest of the gesture away from the wrapped view and sends it to
        // onTouchEvent.
        return mBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mState == STATE_REFRESHING) {
            return true;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on DOWN means this layout receives no further events from a
                // gesture that the wrapped view did not handle.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mBeingDragged) {
                    mLastMotion = motionOf(ev);
                    pullEvent();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mBeingDragged) {
                    mBeingDragged = false;
                    // RELEASE holds only if the last pullEvent scrolled at least one indicator
                    // size.
                    if (mState == STATE_RELEASE) {
                        setState(STATE_REFRESHING);
                        int size = getIndicatorSize();
                        // Keeps the indicator fully shown: -size at the start end, +size at the
                        // end.
                        smoothScrollTo(mPullFromStart ? -size : size);
                        if (mOnRefreshListener != null) {
                            mOnRefreshListener.onRefresh(this, mPullFromStart);
                        }
                    } else {
                        setState(STATE_RESET);
                        smoothScrollTo(0);
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    /** Moves the content by half the finger's travel and switches pull / release labels. */
    private void pullEvent() {
        // Total travel since the down point. Any part going the wrong way is clamped to 0 below,
        // so pushing back past the start cannot scroll the content the other way.
        float travel = mLastMotion - mInitialMotion;
        int scroll;
        if (mPullFromStart) {
            // With a size of 120, a travel of 150 gives -75 (PULL), and a travel of 260 gives -130
            // (RELEASE).
            scroll = Math.round(-Math.max(travel, 0) / FRICTION);
        } else {
            scroll = Math.round(-Math.min(travel, 0) / FRICTION);
        }
        setContentScroll(scroll);
        // At scroll 0 the state is left alone, unless it was RELEASE, which then drops back to
        // PULL.
        if (scroll != 0 || mState == STATE_RELEASE) {
            setState(Math.abs(scroll) >= getIndicatorSize() ? STATE_RELEASE : STATE_PULL);
        }
    }

    private void setContentScroll(int value) {
        if (isVertical()) {
            scrollTo(0, value);
        } else {
            scrollTo(value, 0);
        }
    }

    private void smoothScrollTo(int value) {
        // Aborting first makes the new animation start from the scroll position right now, not
        // from where an earlier animation would have ended.
        mScroller.abortAnimation();
        int current = isVertical() ? getScrollY() : getScrollX();
        if (isVertical()) {
            // Animates from the current scroll to value over SCROLL_DURATION ms; the other axis
            // stays at 0.
            mScroller.startScroll(0, current, 0, value - current, SCROLL_DURATION);
        } else {
            mScroller.startScroll(current, 0, value - current, 0, SCROLL_DURATION);
        }
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            // Called while drawing; postInvalidate asks for another frame until the Scroller
            // reports that it has finished.
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    private void setState(int state) {
        mState = state;
        // Only the indicator at the pulled end is relabeled; the other one keeps whatever it
        // showed before.
        LoadingLayout layout = mPullFromStart ? mHeaderLayout : mFooterLayout;
        switch (state) {
            case STATE_PULL:
            // RESET shares the pull label, so an indicator at rest reads as ready to be pulled.
            case STATE_RESET:
                layout.showPull();
                break;
            case STATE_RELEASE:
                layout.showRelease();
                break;
            case STATE_REFRESHING:
                layout.showRefreshing();
                break;
        }
    }

    /** One indicator: a spinner shown while refreshing, and the label of the present state. */
    private static class LoadingLayout extends LinearLayout implements ILoadingLayout {
        private final ProgressBar mProgress;
        private final TextView mLabel;
        private final TextView mSubLabel;
        /**
         * Labels are empty until the setters fill them in.
         */
        private CharSequence mPullLabel = "";
        private CharSequence mReleaseLabel = "";
        private CharSequence mRefreshingLabel = "";

        LoadingLayout(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
            // This minimum height equals getIndicatorSize, so at that height the negative padding
            // hides the indicator exactly.
            setMinimumHeight((int) (60 * getResources().getDisplayMetrics().density));
            mProgress = new ProgressBar(context);
            // The spinner shows only in showRefreshing.
            mProgress.setVisibility(View.GONE);
            addView(mProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(VERTICAL);
            mLabel = new TextView(context);
            mSubLabel = new TextView(context);
            // The sub-label stays hidden until setLastUpdatedLabel supplies some text.
            mSubLabel.setVisibility(View.GONE);
            texts.addView(mLabel);
            texts.addView(mSubLabel);
            addView(texts, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        void showPull() {
            mProgress.setVisibility(View.GONE);
            mLabel.setText(mPullLabel);
        }

        void showRelease() {
            mProgress.setVisibility(View.GONE);
            mLabel.setText(mReleaseLabel);
        }

        void showRefreshing() {
            mProgress.setVisibility(View.VISIBLE);
            mLabel.setText(mRefreshingLabel);
        }

        @Override
        public void setPullLabel(CharSequence pullLabel) {
            mPullLabel = pullLabel;
            // Only the pull label is shown at once, since it is the label of the resting state.
            mLabel.setText(pullLabel);
        }

        @Override
        public void setRefreshingLabel(CharSequence refreshingLabel) {
            mRefreshingLabel = refreshingLabel;
        }

        @Override
        public void setReleaseLabel(CharSequence releaseLabel) {
            mReleaseLabel = releaseLabel;
        }

        @Override
        public void setLoadingDrawable(Drawable drawable) {
            mProgress.setIndeterminateDrawable(drawable);
        }

        @Override
        public void setLastUpdatedLabel(CharSequence label) {
            mSubLabel.setText(label);
            // A null or empty label hides the sub-label, so it takes no space.
            mSubLabel.setVisibility(label == null || label.length() == 0 ? View.GONE : View.VISIBLE);
        }

        @Override
        public void setTextTypeface(Typeface typeface) {
            mLabel.setTypeface(typeface);
            mSubLabel.setTypeface(typeface);
        }
    }
}
