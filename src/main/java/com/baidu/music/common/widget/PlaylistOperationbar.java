/*
 * A bar that slides its content vertically with a Scroller between fixed offsets: show scrolls to
 * mMaxHight, showLong to 0, hide to mMaxHight plus 44dp, and hideLong to the view's height. The
 * isShowing and isHiding flags keep a second request in the same direction from restarting the
 * animation. Starting one direction aborts an animation running in the other. computeScroll
 * applies the scroller offset each frame and clears both flags once the scroller has finished.
 */
package com.baidu.music.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.ixderex.mp3.oemc.android.R;

public class PlaylistOperationbar extends LinearLayout {

	boolean isHiding = false;
	boolean isShowing = false;

	View line;
	View shadow;

	Scroller mScroller;
	int mDisplayHeight;

	/* 最多滚动到 */
	int mMaxHight;

	public PlaylistOperationbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		float density = getResources().getDisplayMetrics().density;
		// Extra distance, past mMaxHight, that hide scrolls to; 88px at density 2.
		mDisplayHeight = (int) (44 * density);

		mMaxHight = getResources().getDimensionPixelSize(
				R.dimen.online_search_height);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		line = findViewById(R.id.line);
		shadow = findViewById(R.id.shadow);

		// Touches on the bar layout are consumed there, so they never reach views beneath it.
		View barLayout = findViewById(R.id.barlayout);
		if (null != barLayout) {
			barLayout.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// 吃掉事件
					return true;
				}
			});
		}
	}

	/**
	 * Both showLine and showShadow require onFinishInflate to have found line and shadow.
	 */
	public void showLine() {
		line.setVisibility(View.VISIBLE);
		shadow.setVisibility(View.GONE);
	}

	public void showShadow() {
		line.setVisibility(View.GONE);
		shadow.setVisibility(View.VISIBLE);
	}

	public void show() {
		// Aborting an opposite animation marks the scroller finished, so the check below can start
		// a new scroll from the current offset.
		if (isHiding) {
			mScroller.abortAnimation();
		}
		if (mScroller.isFinished() && getScrollY() != mMaxHight && !isShowing) {
			isShowing = true;
			mScroller.startScroll(0, getScrollY(), 0, mMaxHight - getScrollY(),
					500);
			invalidate();
		}
	}

	public void showLong() {
		if (isHiding) {
			mScroller.abortAnimation();
		}
		// Slides to offset 0, the fully scrolled-back position, rather than to mMaxHight.
		if (mScroller.isFinished() && getScrollY() != 0 && !isShowing) {
			isShowing = true;
			mScroller.startScroll(0, getScrollY(), 0, 0 - getScrollY(), 500);
			invalidate();
		}
	}

	public void hide() {
		if (isShowing) {
			mScroller.abortAnimation();
		}
		if (mScroller.isFinished() && getScrollY() < mMaxHight + mDisplayHeight
				&& !isHiding) {
			isHiding = true;
			// dy is relative, so it is measured from the current scroll to the hidden offset,
			// which lies 44dp past the shown offset.
			mScroller.startScroll(0, getScrollY(), 0, mMaxHight
					+ mDisplayHeight - getScrollY(), 800);
			invalidate();
		}
	}

	public void hideLong() {
		if (isShowing) {
			mScroller.abortAnimation();
		}
		// Uses the same guard as hide but targets getHeight(), so the content can slide out by the
		// bar's whole height.
		if (mScroller.isFinished() && getScrollY() < mMaxHight + mDisplayHeight
				&& !isHiding) {
			isHiding = true;
			mScroller.startScroll(0, getScrollY(), 0, getHeight()
					- getScrollY(), 800);
			invalidate();
		}
	}

	public void stopScroll() {
		mScroller.abortAnimation();
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		if (mScroller.computeScrollOffset()) {
			int currY = mScroller.getCurrY();
			scrollTo(0, currY);
			invalidate();
		} else {

			// Runs on every computeScroll with no active animation, which resets the flags after a
			// scroll ends or is aborted.
			isHiding = false;
			isShowing = false;
		}
	}
}
