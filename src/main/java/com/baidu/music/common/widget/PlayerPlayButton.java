/*
 * An image button that paints its own look for three states set through updateStatus. In the
 * playing state it fills the view with a solid colour and draws the mPlay icon. In the paused
 * state it fills the view with a colour from a precomputed gradient of 101 steps, moving back and
 * forth through it every 30 ms. In the buffering state it turns the progress image 12 degrees
 * every 50 ms over the mPause icon. Each animation continues only while its state is current,
 * because the delayed redraw is posted only from that state's branch.
 */
package com.baidu.music.common.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;

import com.ixderex.mp3.oemc.android.R;

public class PlayerPlayButton extends ImageButton {

	public static final int STATUS_PLAYING = 1;
	public static final int STATUS_PAUSE = 2;
	public static final int STATUS_BUFFERING = 3;

	private Drawable mPlay;
	private Drawable mPause;
	private Drawable mProgress;
	private ColorDrawable mBreathe;
	private static final int GRADIENT_SIZE = 100;

	/**
	 * A new button shows the buffering animation until updateStatus is called.
	 */
	private int mStatus = STATUS_BUFFERING;

	private float[] mPositions;
	private int[] mColors;
	private int[] mGradient;

	private Paint mBreathPaint;
	private int mCurrentColor;
	private int mCurrentIndex;
	private float mDegree;
	private int mIndexStep=1;


	public PlayerPlayButton(Context context) {
		super(context);
		setBackgroundColor(0xFF96A1A7);
		mBreathPaint = new Paint();
		mPlay = getResources().getDrawable(R.drawable.player_pause);
		mPause = getResources().getDrawable(R.drawable.player_play);
		mProgress = getResources().getDrawable(R.drawable.play_loading);
		mBreathe = new ColorDrawable(0xFF19A0E4);
		setGradientColor(new int[] { 0xFF19A0E4, 0xFF19CFE4, });
	}

	/**
	 * postInvalidate lets callers on any thread request the redraw.
	 */
	public synchronized void updateStatus(int status) {
		mStatus = status;
		postInvalidate();
	}

	/**
	 * The two icons are drawn by hand in onDraw, so the pressed and focus states are passed to
	 * them here.
	 */
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		Drawable d = mPlay;
		if (d != null && d.isStateful())
			d.setState(getDrawableState());
		d = mPause;
		if (d != null && d.isStateful())
			d.setState(getDrawableState());
	}

	@SuppressLint("NewApi")
	@Override
	protected void onDraw(Canvas canvas) {
		final int cX = getWidth() / 2, cY = getHeight() / 2;
		final int w = getWidth(), h = getHeight();
		Drawable bk = getBackground();
		Drawable dp = mPlay;
		Drawable dpause = mPause;
		Drawable dpro = mProgress;
		ColorDrawable br = mBreathe;
		dp.setBounds(0, 0, w, h);
		dpause.setBounds(0, 0, w, h);
		dpro.setBounds(0, 0, w, h);
		br.setBounds(0, 0, w, h);
		bk.draw(canvas);

		switch (mStatus) {
		case STATUS_PLAYING:
			br.setAlpha(0xFF);
		    br.draw(canvas);
			dp.draw(canvas);
			break;
		case STATUS_PAUSE:
			mCurrentColor = mGradient[mCurrentIndex];
			mBreathPaint.setColor(mCurrentColor);
			canvas.drawRect(br.getBounds(), mBreathPaint);
			dpause.draw(canvas);
			// The index bounces between 0 and the last entry, so one full back-and-forth takes 200
			// frames.
			if(mCurrentIndex==mGradient.length-1){
				mIndexStep=-1;
			}
			if(mCurrentIndex==0){
				mIndexStep=1;
			}
			mCurrentIndex+=mIndexStep;
			postInvalidateDelayed(30L);
			break;
		case STATUS_BUFFERING:
	        // The rotation is wrapped in save and restore so that only the progress image turns.
	        canvas.save();
            canvas.rotate(mDegree, cX, cY);
            dpro.draw(canvas);
            canvas.restore();        
            canvas.save();
            dpause.draw(canvas);
            canvas.restore();
			postInvalidateDelayed(50L);
			mDegree += 12;
			break;
		}
	}

	/**
	 * Places the colours at even positions from 0 to 1, so it needs at least two colours; three
	 * colours get positions 0, 0.5 and 1.
	 */
	private void setGradientColor(int[] colors) {
		mColors = colors;
		final float step = 1.0f / (colors.length - 1);
		float[] positions = new float[colors.length];
		positions[0] = 0.0f;
		positions[colors.length - 1] = 1.0f;
		for (int i = 1; i < colors.length - 1; i++)
			positions[i] = i * step;
		mPositions = positions;
		precomputeGradientColors();
	}

	private void precomputeGradientColors() {
		// The table is built only while mGradient is null, so later calls keep the first table.
		if (mGradient == null) {
			mGradient = new int[GRADIENT_SIZE + 1];

			int currentPosition = 1;
			int lastPosition = 0;

			for (int i = 0; i <= GRADIENT_SIZE; i++) {
				float intermediatePos = (float) i / GRADIENT_SIZE;
				// Moves forward to the pair of stops around the current position. With two stops,
				// i 50 gives position 0.5 and interval 0.5, which yields the midpoint colour.
				while (intermediatePos > mPositions[currentPosition]) {
					lastPosition = currentPosition;
					currentPosition++;
				}
				float interval = (intermediatePos - mPositions[lastPosition])
						/ (mPositions[currentPosition] - mPositions[lastPosition]);
				mGradient[i] = computeColor(mColors[lastPosition],
						mColors[currentPosition], interval);
			}
		}
	}

	private int computeColor(int c0, int c1, float p) {
		// The mask after each shift keeps one byte, which drops the sign bits that >> copies down
		// from the alpha byte.
		final int a = computeChannel(c0 >> 24 & 0xff, c1 >> 24 & 0xff, p);
		final int r = computeChannel(c0 >> 16 & 0xff, c1 >> 16 & 0xff, p);
		final int g = computeChannel(c0 >> 8 & 0xff, c1 >> 8 & 0xff, p);
		final int b = computeChannel(c0 & 0xff, c1 & 0xff, p);
		return a << 24 | r << 16 | g << 8 | b;
	}

	private int computeChannel(int c0, int c1, float p) {
		// Linear blend with rounding: c0 100, c1 200 and p 0.25 give (int)(25.5) + 100 = 125.
		return (int) ((c1 - c0) * p + 0.5) + c0;
	}

}
