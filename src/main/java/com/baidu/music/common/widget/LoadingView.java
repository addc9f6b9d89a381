/*
 * A self-contained waiting indicator: it inflates its own layout with a frame-animated image and a
 * text label, and callers toggle it with show() and dismiss(). Text passed to the constructor or
 * to setString is only applied to the label on the next show().
 */
package com.baidu.music.common.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixderex.mp3.oemc.android.R;

/***
 * 
 * 进行请求的Waiting提示
 * 
 */
public class LoadingView extends RelativeLayout {
	/**
	 * Cached by initView from the image's drawable, and stopped by dismiss(). The image's layout
	 * drawable must be an AnimationDrawable or the cast in initView throws.
	 */
	private AnimationDrawable mAnim;
	private ImageView mFlower;
	private int mCurrentAnimationIndex;
	private int mCellAngle = 45;
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private String mString;
	private TextView mTextView;

	public LoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initView();
	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView();
	}

	public LoadingView(Context context) {
		super(context);
		mContext = context;
		initView();
	}

	public LoadingView(Context context, String string) {
		super(context);
		mString = string;
		mContext = context;
		initView();
	}

	/**
	 * Every constructor calls this after storing mContext, so mFlower, mAnim and mTextView exist
	 * before any show() or dismiss() call.
	 */
	public void initView() {
		mInflater = LayoutInflater.from(mContext);
		mInflater.inflate(R.layout.loading_view_layout, this, true);
		mFlower = (ImageView) findViewById(R.id.loading_flower);
		mAnim = (AnimationDrawable) mFlower.getDrawable();
		mTextView = (TextView) findViewById(R.id.loading_dialog_text);
	}

	public void setString(String string) {
		mString = string;
	}

	public boolean isShowing() {
		final int v = this.getVisibility();
		return (v == View.VISIBLE);
	}

	public void show() {
		this.setVisibility(View.VISIBLE);
		// A null or empty string leaves whatever text the label already shows.
		if (mString != null && mString.length() != 0) {
			mTextView.setText(mString);
		}

		// The animation start is posted to the image's queue, so it runs after the visibility
		// change rather than inside this call.
		mFlower.post(new Runnable() {
			public void run() {
				AnimationDrawable frameAnimation = (AnimationDrawable) mFlower
						.getDrawable();
				frameAnimation.start();
			}
		});

	}

	/**
	 * Hides the view and halts the frames; a later show() restarts them.
	 */
	public void dismiss() {
		this.setVisibility(View.GONE);
		mAnim.stop();
	}

}
