/*
 * A pull-up-to-load frame around a ListView: once the list is scrolled to its bottom, an upward
 * drag shifts the whole frame at half the finger's speed, and the footer cell is told the current
 * refresh state. onInterceptTouchEvent decides when a drag starts, onTouchEvent moves the content
 * and sets the state, and scrollRest runs on release, either starting a 500ms scroll back with an
 * onRefresh callback or snapping back. The state codes are 1 (idle), 3 (pulled past MAX_HEIGHT), 2
 * (set when a refresh fires) and 4 (set by setFootRefreshStateNothing). New pulls are rejected
 * while the state is 2 or 4. setRefreshFooter must be called before any state change, because
 * updateRefershState calls the footer directly.
 */
package com.baidu.music.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Scroller;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.widget.cell.CellPullRefreshFooter;
import com.ixderex.mp3.oemc.android.R;

public class PullListLayout extends FrameLayout {

	ListView mListView;

	CellPullRefreshFooter mFooter;

	/** 转动到此的距离 超过就是过度拉动，这时松手就会触发更新事件 */
	int MAX_HEIGHT = 0;

	/** 刷新状态 */
	int foot_refresh_state = 1;

	public PullListLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
	}

	Scroller mScroller;

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mListView = (ListView) findViewById(R.id.listview);

		float density = getResources().getDisplayMetrics().density;

		// Pull threshold: 96px at density 2.
		MAX_HEIGHT = (int) (48 * density);
	}

	public void setRefreshFooter(CellPullRefreshFooter mFooter) {
		this.mFooter = mFooter;
	}

	// 是否被拖动
	private boolean mIsBeingDragged = false;

	private boolean mFilterTouchEvents = true;

	private float mInitialMotionY;
	private float mInitialMotionX;
	private float mLastMotionY;
	private float mLastMotionX;
	private int mTouchSlop;

	@Override
	public boolean onTouchEvent(MotionEvent aEvent) {
		// A gesture is handled only at the list bottom, not from an edge-flagged down, and not
		// while the state is 2 or 4; otherwise the event is returned unhandled.
		boolean pass = isReadyForPullEnd()
				&& !(aEvent.getAction() == MotionEvent.ACTION_DOWN && aEvent
						.getEdgeFlags() != 0)
				&& foot_refresh_state != 2
				&& foot_refresh_state != 4;
		if (!pass) {
			return false;
		}

		switch (aEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (isReadyForPullEnd()) {
				mInitialMotionY = aEvent.getY();
				mInitialMotionX = aEvent.getX();
				mLastMotionY = mInitialMotionY;
				mLastMotionX = mInitialMotionX;
				return true;
			}
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (mIsBeingDragged) {
				mIsBeingDragged = false;
				scrollRest();
				return true;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (mIsBeingDragged) {

				// Content moves half the finger distance; moving from y 500 to 440 scrolls by 30px
				// upward. With MAX_HEIGHT 96, state 3 is reached after roughly 192px of finger
				// travel.
				int change = (int) ((mLastMotionY - aEvent.getY()) / 2);
				scrollBy(0, change);
				mLastMotionY = aEvent.getY();
				mLastMotionX = aEvent.getX();

				/** 超过限定值以后返回刷新 */
				if (Math.abs(getScrollY()) > MAX_HEIGHT) {
					foot_refresh_state = 3;
				} else {
					foot_refresh_state = 1;
				}
				updateRefershState();
				return true;
			}
			break;
		}

		return false;
	}

	public int getFootRefreshState() {
		return foot_refresh_state;
	}

	/**
	 * Lets the owner set any state code, e.g. back to 1 once loading ends, and updates the footer
	 * straight away.
	 */
	public void setFootRefreshState(int state) {
		this.foot_refresh_state = state;
		updateRefershState();
	}

	public void refershComplete() {
		foot_refresh_state = 1;
		updateRefershState();
	}

	public void setFootRefreshStateNothing() {
		this.foot_refresh_state = 4;
		updateRefershState();
	}

	void updateRefershState() {
		mFooter.updateState(foot_refresh_state);
	}

	/**
	 * 释放以后的回弹效果
	 */
	public void scrollRest() {
		// Only a release past the threshold (state 3) animates back and fires onRefresh; a shorter
		// pull that left a positive offset snaps back at once.
		if (foot_refresh_state == 3) {
			mScroller.startScroll(0, getScrollY(), 0, 0 - getScrollY(), 500);
			foot_refresh_state = 2;
			updateRefershState();
			if (null != onRefreshCompleteListener) {
				onRefreshCompleteListener.onRefresh();
			}
		} else if (getScrollY() > 0) {
			scrollTo(0, 0);
		}
		// postInvalidate makes computeScroll run and step the scroller started above.
		postInvalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();

		// Up or cancel ends any drag so the next gesture starts from a clean state.
		if (action == MotionEvent.ACTION_CANCEL
				|| action == MotionEvent.ACTION_UP) {
			mIsBeingDragged = false;
			return false;
		}

		// Once dragging, every later event is intercepted and goes to onTouchEvent.
		if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {

			return mIsBeingDragged;
		}

		switch (action) {
		case MotionEvent.ACTION_DOWN:

			mLastMotionY = mInitialMotionY = ev.getY();

			mLastMotionX = mInitialMotionX = ev.getX();

			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			final float y = ev.getY();
			final float x = ev.getX();
			final float yDiff = y - mLastMotionY;
			final float xDiff = x - mLastMotionX;
			final float absYDiff = Math.abs(yDiff);
			// 向上拉动超过阈值且已到底部时开始拖动
			if (absYDiff > mTouchSlop
					&& (!mFilterTouchEvents || absYDiff > Math.abs(xDiff))
					&& isReadyForPullEnd() && yDiff <= -1) {
				mLastMotionY = y;
				mLastMotionX = x;
				mIsBeingDragged = true;
			}
			break;
		}
		LogUtil.d("PullList", ">>" + mIsBeingDragged);
		return mIsBeingDragged;
	}
	
	@Override
	public void computeScroll() {
		super.computeScroll();
		// Steps the scroll-back started in scrollRest; with no active scroll nothing moves.
		if (mScroller.computeScrollOffset()) {

			int currY = mScroller.getCurrY();

			scrollTo(0, currY);
			postInvalidate();
		}
	}

	/**
	 * 看是否滚动到底部
	 */
	boolean isReadyForPullEnd() {

		View lastChild = null;

		Adapter adapter = mListView.getAdapter();

		if (null != adapter && !adapter.isEmpty()) {
			// The last visible item may be the final or next-to-final position, e.g. with 20 items
			// a last visible position of 18 or 19 passes.
			final int lastItemPosition = mListView.getCount() - 1;
			final int lastVisiblePosition = mListView.getLastVisiblePosition();
			if (lastVisiblePosition >= lastItemPosition - 1) {
				final int childIndex = lastVisiblePosition
						- mListView.getFirstVisiblePosition();

				lastChild = mListView.getChildAt(childIndex);

			}
		}

		if (null != lastChild) {

			LogUtil.e("PullList",">>"+lastChild+">>"+lastChild.getBottom()+">>"+mListView.getBottom());

			// Ready only when the child's getBottom() equals the ListView's getBottom(); an empty
			// list or no adapter returns false.
			return lastChild.getBottom() == mListView.getBottom();
		}
		return false;
	}

	public void setOnRefreshCompleteListener(
			OnRefreshCompleteListener onRefreshCompleteListener) {
		this.onRefreshCompleteListener = onRefreshCompleteListener;
	}

	public interface OnRefreshCompleteListener {

		void onRefresh();
	}

	OnRefreshCompleteListener onRefreshCompleteListener;

	/**
	 * Changes only the footer's visibility; pull handling and state updates are unaffected.
	 */
	public void hidePull() {
		mFooter.setVisibility(View.GONE);
	}

	public void showPull() {
		mFooter.setVisibility(View.VISIBLE);
	}

}
