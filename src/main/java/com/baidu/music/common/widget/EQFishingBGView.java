/*
 * Draws a faint background grid: ten vertical lines that split the width into eleven equal
 * columns, plus one horizontal line across the middle. All lines are one density-pixel wide, in a
 * translucent blue-grey. Positions are recomputed from the current size on every draw.
 */
package com.baidu.music.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class EQFishingBGView extends View {

	private int w;
	private int h;
	private Bitmap bitmap = null;
	private Bitmap rebitmap = null;
	private boolean init = false;
	// Canvas画布
	Canvas mCanvas;
	// Canvas上画的内容
	Bitmap mCanvasBitmap;
	
	float density = 0;
	public EQFishingBGView(Context context) {
		super(context);
		getDensity();
	}

	public EQFishingBGView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getDensity();
	}

	public EQFishingBGView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getDensity();
	}

	private void getDensity() {
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		density = this.getResources().getDisplayMetrics().density;
	}
	
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		w = this.getWidth();
		h = this.getHeight();
			
		float w_paint = density * 1;
		// The ten strokes are taken out of the width first, and the rest is split into 11 columns.
		// With w=230 and density 1, w_unit is 20 and line i is centred at 0.5 + 20i + (i-1). That
		// gives 20.5 for i=1 and 209.5 for i=10.
		float w_unit = (w - 10*w_paint) / 11;
		float h_unit = (h - 16*w_paint) / 11;
		
		// The offscreen bitmap and canvas are created once, at the first draw's canvas size. The
		// lines themselves go to the canvas passed in.
		if (mCanvasBitmap == null)
		      mCanvasBitmap = Bitmap.createBitmap(canvas.getWidth(),canvas.getHeight(), Bitmap.Config.RGB_565);
		if (mCanvas == null)
			mCanvas =  new Canvas(mCanvasBitmap);
		
		
		Paint paint = new Paint();
		paint.setStrokeWidth(w_paint);
		paint.setAntiAlias(true);
		for (int i = 1; i <= 10; i++) {
			
			paint.setColor(Color.argb(51, 122, 177, 204));
			canvas.drawLine(w_paint/2 + (i * w_unit + (i-1)*w_paint), h, w_paint/2 + (i * w_unit + (i-1)*w_paint), 0, paint);
		}
		paint.setColor(Color.argb(51, 122, 177, 204));
		canvas.drawLine(0, h/2, w, h/2, paint);
	}

	/**
	 * Returns a random int from 0 up to, but not including, the height recorded at the last draw,
	 * so it returns 0 before the first draw.
	 */
	public int rand_height() {

		return (int) (Math.random() * h);
	}

	public int rand_color() {

		return 34;
	}
}
