/*
 * Shows a bitmap scaled to a given width and collapses or expands it by giving it negative top and
 * bottom padding, which shrinks the visible band of the square image. initImage stores the bitmap
 * and posts it to the handler, which scales and applies it about 10 ms later. On the first such
 * run only, it also computes middle and small padding presets and starts at middle. Touch events
 * passed to onTouch shift the paddings as the finger moves and snap them on release to full,
 * middle or small. An optional listener hears on every event whether the visible height is at or
 * under 110 dp.
 */
package com.baidu.music.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.music.common.utils.LogUtil;

public class StretchImageView extends ImageView {
	
	/**
	 * Share of the image height hidden above the top in the small preset; MIDD_HEAD_RATE plays the
	 * same part for middle.
	 */
	private double SMALL_HEAD_RATE = 0.3;
	private double MIDD_HEAD_RATE = 0.17;
	/**
	 * Divisors applied to the finger's movement per move event: a 40 px drag changes head padding
	 * by 4 and foot padding by 20.
	 */
	private double HEADPADDING_VELOCITY = 10;
	private double FOOTPADDING_VELOCITY = 2;
	
	/**
	 * Presets filled in by the first _initImage run; head plus foot equals 180 dp minus mHeight
	 * for middle and 47 dp minus mHeight for small.
	 */
	private int midd_head_padding = 0;
	private int midd_foot_padding = 0;
	private int small_head_padding = 0;
	private int small_foot_padding = 0;
	
	/**
	 * Current paddings; 0 and 0 is the fully shown image.
	 */
	private int curr_head_padding = 0;
	private int curr_foot_padding = 0;
	
	private float mDensity = 1;
	private int mHeight = 0;
	private int mWidth = 0;
	
	private boolean slide_up = false;
	private boolean init = false;

	private final int MSG_INIT_IMG = 0;
	
	private Bitmap mBitmap = null;
	/**
	 * Bound to the looper of the thread that constructs the view, so _initImage runs on that
	 * thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_INIT_IMG:
				_initImage();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	
	public StretchImageView(Context context) {
		super(context);
	}

	public StretchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public StretchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * The work is deferred 10 ms through the handler; two calls within that time apply only the
	 * second bitmap, once, because the first message clears mBitmap.
	 */
	public void initImage(float density, int width, Bitmap bmp) {
		mDensity = density;
		mWidth = width;
		
		mBitmap = bmp;
		
		Message msg = mHandler.obtainMessage(MSG_INIT_IMG);
		mHandler.sendMessageDelayed(msg, 10);
		
	}
	private void _initImage() {
		if(mBitmap != null) {
			
			// Both axes are scaled by width / bitmap width, so a 500 px bitmap shown at 1000 px is
			// doubled and keeps its aspect ratio.
			Bitmap src_bmp = mBitmap;
			 //矩阵对象
            Matrix matrix = new Matrix();
            //缩放原图
            matrix.postScale((float)mWidth / src_bmp.getWidth(),(float)mWidth / src_bmp.getWidth());    //长和宽放大缩小的比例
            //创建新的图片
            Bitmap resizeBmp = Bitmap.createBitmap(src_bmp, 0, 0,src_bmp.getWidth(), src_bmp.getHeight(), matrix, true);
			
            // Presets are computed once; later bitmaps reuse them and keep the current paddings.
            if(!init) {
			// Treats the image as square: its height is taken to equal the target width.
			mHeight = mWidth;
			// With width 1000 and density 2: small head -300 and foot -(1000 - 94 - 300) = -606,
			// leaving 94 px (47 dp) visible; middle head -170 and foot -470, leaving 360 px (180
			// dp).
			small_head_padding = -(int)(mHeight * SMALL_HEAD_RATE);
			small_foot_padding = -(int)(mHeight - 47 * mDensity - mHeight * SMALL_HEAD_RATE);
			midd_head_padding = -(int)(mHeight * MIDD_HEAD_RATE);
			midd_foot_padding = -(int)(mHeight - 180 * mDensity - mHeight * MIDD_HEAD_RATE);
			
			curr_head_padding = midd_head_padding;
			curr_foot_padding = midd_foot_padding;

			Zoom(curr_head_padding, curr_foot_padding);
			
			// WRAP_CONTENT lets the view's height follow the padding changes.
			ViewGroup.LayoutParams mLayoutParams = this.getLayoutParams();
			mLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			this.setLayoutParams(mLayoutParams);
            }
			this.setImageBitmap(resizeBmp);
			
			mBitmap = null;
			
			init = true;
		}
	}
	
	/**
	 * Left and right padding are left as they are.
	 */
	public void Zoom(int head_padding, int foot_padding) {
		this.setPadding(
				this.getPaddingLeft(), 
				head_padding, 
				this.getPaddingRight(), 
				foot_padding);
	}
	
	/**
	 * True only when both paddings equal the small preset exactly, as the snaps in onActionMove
	 * and onActionUp set them; before the first _initImage all four are 0, so it is true then too.
	 */
	public boolean isSmallImage() {
		if(curr_head_padding == small_head_padding && curr_foot_padding == small_foot_padding) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Reapplies the stored paddings without changing them.
	 */
	public void ZoomNow() {
		Zoom(curr_head_padding, curr_foot_padding);
	}
	
	private boolean slide_to_middle = false;
	private int lastY = 0, currY = 0, startY = 0;
	
	public void onTouch(MotionEvent ev) {
		int y = (int)ev.getRawY();
		// Runs before each event is handled, so the listener hears the state left by the previous
		// event.
		checkChangeHead();
		switch(ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			PrintLog(ev);
			currY = lastY = startY = y;
			onActionDown();
			break;
		case MotionEvent.ACTION_MOVE:
			PrintLog(ev);
			lastY = currY;
			currY = y;
			onActionMove();
			break;
		case MotionEvent.ACTION_UP:
			PrintLog(ev);
			onActionUp();
			break;
		}
	}
	
	/**
	 * Records whether the gesture began more collapsed than middle.
	 */
	private void onActionDown() {
		if(curr_foot_padding < midd_foot_padding) {
			slide_to_middle = true;
		} else {
			slide_to_middle = false;
		}
	}
	
	private void onActionMove() {
		// A drag that began collapsed stops at the middle preset instead of opening further.
		if(curr_foot_padding >= midd_foot_padding && slide_to_middle) {
			curr_foot_padding = midd_foot_padding;
			Zoom(curr_head_padding, curr_foot_padding);
			return;
		} else {
			curr_head_padding += (int) ((currY - lastY) / HEADPADDING_VELOCITY);
			curr_foot_padding += (int) ((currY - lastY) / FOOTPADDING_VELOCITY);
			
			// Neither padding may go positive, so 0 and 0 is the most expanded state.
			if(curr_head_padding >= 0) 	curr_head_padding = 0;
			if(curr_foot_padding >= 0) 	curr_foot_padding = 0;
			
			// Reaching the 47 dp visible limit snaps straight to the small preset.
			if(curr_foot_padding + curr_head_padding <= 47 * mDensity - mHeight) {
				curr_head_padding = small_head_padding;
				curr_foot_padding = small_foot_padding;
			}
			
			Zoom(curr_head_padding, curr_foot_padding);
		}
	}
	
	private void onActionUp() {
		// Between middle and fully shown: a net downward drag that did not begin collapsed opens
		// fully, anything else returns to middle.
		if(curr_foot_padding < 0 
				&& curr_foot_padding > midd_foot_padding) {
			if((currY - startY) > 0 && !slide_to_middle) {
				curr_head_padding = 0;
				curr_foot_padding = 0;
			} else {
				curr_head_padding = midd_head_padding;
				curr_foot_padding = midd_foot_padding;
			}
			Zoom(curr_head_padding, curr_foot_padding);
		}

		// More collapsed than middle: a net downward drag goes to middle, otherwise to small; the
		// first branch never leads here because it ends at 0 or exactly at middle.
		if(curr_foot_padding < 0 && curr_foot_padding < midd_foot_padding) {
			if((currY - startY) > 0) {	//向下划
				curr_head_padding = midd_head_padding;
				curr_foot_padding = midd_foot_padding;
			} else {	//向上划
				curr_head_padding = small_head_padding;
				curr_foot_padding = small_foot_padding;
			}
			checkChangeHead();
			Zoom(curr_head_padding, curr_foot_padding);
		}
	}
	
	public interface OnSmallImgListener {
		public void toSmallImage();
		public void toBigImage();
	}
	
	public OnSmallImgListener mSmallListener = null;
	
	public void setOnSmallImgListener(OnSmallImgListener Listener) {
		mSmallListener = Listener;
	}
	
	/**
	 * Threshold is 110 dp of visible height: with width 1000 and density 2, a padding sum at or
	 * below -780 reports small.
	 */
	private void checkChangeHead() {
		if(mSmallListener != null) {
			if(curr_foot_padding + curr_head_padding <= 110 * mDensity - mHeight) {
				mSmallListener.toSmallImage();
			} else {
				mSmallListener.toBigImage();
			}
		}
	}
	
	private void PrintLog(MotionEvent ev) {
		
		boolean Flag = false;
		
		if(Flag) {
			String action = "";
			if(ev != null) {
				switch(ev.getAction()) {
					case MotionEvent.ACTION_DOWN:
						action = "action_down";
						break;
					case MotionEvent.ACTION_UP:
						action = "action_up";
						break;
					case MotionEvent.ACTION_MOVE:
						action = "action_move";
						break;
				}
			}
			String stomidd = "false";
			if(slide_to_middle) {
				stomidd = "true";
			}
			
			LogUtil.e("jdoe", 
					String.format(" action:%s, curry:%d, startY:%d, " +
							"cur_head:%d, cur_foot:%d, " +
							"mid_head:%d, mid_foot:%d, " +
							"sma_head:%d, sma_foot:%d," +
							"slide_to_midd:%s", 
							action, currY, startY,
							curr_head_padding, curr_foot_padding, 
							midd_head_padding, midd_foot_padding, 
							small_head_padding, small_foot_padding, stomidd));
		}
	}
}
