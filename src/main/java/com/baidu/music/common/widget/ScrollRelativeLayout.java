/*
 * Slides the layout's content vertically by its own scroll offset, driven by events that a caller
 * passes to onTouch rather than by the framework's touch dispatch. A gesture is locked to vertical
 * or horizontal once it passes the touch slop, and only vertical gestures move the content. The
 * offset is kept at zero or below, so content can only be pulled downward. On release, velocity
 * and pulled distance decide whether a Scroller animates the content back to zero or down by the
 * view's full height, in which case the listener is told; computeScroll steps that animation frame
 * by frame.
 */
package com.baidu.music.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.baidu.music.common.utils.LogUtil;

public class ScrollRelativeLayout extends RelativeLayout {

	private static final String TAG = "ScrollRelativeLayout";

	/**
	 * Turns mScrollingBounce into the interpolator factor in setBounceAmount: the default 20 gives
	 * 20 * 0.1 = 2.0.
	 */
	private static final float BOUNCE_RATIO = 0.1F;

	private Scroller mScroller;

	// Velocity threshold for calculating snap side
	private static final int SNAP_VELOCITY = 200;

	private int mMaximumVelocity;
	private int mTouchSlop ;
	
	private float mLastMotionX ;
	private float mLastMotionY ;
	private int mLastMoveY;
	/**
	 * Direction lock for the current gesture; every up or cancel returns it to TOUCH_STATE_REST,
	 * horizontal gestures included.
	 */
	private int mTouchState = TOUCH_STATE_REST;
	
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLL_VERTICAL = 1;
	private static final int TOUCH_STATE_SCROLL_HORIZONTAL = 2;
	
	private VelocityTracker mVelocityTracker;

	private OnScrollListener mOnScrollListener;

	/**
	 * True until the first Scroller animation ends; computeScroll then clears it and rebuilds the
	 * scroller through setBounceAmount, so the first animation uses the factor 20.0 from init and
	 * later ones 2.0 by default.
	 */
	private boolean mSnapWhthNoElastic = true;
	private int mScrollingBounce = 20;
		
	public ScrollRelativeLayout(Context context) {
		super(context);
		init();
	}

	public ScrollRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ScrollRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Touch slop and maximum fling velocity come from ViewConfiguration, already scaled for the
	 * screen density.
	 */
	private void init() {
		Interpolator bounceInterp = new ElasticInterpolator(20.0F);
		mScroller = new Scroller(getContext(), bounceInterp);
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		mOnScrollListener = onScrollListener;
	}
	
	/**
	 * Replaces the Scroller outright, so an animation running on the old one stops advancing; the
	 * amount is stored so computeScroll can reapply it.
	 */
	public void setBounceAmount(int bounceAmount) {
		mScrollingBounce = bounceAmount;
		Interpolator bounceInterp = new ElasticInterpolator(mScrollingBounce*BOUNCE_RATIO);
		mScroller = new Scroller(getContext(), bounceInterp);
	}
	
	
	@Override
	public void computeScroll() {
		// While the animation runs, each frame jumps to the scroller's current position and posts
		// another invalidate to get the next frame.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mSnapWhthNoElastic) {
			mSnapWhthNoElastic = false;
			setBounceAmount(mScrollingBounce);
		}
	}

	/**
	 * Animates from the current offset back to 0 over 500 ms; at scrollY -300 the delta is +300.
	 */
	public void scrollToTop() {
		int dx = 0;
		int dy = -getScrollY();
		mScroller.startScroll(0, getScrollY(), dx, dy, 500);
		invalidate();
	}

	public void scrollToBottom() {
		int dx = 0;
		// Ends at scrollY = -height, pushing the content down by a full view height: height 900
		// and scrollY -300 give dy = -600 over 800 ms.
		int dy = -this.getHeight() - getScrollY();
		mScroller.startScroll(0, getScrollY(), dx, dy, 800);
		invalidate();
	}

	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		LogUtil.a(TAG, "onInterceptTouchEvent", ev );
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Must receive every event of a gesture; returns true only when the event moved the content or
	 * ended a vertical drag.
	 */
	public boolean onTouch( MotionEvent ev ) {
		LogUtil.a(TAG, "onTouch", ev);
		boolean ret = false;
		if (mVelocityTracker == null) {
			// Obtained lazily because it is recycled after each vertical gesture.
			mVelocityTracker = VelocityTracker.obtain();
		}

		// Raw screen coordinates, which do not shift as this view's own scroll offset changes.
		int y = (int) ev.getRawY();
		int x = (int)ev.getRawX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			mLastMotionX = x;
			mVelocityTracker.addMovement(ev);
			break;

		case MotionEvent.ACTION_MOVE:
			final int xDiff = (int) Math.abs(x - mLastMotionX);
			final int yDiff = (int) Math.abs(y - mLastMotionY);
			int moveY = (int) (y - mLastMotionY) ;

			mLastMoveY = moveY;
			if (mTouchState == TOUCH_STATE_REST) {
				final boolean xMoved = xDiff > mTouchSlop;
				final boolean yMoved = yDiff > mTouchSlop ;
				if ( xMoved || yMoved ) {
					// A tie between the two axes locks horizontal, which leaves the content still.
					if( xDiff < yDiff ) {
						mTouchState = TOUCH_STATE_SCROLL_VERTICAL;
						LogUtil.d(TAG, "mTouchState = TOUCH_STATE_SCROLLING" );
					} else {
						mTouchState = TOUCH_STATE_SCROLL_HORIZONTAL;
					}
				}
			}
			if( mTouchState == TOUCH_STATE_SCROLL_VERTICAL ) {
				mVelocityTracker.addMovement(ev);
				int top = getScrollY();
				// Positive when the finger moves up, matching the sign scrollBy expects.
				int deltaY = (int) (mLastMotionY - y);
				LogUtil.d(TAG, "scrolling top : " + top + " deltaY : " + deltaY);
				int velocityY = 0;
				if (mVelocityTracker != null) {
					mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
					velocityY = (int) mVelocityTracker.getYVelocity();
				}

				// A downward step of more than twice the slop while the tracked velocity is below
				// 1 is dropped; the break skips the move, and the tail of onTouch still advances
				// mLastMotionY.
				if( -deltaY > mTouchSlop * 2 && velocityY < 1 ) {
					// Scroll up. ignore it.
					mLastMotionY = y;
					break ;
				}

				// Clamp so scrollY never rises above 0: top -30 with deltaY 50 becomes deltaY 30,
				// ending exactly at 0.
				if (top + deltaY > 0) {
					deltaY = -top;
				}

				if( deltaY != 0 ) {
					scrollBy(0, deltaY);
					ret = true;
				}
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.addMovement(ev);
			LogUtil.d(TAG, "onTouchActionUp : " + ev.getAction() );

			if (mTouchState == TOUCH_STATE_SCROLL_VERTICAL) {
				int velocityX = 0;
				int velocityY = 0;
				if (mVelocityTracker != null) {
					mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
					velocityX = (int) mVelocityTracker.getXVelocity();
					velocityY = (int)mVelocityTracker.getYVelocity();
				}
				
				int scrollY = this.getScrollY();
				LogUtil.d(TAG, "scrollY : " + scrollY);
				LogUtil.d(TAG, "velocityY : " + velocityY);

				// An upward fling faster than 200 px/s always returns the content to 0.
				if (velocityY < -SNAP_VELOCITY ) {
					LogUtil.d(TAG, "velocityY : " + velocityY);
					scrollToTop();
				} else if (((velocityY > SNAP_VELOCITY && Math.abs(velocityY) > Math.abs(velocityX) * 2 ) || scrollY < -this.getHeight()/3 )  && isScrolled() ) {
					scrollToBottom();
					if(null != mOnScrollListener) {
						mOnScrollListener.onScrollToBottom();
					}
				} else {
					scrollToTop();
				}

				if (mVelocityTracker != null) {
					mVelocityTracker.recycle();
					mVelocityTracker = null;
				}
				ret = true;
			} else {
				LogUtil.d(TAG, "onTouchActionUp not scrolling..." );
			}

			mTouchState = TOUCH_STATE_REST;
			break;
		}
		// While no direction is locked, moves keep the down position so the slop is measured from
		// it; otherwise this runs after every action and the move deltas are per event.
		if (mTouchState != TOUCH_STATE_REST || ev.getAction() != MotionEvent.ACTION_MOVE) {
			mLastMotionX = x;
			mLastMotionY = y;
		}
		return ret;
	}

	/**
	 * Since the offset is clamped at or below 0, non-zero here means the content is pulled down.
	 */
	private boolean isScrolled() {
		return getScrollY() != 0;
	}

	public interface OnScrollListener {
		public void onScrollToBottom() ;
	}
}
