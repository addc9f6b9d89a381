/*
 * Ring-shaped progress indicator that draws one arc clockwise from the top. Its thick stroke is
 * blue while running and grey while paused.
 */
package com.baidu.music.common.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ixderex.mp3.oemc.android.R;

@SuppressLint("DrawAllocation")
public class CircleProgressView extends View {
	int mProgress = 40;
	int mMax = 100;

	private float mStart = 270;
	private float mSweep = 60;
	Paint paint = new Paint();
	RectF oval;
	float width;
	public CircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs); 
		paint.setAntiAlias(true); 
		paint.setColor(getResources().getColor(R.color.app_blue));
		paint.setStyle(Paint.Style.STROKE); 
		// The stroke width is 10dp converted to pixels, for example 20 pixels at density 2.
		width = 10 * getResources().getDisplayMetrics().density;
		oval = new RectF(width + 0, width + 0 , getWidth()-width,getHeight()-width);
		 paint.setStrokeWidth(width); 
		 setProgress(mProgress);
		 // The view starts in the grey paused state with 40 percent shown.
		 pasue();
	}
	/**
	 * postInvalidate lets pasue and start be called from any thread.
	 */
	public void pasue(){
		 paint.setColor(0xFFC0C8CC);
		 postInvalidate();
	}
	public void start(){
		 paint.setColor(getResources().getColor(R.color.app_blue));
		 postInvalidate();
		 
	}

	/**
	 * Maps progress to degrees with integer math: 40 gives 144 and 33 gives 118. Values are not
	 * clamped, and 100 or more draws a full ring. Because it uses invalidate, call it on the UI
	 * thread.
	 */
	public synchronized void setProgress(int progress) {
		mProgress = progress;
		mSweep = (mProgress*360)/100;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Rebuilds the oval from the current size, inset by half the stroke width so the whole
		// stroke stays inside the view.
		oval = new RectF(width/2 + 0, width/2 + 0 , getWidth()-width/2,getHeight()-width/2); 
		canvas.drawArc(oval, mStart, mSweep, false, paint);
	}
}
