/*
 * A guide dialog that plays a looping hand-swipe animation and closes on the first click or touch
 * on its content. showSlideGuide shows it only when isFirstSlideTipsShow returns true, keeping one
 * static instance. dismissSlideGuide calls setSlideEQTips, then dismisses and clears that
 * instance. show starts the animation after the content exists, and dismiss stops it before
 * closing.
 */
package com.baidu.music.common.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.music.logic.preference.PreferencesController;
import com.ixderex.mp3.oemc.android.R;

public class RightSlideGuideDialog extends AlertDialog {
	private TextView mTextView;

	private String mString;
	private View mAllView;
	private ImageView mHandView;
	/**
	 * One shared dialog: showSlideGuide reuses it, so the context from the call that created it is
	 * kept until it is cleared.
	 */
	private static RightSlideGuideDialog mDialog = null;
	private static PreferencesController mPreferenceController;
	
	public RightSlideGuideDialog(Context context) {
		super(context);
	}
	
	public RightSlideGuideDialog(Context context, String string) {
		super(context);
		mString = string;
	}

	public void setString(String string) {
		this.mString = string;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.right_slide_dialog_layout);
		
		mAllView = findViewById(R.id.user_guide);
		mAllView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissSlideGuide();
			}
		});

		mAllView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Down, move and up each dismiss; returning false leaves the event to the view's
				// normal handling.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					dismissSlideGuide();
					break;
				case MotionEvent.ACTION_MOVE:
					dismissSlideGuide();
					break;
				case MotionEvent.ACTION_UP:
					dismissSlideGuide();
					break;
				}
				return false;
			}
		});

		mHandView = (ImageView) findViewById(R.id.hand);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes touches that reach the dialog itself, so Dialog's default handling, such as
		// closing on an outside touch, does not run.
		return true;
	}

	@Override
	public void show() {
		// On the first show, super.show runs onCreate, so mHandView is set before showUseGuide
		// uses it.
		super.show();
		showUseGuide();
	}

	@Override
	public void dismiss() {
		hideUseGuide();
		super.dismiss();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The window is gone, for example with its screen, so the shared instance is released.
		if (mDialog == this) {
			mDialog = null;
		}
	}

	
	/**
	 * 循环播放手势滑动动画
	 */
	private void showUseGuide() {
		// Moves the hand from -0.8 to 1.0 of its own width over 1000 ms; each end clears and
		// restarts aForward, so the sweep repeats while the dialog is shown.
		final Animation aForward = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
				-0.8f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f);
		aForward.setDuration(1000);
		final Animation aReverse = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
				1.0f, TranslateAnimation.RELATIVE_TO_SELF, -0.8f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f);
		aReverse.setDuration(10);
		aForward.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mHandView.clearAnimation();
				mHandView.startAnimation(aForward);
			}

		});

		aReverse.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mHandView.clearAnimation();
				mHandView.startAnimation(aForward);
			}

		});
		mHandView.startAnimation(aForward);
	}
	
	
	/**
	 * 隐藏使用引导
	 */
	private void hideUseGuide() {
		mHandView.clearAnimation();
	}
	
	
	/**
	 * 显示使用引导
	 */
	public static void showSlideGuide(Context ctx) {
		// Kept in a static field so dismissSlideGuide can write the preference later.
		mPreferenceController = PreferencesController.getInstance();
		if (mPreferenceController.isFirstSlideTipsShow()) {
			if (mDialog == null) {
				mDialog = new RightSlideGuideDialog(ctx);
			}
			mDialog.show();
		}
	}
	
	/**
	 * 隐藏使用引导
	 */
	public void dismissSlideGuide() {
		// Acts on the shared instance, not necessarily this one; after the first call mDialog is
		// null, so later touch events only repeat the preference write.
		if (mPreferenceController != null) {
			mPreferenceController.setSlideEQTips();
		}
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}
}
