/*
 * Dims the whole view with translucent black except for a circular hole, then draws a ring bitmap
 * centred on that hole. The bitmap is decoded on attach and recycled on detach. While it is null,
 * onDraw dims everything with no hole and getCircleR returns 0. reDrawCircle moves the centre and
 * repaints.
 */
package com.baidu.music.common.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

import com.ixderex.mp3.oemc.android.R;

public class ClipView extends View {
	PaintFlagsDrawFilter mDrawFilter;
	Bitmap bmp;
	int circle_x = 100;
	int circle_y = 300;
	int circle_r = 100;
	Path path = new Path();
	float density = 0;

	@SuppressLint("NewApi")
	public ClipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		mDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG
                | Paint.DITHER_FLAG);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Any decoding failure, out-of-memory errors included, is swallowed and leaves bmp null.
		try {
			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_guide_circle);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public int getCircleR() {
		return bmp != null ? bmp.getHeight() / 2 : 0;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (bmp != null) {
			bmp.recycle();
			bmp = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
			canvas.setDrawFilter(mDrawFilter);
			canvas.save();
			path.reset();

			// The hole is 3dp smaller than half the bitmap height so that the ring covers its
			// edge; a 200px-high bitmap at density 2 gives a radius of 100 - 6 = 94.
			float gapf = 3 * density;
			if (bmp != null) {
				path.addCircle(circle_x, circle_y, bmp.getHeight() / 2 - gapf, Path.Direction.CW);
			}
			// The save and restore calls limit this outside-the-circle clip to the dimming, so the
			// bitmap below is drawn unclipped.
			canvas.clipPath(path, Region.Op.DIFFERENCE);
			canvas.drawColor(0x90000000);
			canvas.restore();

			if (bmp != null) {
				canvas.drawBitmap(bmp, circle_x - bmp.getHeight() / 2, circle_y - bmp.getHeight() / 2, null);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * r is stored, but the hole and ring sizes come from the bitmap height.
	 */
	public void reDrawCircle(int x, int y, int r) {
		circle_x = x;
		circle_y = y;
		circle_r = r;
		invalidate();
	}

}
