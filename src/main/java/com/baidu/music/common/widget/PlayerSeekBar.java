/*
 * A music-player seek bar that draws its track, filled progress, secondary progress, a time-label
 * thumb and a total-time label, and turns horizontal touches into progress values. Callers drive
 * it through setMax, setProgress, setSecondProgress and the two time-string setters, each of which
 * stores the value and schedules a redraw. Touch handling in onTouchEvent maps the finger's x to a
 * progress through trackTouchEvent and reports start, change and stop to the optional listener.
 * onDraw lays out every drawable from the current width, height and density on each pass.
 */
package com.baidu.music.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.ixderex.mp3.oemc.android.R;

public class PlayerSeekBar extends View {

	/**
	 * Drawable level scale: progress values are mapped onto 0..MAX for setLevel, whatever range
	 * max holds.
	 */
	public static final int MAX = 10000;

	float density;

	int max = MAX;
	/**
	 * Current progress in the caller's 0..max range, read by onDraw to place the thumb.
	 */
	int mPorgress = 0;
	int mSecondProgress;
	/**
	 * X of the last ACTION_DOWN, compared with mScaledTouchSlop to tell a drag from a tap.
	 */
	float mTouchDownX;
	/**
	 * Label drawn centred inside the thumb; mTotalTime is drawn at the right end.
	 */
	String mTime = "00:00";
	String mTotalTime = "00:00";

	Drawable mProgressDrawable, mSecondProgressDrawable, mBackgroud, mThumb;
	Paint mPaint, mTotalPaint;

	int mScaledTouchSlop;
	boolean mIsDragging;

	public PlayerSeekBar(Context context) {
		super(context);
		mProgressDrawable = context.getResources().getDrawable(
				R.drawable.player_seekbar_progress);
		mSecondProgressDrawable = context.getResources().getDrawable(
				R.drawable.player_seekbar_secondprogress);
		mBackgroud = context.getResources().getDrawable(
				R.drawable.player_seekbar_background);

		density = getResources().getDisplayMetrics().density;

		mPaint = new Paint();
		mPaint.setTextSize(10.0f * density);
		mPaint.setColor(0xFF96A1A7);

		mThumb = context.getResources().getDrawable(R.drawable.bg_playing_time);

		mTotalPaint = new Paint();
		mTotalPaint.setTextSize(10.0f * density);
		mTotalPaint.setColor(0xFF727D83);

		ViewConfiguration configuration = ViewConfiguration.get(context);
		mScaledTouchSlop = configuration.getScaledTouchSlop();

		// Sets the initial level of the progress drawable; no listener is attached yet, so nothing
		// is reported.
		setProgress(mPorgress);
	}

	public synchronized void setMax(int max) {
		this.max = max;
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
	}

	/**
	 * Converts progress to a drawable level, e.g. max 200 and progress 50 give level 50 * 10000 /
	 * 200 = 2500, then redraws and passes fromUser through to the listener.
	 */
	void setProgress(int progress, boolean fromUser) {
		int level = progress * MAX / max;
		mProgressDrawable.setLevel(level);
		mPorgress = progress;
		postInvalidate();
		if (null != seekBarChangeListener) {
			seekBarChangeListener.onProgressChanged(this, progress, fromUser);
		}
	}

	public synchronized void setProgress(int progress) {
		setProgress(progress, false);
	}

	/**
	 * Uses the same level mapping as setProgress but notifies no listener.
	 */
	public synchronized void setSecondProgress(int progress) {
		int level = progress * MAX / max;
		mSecondProgressDrawable.setLevel(level);
		mSecondProgress = progress;
		postInvalidate();
	}

	/**
	 * Within 6dp of either edge the finger snaps to 0 or max; elsewhere the padded width is scaled
	 * linearly. With density 2, width 400 and no padding, x = 10 gives 0, x = 390 gives max, and x
	 * = 200 gives 0.5 * max.
	 */
	private void trackTouchEvent(MotionEvent event) {
		final int width = getWidth();
		final int availableWidth = width - getPaddingLeft() - getPaddingRight();
		final int x = (int) event.getX();
		float scale;
		float progress = 0;
		if (x <= density * 6.0f) {
			scale = 0.0f;
		} else if (x >= width - density * 6.0f) {
			scale = 1.0f;
		} else {
			scale = (float) (x - getPaddingLeft()) / (float) availableWidth;
		}

		progress = scale * max;
		setProgress((int) progress, true);
	}

	public synchronized void setTimeString(String mTime) {
		this.mTime = mTime;
		postInvalidate();
	}

	public synchronized void setTotalTimeString(String mTotalTime) {
		this.mTotalTime = mTotalTime;
		postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mTouchDownX = event.getX();
			// ACTION_DOWN already starts tracking and asks the parent not to intercept, so a plain
			// tap is still reported as a tracked change.
			setPressed(true);
			onStartTrackingTouch();
			attemptClaimDrag();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mIsDragging) {
				trackTouchEvent(event);
			} else {
				final float x = event.getX();
				if (Math.abs(x - mTouchDownX) > mScaledTouchSlop) {
					setPressed(true);
					if (null != mThumb) {
						invalidate(mThumb.getBounds());
					}
					onStartTrackingTouch();
					trackTouchEvent(event);
					attemptClaimDrag();
				}
			}
			break;
		// On release the final position is applied with fromUser true before tracking ends, so the
		// listener sees the last value before onStopTrackingTouch.
		case MotionEvent.ACTION_UP:
			if (mIsDragging) {
				trackTouchEvent(event);
				onStopTrackingTouch();
				setPressed(false);
			} else {
				onStartTrackingTouch();
				trackTouchEvent(event);
				onStopTrackingTouch();
			}
			invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mIsDragging) {
				onStopTrackingTouch();
				setPressed(false);
			}
			invalidate();
			break;
		}

		return true;
	}

	/**
	 * Stops scrolling parents from taking over the gesture while the user drags horizontally.
	 */
	private void attemptClaimDrag() {
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	void onStartTrackingTouch() {
		mIsDragging = true;
		if (null != seekBarChangeListener) {
			seekBarChangeListener.onStartTrackingTouch(this);
		}
	}

	void onStopTrackingTouch() {
		mIsDragging = false;
		if (null != seekBarChangeListener) {
			seekBarChangeListener.onStopTrackingTouch(this);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int h = getHeight();
		final int w = getWidth();
		// Track is 8dp tall and centred vertically; the thumb is 38dp by 18dp.
		int pH = (int) (8.0f * density);
		int pT = (h - pH) / 2;
		Drawable d = mProgressDrawable;
		Drawable b = mBackgroud;
		Drawable thumb = mThumb;
		Drawable sp = mSecondProgressDrawable;
		if (null != d && null != thumb) {
			int upW = (int) (38 * density);
			int upH = (int) (18 * density);
			int upT = (h - upH) / 2;

			int swidth = w - upW;
			// Thumb travel is the width minus the thumb width. With density 2, w = 476 gives upW
			// 76 and swidth 400, so progress 5000 of 10000 puts the thumb's left edge at 200; the
			// result is clamped to 0..w-upW.
			int pX = (mPorgress * swidth) / max;
			pX = Math.min(pX, w - upW);
			pX = Math.max(0, pX);

			thumb.setBounds(pX, upT, pX + upW, upT + upH);
			b.setBounds(0, pT, w, pT + pH);

			sp.setBounds(0, pT, w, pT + pH);
			// The progress drawable is inset by half a thumb on each side so its level matches the
			// thumb's centre.
			d.setBounds(upW / 2, pT, w - upW / 2, pT + pH);

			b.draw(canvas);
			sp.draw(canvas);

			d.draw(canvas);

			// A full-level copy fills the left half-thumb strip so the track left of the inset
			// appears filled; a copy is used so the level of mProgressDrawable is left unchanged.
			Drawable d2 = mProgressDrawable.getConstantState().newDrawable();
			d2.setLevel(MAX);
			d2.setBounds(0, pT, upW / 2, pT + pH);
			d2.draw(canvas);

			Paint.FontMetrics fm = mTotalPaint.getFontMetrics();
			float ftH = fm.descent - fm.ascent;
			float ftW = mTotalPaint.measureText(mTotalTime);
			canvas.drawText(mTotalTime, w - ftW - 2.0f * density, upH - ftH
					/ 2.0f, mTotalPaint);

			// The thumb is drawn after the total-time text and before mTime, so the current time
			// sits on top of the thumb.
			thumb.draw(canvas);

			fm = mPaint.getFontMetrics();
			ftH = fm.descent - fm.ascent;
			ftW = mPaint.measureText(mTime);
			canvas.drawText(mTime, pX + (upW - ftW) / 2.0f, upH - ftH / 2.0f,
					mPaint);

		}

	}

	public void setSeekBarChangeListener(
			OnSeekBarChangeListener seekBarChangeListener) {
		this.seekBarChangeListener = seekBarChangeListener;
	}

	OnSeekBarChangeListener seekBarChangeListener;

	public interface OnSeekBarChangeListener {

		void onProgressChanged(PlayerSeekBar seekBar, int progress,
				boolean fromUser);

		void onStartTrackingTouch(PlayerSeekBar seekBar);

		void onStopTrackingTouch(PlayerSeekBar seekBar);
	}
}
