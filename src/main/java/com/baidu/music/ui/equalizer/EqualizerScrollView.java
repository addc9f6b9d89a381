/*
 * A ScrollView that can be told to stop intercepting touches, so that a child being dragged inside
 * it keeps the gesture and the view does not scroll.
 */
package com.baidu.music.ui.equalizer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class EqualizerScrollView extends ScrollView {

	public EqualizerScrollView(Context context) {
		super(context);
	}

	public EqualizerScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EqualizerScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Set while the surround dial is pressed; while it is true, the parent never steals the touch
	 * stream.
	 */
	private boolean mSurroundTouch = false;

	public void setSurroundTouch(boolean touch) {
		mSurroundTouch = touch;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mSurroundTouch) {
			return false;
		} else {
			return super.onInterceptTouchEvent(ev);
		}
	}

}
