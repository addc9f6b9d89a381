/*
 * A footer for pull-up-to-refresh lists that shows a label, a progress spinner and an arrow
 * according to a numeric state. onFinishInflate binds the three children and loads the up and down
 * arrow animations, so updateState must only be called after inflation. updateState switches the
 * widgets for the new state and plays an arrow animation only on a move between pull (1) and
 * release (3). It then records the state so the next call can tell which move is happening.
 */
package com.baidu.music.common.widget.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.music.common.utils.LogUtil;
import com.ixderex.mp3.oemc.android.R;

public class CellPullRefreshFooter extends LinearLayout {
	/** 初始状态 */
	private int mState = 1;
	ProgressBar mProgressBar;
	TextView mTextView;
	ImageView arrow;
	Animation up, down;

	public CellPullRefreshFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void onFinishInflate() {
		super.onFinishInflate();
		mProgressBar = (ProgressBar) findViewById(R.id.pull_to_refresh_progress);
		mTextView = (TextView) findViewById(R.id.pull_to_refresh_text);
		arrow = (ImageView) findViewById(R.id.arrow);

		// 箭头向上的动画
		up = AnimationUtils.loadAnimation(getContext(), R.anim.turn2up);
		// 箭头向下的动画
		down = AnimationUtils.loadAnimation(getContext(), R.anim.turn2bottom);

		up.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		down.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
	}

	public int getState() {
		return mState;
	}

	// states: 1 pull, 2 refreshing, 3 release, 4 nothing loaded
	public void updateState(int state) {
		// Every call is logged at error level, including repeats of the same state.
		LogUtil.e("hugo_refresh", ">>" + state);
		switch (state) {
		case 1:
			mProgressBar.setVisibility(View.GONE);
			mTextView.setText(R.string.pull_to_refresh_from_bottom_pull_label);
			arrow.setVisibility(View.VISIBLE);
			// The up animation plays only when coming from release, so repeated pull updates
			// during a drag do not restart it; for example 3 then 1 animates, but 1 then 1 does
			// not.
			if (mState == 3) {
				arrow.clearAnimation();
				arrow.startAnimation(up);
			}
			break;
		case 2:
			mTextView
					.setText(R.string.pull_to_refresh_from_bottom_refreshing_label);
			// Stops any running arrow rotation before the arrow is hidden for refreshing.
			arrow.clearAnimation();
			arrow.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
			break;
		case 3:
			mTextView
					.setText(R.string.pull_to_refresh_from_bottom_release_label);
			mProgressBar.setVisibility(View.GONE);
			arrow.setVisibility(View.VISIBLE);
			if (mState == 1) {
				arrow.clearAnimation();
				arrow.startAnimation(down);
			}
			break;
		// After setting its widgets this case falls through to default, which only breaks.
		case 4:
			mTextView.setText(R.string.pull_to_get_nothing_label);
			mProgressBar.setVisibility(View.GONE);
			arrow.setVisibility(View.GONE);
		default:
			break;
		}

		// Stored for any value, even one outside 1 to 4 that changed no widget.
		mState = state;
	}
}
