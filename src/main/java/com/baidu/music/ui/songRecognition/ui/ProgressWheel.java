/*
 * Draws a ring as a square centered in the padded area: a faint full rim, then a blue arc from
 * twelve o'clock sweeping clockwise mProgress degrees. setProgress clamps the value, stores it in
 * a volatile field and calls postInvalidate, so a caller off the UI thread can update it; onDraw
 * reads the field on the next frame.
 */
package com.baidu.music.ui.songRecognition.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as the progress goes from 0 to 360 (degrees). The
 * progress may be set from any thread.
 */
public class ProgressWheel extends View {

	private static final int MAX_PROGRESS = 360;

	private static final int RIM_COLOR = 0x33FFFFFF;
	private static final int BAR_COLOR = 0xFF279DE7;

	private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mBounds = new RectF();
	private volatile int mProgress = 0;

	public ProgressWheel(Context context) {
		this(context, null);
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		float barWidth = 4 * getResources().getDisplayMetrics().density;
		mRimPaint.setStyle(Paint.Style.STROKE);
		mRimPaint.setStrokeWidth(barWidth);
		mRimPaint.setColor(RIM_COLOR);
		mBarPaint.setStyle(Paint.Style.STROKE);
		mBarPaint.setStrokeWidth(barWidth);
		mBarPaint.setColor(BAR_COLOR);
	}

	/**
	 * Degrees of the ring to fill, clamped to 0..360.
	 */
	public void setProgress(int progress) {
		// Clamping example: 400 becomes 360, and -5 becomes 0.
		mProgress = Math.max(0, Math.min(MAX_PROGRESS, progress));
		postInvalidate();
	}

	public int getProgress() {
		return mProgress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The arc's bounds are moved in by half the stroke width, so the stroke stays inside the
		// square.
		float inset = mBarPaint.getStrokeWidth() / 2;
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		// Nothing is drawn when the square cannot hold the stroke: at density 2 the stroke is 8 px
		// and the inset is 4, so a size of 8 or less draws nothing.
		if (size <= 2 * inset) {
			return;
		}
		// Centers the square along the longer side: with a 300×200 view and no padding, size is
		// 200, left is 50 and top is 0.
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
		mBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
		canvas.drawArc(mBounds, 0, 360, false, mRimPaint);
		// Canvas angles start at three o'clock, so -90 starts the arc at the top.
		canvas.drawArc(mBounds, -90, mProgress, false, mBarPaint);
	}
}
