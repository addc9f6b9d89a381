/*
 * Loading dialog that shows a frame-animated image and a line of text. The text can be set through
 * the constructor or setString. It is applied both in onCreate and on every show, so changes made
 * between shows appear. Touches on the dialog are consumed, and dismiss stops the animation.
 */
package com.baidu.music.common.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixderex.mp3.oemc.android.R;

/**
 * 用于展示全局耗时操作的Widget
 * 
 */
public class LoadingDialog extends AlertDialog {
	private TextView  mTextView;
	private AnimationDrawable mAnim;
	private ImageView mFlower;
	public LoadingDialog(Context context) {
		super(context);
	}
	
	public LoadingDialog(Context context, String string) {
		super(context);
		mString = string;
	}

	private int mCellAngle = 45;

	private int mCurrentAnimationIndex;
	
	private String mString;
	
	public void setString(String string) {
		mString = string;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_dialog_layout);
		mFlower = (ImageView) findViewById(R.id.loading_flower);
		mAnim = (AnimationDrawable)mFlower.getDrawable();
		mTextView = (TextView) findViewById(R.id.loading_dialog_text);
		mTextView.setText(mString);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
	
	@Override
	public void show() {
		
		super.show();
		
		mTextView.setText(mString);
		
		// The animation is started through post so that it runs after the view is attached; an
		// AnimationDrawable started earlier may not play.
		mFlower.post(new Runnable() {
			
			@Override
			public void run() {
				AnimationDrawable frameAnimation = (AnimationDrawable) mFlower
						.getDrawable();
				frameAnimation.start();
			}
		});
	}

	@Override
	public void dismiss() {
		
		super.dismiss();
	
		// mAnim is the same drawable that show starts, taken from the image in onCreate.
		mAnim.stop();
	}

}
