/*
 * Lets the user draw a 10-band equalizer curve by swiping across the view. Ten control points sit
 * at fixed x positions across the width and all start at half height. During a touch, the first
 * unset point whose x lies within mThreshold pixels of the finger takes the finger's y. On
 * release, a line is built through all ten points and every point is drawn as the slider bitmap.
 * The listener then receives each point's height as a value that is 1 at the top and falls to 0 at
 * the bottom. A new touch resets the points and clears the line.
 */
package com.baidu.music.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.ixderex.mp3.oemc.android.R;

public class PaintView extends View {
    public static final int PEN_SIZE = 2;
    public static final int PEN_COLOR = Color.argb(255, 0, 136, 204);
    /**
     * Screen density, used to size the gaps between the point columns.
     */
    public float density;

	private Pen mLinePainter = null;
	private CirclePen mCirclePainter = null;

	// EQ 相应的音乐频率配置
	private CrossPoint[] mCrossPoints = null;
	
	// 判断应该设计哪一个频率的EQ
	private float mThreshold = 10;
	

	/**
	 * Placeholder size used until the first onDraw replaces it with the real view size.
	 */
	public int v_w = 540;
	public int v_h = 960;
	/**
	 * Stays true after the first draw, so later size changes do not move the points.
	 */
	public boolean isInit = false;
	/**
	 * True once a finger lifts, which makes onDraw show every point instead of only those touched.
	 */
	private boolean isTouchUp = false;
	
	private Bitmap mBitmap = null;
	/**
	 * Half the bitmap width, used both to centre the bitmap on a point and to keep a clamped y
	 * inside the view.
	 */
	private int mBitmapRadis = 0;

	public interface onFlingCompleteListener{
		/**
		 * 滑动完成
		 * @param param 10个点最后的值，0~1
		 */
		public void onFlingComplete(float []param);
		public void onFlingStart();
	}

	public onFlingCompleteListener mFlingListener = null;

	public PaintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PaintView(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
		init(context);
	}

	public PaintView(Context context) {
        this(context,null);
	}

	private void init(Context context) {
	    DisplayMetrics dm = new DisplayMetrics();
	    density = getResources().getDisplayMetrics().density;
	    
		mLinePainter = new Pen();
		mLinePainter.initPaint(PEN_SIZE, PEN_COLOR, Paint.Style.STROKE);
		mCirclePainter = new CirclePen();
		mCirclePainter.initPaint(PEN_SIZE, PEN_COLOR, Paint.Style.FILL);

		// Exactly 10 points; notifyEQChanged, setPath and every loop in this class rely on that
		// count.
		mCrossPoints = new CrossPoint[10];
		for (int i = 0; i < 10; i++) {
			mCrossPoints[i] = new CrossPoint();
		}

		mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_skateboard_slider);
		mBitmapRadis = mBitmap.getWidth() / 2;
		
	}


	/*
	 * onTouchEvent()方法处理点击事件
	 * 
	 * @see
	 * android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The point under x, y is checked for every action (down, move and up alike) before the
		// switch handles the action itself.
		float x = event.getX();
		float y = event.getY();
		// 设置交叉点的状态
		setCrossPoint(x, y);
		// 监听手势动作，清除屏幕
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			resetView();
			break;
		case MotionEvent.ACTION_UP:
			isTouchUp = true;
			// The path is built from the final point positions, then drawn, then reported, so the
			// listener gets the same values that are shown.
			setPath();
			invalidate();
			notifyEQChanged();
			break;
		}

		return true;
	}

	public void resetView() {
		isTouchUp = false;
		initCrossPoints();
		mLinePainter.clear();
		invalidate();
		if (mFlingListener != null) {
			mFlingListener.onFlingStart();
		}
	}
	
	private void notifyEQChanged() {
		
		if (mFlingListener != null) {
			
			float []progress = new float[10];
			for (int i = 0; i < 10; i++) {
				// Float division maps y to a band value: with v_h 960, a point at y 240 gives 1 -
				// 0.25 = 0.75 and an untouched point at 480 gives 0.5.
				progress[i] = 1 - mCrossPoints[i].Cross_y / (float)v_h;
			}
			mFlingListener.onFlingComplete(progress);
		}
	}
	

	/*
	 * draw()方法绘制各个频率交叉点的小方形及线条
	 * 
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	public void onDraw(Canvas cv) {
		// The view size is not known in the constructor, so the points are laid out on the first
		// draw.
		if (!isInit) {
			v_h = getHeight();
			v_w = getWidth();
			initCrossPoints();
			isInit = true;
		}
		mLinePainter.draw(cv);

		for (int i = 0; i < 10; i++) {
			// While the finger is down, only points already set are shown; after release, every
			// point is shown.
			if (mCrossPoints[i].isCross || isTouchUp) {
				mCirclePainter.draw(cv, mCrossPoints[i].Cross_x, mCrossPoints[i].Cross_y);
			}
		} 		
	}

	/**
	 * 初始化每个频率的交叉点
	 **/
	private void initCrossPoints() {
        // The width is split into 11 equal gaps with 10 columns of width w_paint between them, and
        // each point sits at the centre of its column. With density 2 and v_w 540, w_paint is 4
        // and w_unit is (540 - 40) / 11 ≈ 45.45, so point 0 lands at x 47 and point 9 at x 492.
        float w_paint = 2.0f * density;
		float w_unit = ((float)v_w - 10.0f * w_paint) / 11.0f; 
		
		for (int i = 0; i < 10; i++) {
			mCrossPoints[i].isCross = false;
			// Integer division, so an odd height rounds down.
			mCrossPoints[i].Cross_y = v_h / 2;
			mCrossPoints[i].Cross_x = (int)( (i + 1) * w_unit + i * w_paint + w_paint / 2.0f);
		}
	}

	/**
	 * 此方法设置点的状态，是否被选中 或 选中以后y坐标的位置
	 * 
	 * @param x
	 * @param y
	 */
	private void setCrossPoint(float x, float y) {
		for (int i = 0; i < 10; i++) {
			// A point that is already set is skipped, so dragging back over it does not change it
			// until the next touch down resets it.
			if (!mCrossPoints[i].isCross) {
				if (Math.abs((float)mCrossPoints[i].Cross_x - x) <= mThreshold) {
					// A y at or below 0 becomes mBitmapRadis and a y at or above v_h becomes v_h -
					// mBitmapRadis. With a radius of 20 and v_h 960, a y of 1000 is stored as 940;
					// any other y is kept as it is.
					if (y <= 0) {
						y = mBitmapRadis;
					}
					if (y >= (float)v_h) {
						y = (float)v_h - mBitmapRadis;
					}
					mCrossPoints[i].Cross_y = (int)(y);
					mCrossPoints[i].isCross = true;
					invalidate();
					// At most one point changes per call: the first one in array order that is in
					// range.
					break;
				}
			}
		}
	}

	/**
	 * 设置绘制线
	 */
	private void setPath() {
		for (int i = 0; i < 10; i++) {
			// Point 0 resets and starts the path. Points 1 to 8 are added only when they differ
			// from the last kept point by at least TOUCH_TOLERANCE in x or y, and point 9 is
			// always joined.
			if (i == 0) {
				mLinePainter.touchDown(mCrossPoints[i].Cross_x, mCrossPoints[i].Cross_y);
			} else if (i == 9) {
				mLinePainter.touchUp(mCrossPoints[i].Cross_x, mCrossPoints[i].Cross_y);
			} else {
				mLinePainter.touchMove(mCrossPoints[i].Cross_x, mCrossPoints[i].Cross_y);
			}
		}
	}

	public void setonFlingListener(onFlingCompleteListener listener) {
		mFlingListener = listener;
	}

	class CrossPoint {
		public boolean isCross = false;
		public int Cross_x = 0;
		public int Cross_y = 0;
	}

	/**
	 * 绘制工具的接口
	 */
	public interface ToolInterface {
		public void touchDown(float x, float y);

		public void touchMove(float x, float y);

		public void touchUp(float x, float y);

		public void draw(Canvas canvas);
		
		public boolean hasDraw();
	}

	/**
	 * 线条绘制
	 */
	public class Pen implements ToolInterface {
		private static final float TOUCH_TOLERANCE = 4;
		private float mCurrentX = 0;
		private float mCurrentY = 0;
		private Path mPath = null;
		protected android.graphics.Paint mPenPaint = null;

		protected int penSize;
		protected Paint.Style style;
		private boolean mHasDraw = false;

		protected Pen(int penSize, int penColor, Paint.Style style) {
			initPaint(penSize, penColor, style);
			mPath = new Path();
		}

		/**
		 * Builds a paint with zero width and zero colour; PaintView.init calls initPaint
		 * afterwards to replace it with the real pen.
		 */
		public Pen() {
			this(0, 0);
		}

		protected Pen(int penSize, int penColor) {
			this(penSize, penColor, Paint.Style.STROKE);
		}

		public void setPenSize(int width) {
			mPenPaint.setStrokeWidth(width);
		}

		public void setPenColor(int color) {
			mPenPaint.setColor(color);
		}

		public void clear() {
			mPath.reset();
		}

		@Override
		public void touchDown(float x, float y) {
			// The path is cleared here, so each touchDown starts a new line.
			mPath.reset();
			mPath.moveTo(x, y);
			savePoint(x, y);
		}

		@Override
		public void touchMove(float x, float y) {
			if (isMoved(x, y)) {
				mPath.lineTo(x, y);
				savePoint(x, y);
				mHasDraw = true;
			}
		}

		@Override
		public void touchUp(float x, float y) {
			mPath.lineTo(x, y);
		}

		@Override
		public boolean hasDraw() {
			return mHasDraw;
		}
		
		private void savePoint(float x, float y) {
			mCurrentX = x;
			mCurrentY = y;
		}

		private boolean isMoved(float x, float y) {
			float dx = Math.abs(x - mCurrentX);
			float dy = Math.abs(y - mCurrentY);
			// True when either axis moves by at least TOUCH_TOLERANCE, so a move of 3 px in x and
			// 5 px in y counts.
			return dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE;
		}

		/**
		 * 拐弯处的优化
		 * 
		 * @param x
		 * @param y
		 */
		private void drawBeziercurve(float x, float y) {
			mPath.quadTo(mCurrentX, mCurrentY, (mCurrentX + x) / 2, (mCurrentY + y) / 2);
		}

		/**
		 * 根据传入的值对画笔进行设置初始化
		 * 
		 * @param penSize
		 * @param penColor
		 * @param style
		 */
		protected void initPaint(int penSize, int penColor, Paint.Style style) {
			mPenPaint = new Paint();
			mPenPaint.setStrokeWidth(penSize);
			mPenPaint.setColor(penColor);

			this.penSize = penSize;
			this.style = style;

			mPenPaint.setDither(true);
			mPenPaint.setAntiAlias(true);
			mPenPaint.setStyle(style);
			mPenPaint.setStrokeJoin(Paint.Join.ROUND);
			mPenPaint.setStrokeCap(Paint.Cap.ROUND);
		}

		public void draw(Canvas canvas) {
			canvas.drawPath(mPath, mPenPaint);
		}

	}

	/**
	 * 画圆类
	 */
	public class CirclePen {
		private static final float TOUCH_TOLERANCE = 4;
		private float mCurrentX = 0;
		private float mCurrentY = 0;
		private Path mPath = null;
		protected android.graphics.Paint mPenPaint = null;

		protected CirclePen(int penSize, int penColor, Paint.Style style) {
			initPaint(penSize, penColor, style);
			mPath = new Path();
		}

		public CirclePen() {
			this(0, 0);
		}

		protected CirclePen(int penSize, int penColor) {
			this(penSize, penColor, Paint.Style.STROKE);
		}

		public void setPenSize(int width) {
			mPenPaint.setStrokeWidth(width);
		}

		public void setPenColor(int color) {
			mPenPaint.setColor(color);
		}

		protected void initPaint(int penSize, int penColor, Paint.Style style) {
			mPenPaint = new Paint();
			mPenPaint.setStrokeWidth(penSize);
			mPenPaint.setColor(penColor);

			mPenPaint.setDither(true);
			mPenPaint.setAntiAlias(true);
			mPenPaint.setStyle(style);
			mPenPaint.setStrokeJoin(Paint.Join.ROUND);
			mPenPaint.setStrokeCap(Paint.Cap.ROUND);
		}

		public void draw(Canvas canvas, int x, int y) {
			// The slider bitmap's top-left corner is shifted by mBitmapRadis on both axes around
			// (x, y).
			canvas.drawBitmap(mBitmap, x - mBitmapRadis, y - mBitmapRadis, null);
		}

	}
}
