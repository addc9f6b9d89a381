/*
 * Draws a grid of 29 vertical and 16 horizontal lines, each two density-pixels wide, splitting the
 * view into 30 equal columns and 17 equal rows. Every line uses alpha 250 with each channel 34,
 * taken from rand_color. Positions are recomputed from the view size on each draw.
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

public class FishingNetView extends View {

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
	public FishingNetView(Context context) {
		super(context);
		getDensity();
	}

	public FishingNetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getDensity();
	}

	public FishingNetView(Context context, AttributeSet attrs, int defStyle) {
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
			
		float w_paint = density * 2;
		// The total stroke width is taken out first. With density 1 and w=358, w_paint is 2,
		// w_unit is 10 and line i is centred at 1 + 10i + 2(i-1), which gives 11 for i=1.
		float w_unit = (w - 29*(w_paint)) / 30;
		float h_unit = (h - 16*(w_paint)) / 17;
		
		Paint paint = new Paint();
		paint.setStrokeWidth(w_paint);
		paint.setAntiAlias(true);
		for (int i = 1; i <= 29; i++) {
			
			paint.setColor(Color.argb(250,rand_color(), rand_color(), rand_color()));
			canvas.drawLine(w_paint/2 + (i * w_unit + (i-1)*w_paint), h, w_paint/2 + (i * w_unit + (i-1)*w_paint), 0, paint);
		}
		for (int j = 1; j <= 16; j++) {
			
			paint.setColor(Color.argb(250,rand_color(), rand_color(), rand_color()));
			canvas.drawLine(0, w_paint/2 + (j * h_unit + (j-1)*w_paint), w, w_paint/2 + (j * h_unit + (j-1)*w_paint), paint);
		}
		
	}

	public int rand_height() {

		return (int) (Math.random() * h);
	}

	public int rand_color() {

		return 34;
	}
}
