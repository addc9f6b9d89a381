/*
 * A frame that shows exactly one of two things: a spinning loading indicator or an empty-state
 * panel made of an optional icon, an optional title and an optional message. setLayout inflates
 * the layout into this frame and caches the child views that every show and hide method changes.
 * Each showEmpty overload stops the spinner, then chooses which parts of the empty panel appear.
 * Every show method also makes the frame itself visible again, which undoes a previous hide.
 * mState records which of the three modes was chosen last.
 */
package com.baidu.music.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixderex.mp3.oemc.android.R;

/**
 * 进度条
 */
public class ProgressView extends FrameLayout {
	/**
	 * Spinning indicator; its animation is loaded once in setLayout and reused by every
	 * showProgress call.
	 */
	private ImageView mProgressView;

	private TextView mEmptyTitleText;

	private ViewGroup mEmptyView;
	private ImageView mEmptyIcon;
	private TextView mEmptyText;

	/**
	 * Holds one of STATE_GONE, STATE_PROGRESS or STATE_EMPTY, set at the end of each public
	 * method.
	 */
	private int mState;
	private static final int STATE_GONE = -1;
	private static final int STATE_PROGRESS = 1;
	private static final int STATE_EMPTY = 2;

	private LayoutInflater mInflater;

	private Context mContext;

	private Animation mProgressAnimation;

	public ProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLayout(context, attrs);
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayout(context, attrs);
	}

	public ProgressView(Context context) {
		super(context);
		setLayout(context, null);
	}

	/**
	 * All three constructors come here. The views looked up below must exist in ui_cloud_progress,
	 * because the show and hide methods use them without null checks.
	 */
	private void setLayout(Context context, AttributeSet attrs) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mInflater.inflate(R.layout.ui_cloud_progress, this);
		mProgressView = (ImageView) findViewById(R.id.cloud_progress_indicator);
		mProgressAnimation = AnimationUtils.loadAnimation(getContext(),
				R.anim.loading_dialog_round);
		mEmptyView = (ViewGroup) findViewById(R.id.cloud_progress_empty);
		mEmptyIcon = (ImageView) findViewById(R.id.cloud_progress_empty_icon);
		mEmptyText = (TextView) findViewById(R.id.cloud_progress_empty_text);
		mEmptyTitleText = (TextView) findViewById(R.id.empty_text);
	}

	public void hide() {
		// The animation is cleared before hiding so the spinner does not keep animating while the
		// frame is gone.
		mProgressView.clearAnimation();
		setVisibility(GONE);
		mState = STATE_GONE;
	}

	public void showProgress() {
		mProgressView.setVisibility(View.VISIBLE);
		mProgressView.startAnimation(mProgressAnimation);
		mEmptyView.setVisibility(View.GONE);
		setVisibility(VISIBLE);
		mState = STATE_PROGRESS;
	}

	/**
	 * 显示空布局
	 */
	public void showEmpty(int drawable, int emptyTitleTextId, int emptyTextId) {
		// The animation must be cleared before the view is set to GONE, or it keeps running on the
		// hidden spinner.
		mProgressView.clearAnimation();
		mProgressView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.VISIBLE);
		mEmptyTitleText.setVisibility(View.VISIBLE);
		// Both ids are string resource ids, resolved by TextView.setText(int).
		mEmptyTitleText.setText(emptyTitleTextId);
		mEmptyIcon.setVisibility(View.VISIBLE);
		mEmptyText.setVisibility(View.VISIBLE);

		mEmptyIcon.setImageResource(drawable);
		mEmptyText.setText(emptyTextId);
		setVisibility(VISIBLE);
		mState = STATE_EMPTY;
	}

	/**
	 * 显示空布局
	 */
	public void showEmpty(int drawable, int emptyTextId) {
		// Resolves the resource id to text and delegates to the String overload, so no title is
		// shown.
		showEmpty(drawable, getContext().getResources().getString(emptyTextId));
	}

	/**
	 * 显示空布局
	 */
	public void showEmpty(int drawable, String emptyTextId) {
		mProgressView.clearAnimation();
		mProgressView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.VISIBLE);
		// Hides the title that the three-argument overload may have shown.
		mEmptyTitleText.setVisibility(View.GONE);
		mEmptyIcon.setVisibility(View.VISIBLE);
		mEmptyText.setVisibility(View.VISIBLE);
		mEmptyIcon.setImageResource(drawable);
		mEmptyText.setText(emptyTextId);
		setVisibility(VISIBLE);
		mState = STATE_EMPTY;
	}

	/**
	 * 显示空布局
	 */
	public void showEmpty(int drawable) {
		mProgressView.clearAnimation();
		mProgressView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.VISIBLE);
		mEmptyIcon.setVisibility(View.VISIBLE);

		mEmptyIcon.setImageResource(drawable);

		// Shows the icon only; the message is also cleared so no old text remains.
		mEmptyText.setVisibility(View.GONE);
		mEmptyTitleText.setVisibility(View.GONE);

		mEmptyText.setText("");
		setVisibility(VISIBLE);
		mState = STATE_EMPTY;
	}

	public void showEmpty(String text) {
		mProgressView.clearAnimation();
		mProgressView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.VISIBLE);
		mEmptyIcon.setVisibility(View.GONE);

		mEmptyTitleText.setVisibility(View.GONE);
		mEmptyText.setVisibility(View.VISIBLE);

		// Resource 0 clears the icon image as well as hiding it, leaving a text-only panel.
		mEmptyIcon.setImageResource(0);
		mEmptyText.setText(text);
		setVisibility(VISIBLE);
		mState = STATE_EMPTY;
	}

	private Animation getProgressAnimation() {
		Animation animation = AnimationUtils.loadAnimation(getContext(),
				R.anim.loading_dialog_round);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.RESTART);
		return animation;
	}
}
