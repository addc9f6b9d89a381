/*
 * Lets gallery items stay clickable while the gallery can still be swiped. Touches reach the
 * children until they drift past THRESHOLD from the down point, and each fling moves one item as a
 * directional key press.
 */
package com.baidu.music.ui.songRecognition.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

import com.baidu.music.common.utils.LogUtil;

/**
 * The class <code>GallerySupportClick.java<code>.
 *
 * either click or gesture able to fire item event .
 */
public class GallerySupportClick extends Gallery {
	
	/**
	 * Distance in pixels on either axis: a 25 px horizontal move is taken over by the gallery,
	 * while a 15 px one is not.
	 */
	private final int THRESHOLD = 20;
	
	private MotionEvent mDownEvent;

	public GallerySupportClick(Context context) {
		super(context);
	}

	public GallerySupportClick(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GallerySupportClick(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		LogUtil.d("GallerySupportClick", "onInterceptTouchEvent, ev="+ev.getAction());
		boolean retFlag = super.onInterceptTouchEvent(ev);
		if(ev.getAction() == MotionEvent.ACTION_DOWN) {
			// The copy is kept for measuring later moves, and the down event is also fed to the
			// gallery so it can scroll once it intercepts.
			mDownEvent = MotionEvent.obtain(ev);
			super.onTouchEvent(ev);
		} else if(ev.getAction() == MotionEvent.ACTION_MOVE) {
			if(Math.abs(ev.getX()-mDownEvent.getX()) > THRESHOLD 
					|| Math.abs(ev.getY()-mDownEvent.getY()) > THRESHOLD) {
				retFlag = true;
			}
		}
		return retFlag;
	}
	
	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
		LogUtil.d("GallerySupportClick", "x="+e1.getX()+"|"+e2.getX());
        return e2.getX() > e1.getX();
    }

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        int kEvent;
        if (isScrollingLeft(e1, e2)) {
            kEvent = KeyEvent.KEYCODE_DPAD_LEFT;
        } else {
            kEvent = KeyEvent.KEYCODE_DPAD_RIGHT;
        }
        // After the one-item step, returning false leaves the fling unconsumed.
        onKeyDown(kEvent, null);
        return false;
    }
}
