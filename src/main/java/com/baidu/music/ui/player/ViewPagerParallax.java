/*
 * A ViewPager that reports page scrolls and one-argument setCurrentItem calls to an optional
 * OnBackScrollListener. Registered TouchDispatchable handlers get touch events before the pager
 * does. Turning paging off stops both swipe handling and interception, and a lock makes
 * onTouchEvent swallow events without paging. The parallax flag is only stored and returned here.
 */
package com.baidu.music.ui.player;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.baidu.music.common.utils.LogUtil;

import java.util.ArrayList;

public class ViewPagerParallax extends ViewPager {
    private static final String TAG = "ViewPagerParallax";
    
    public interface OnBackScrollListener {
    	void onPageScrolled(int currentPosition, float offset);
    	void setCurrentItem (int position);
    }
    
    public interface TouchDispatchable {
        boolean dispatch(MotionEvent event);
    }

	private boolean pagingEnabled = true;
	private boolean parallaxEnabled = true;

    /**
     * Receives each scroll step and programmatic page change; when it is null, no one is told.
     */
    OnBackScrollListener mListener = null;
    
	private boolean mLocked;


    private ArrayList<TouchDispatchable> mTouchDispatchables
            = new ArrayList<TouchDispatchable>();

	public ViewPagerParallax(Context context) {
		super(context);
	}
	
	public ViewPagerParallax(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setScrollListener(OnBackScrollListener listener) {
		mListener = listener;
	}
	
	protected void onPageScrolled (int position, float offset, int offsetPixels) {
		super.onPageScrolled(position, offset, offsetPixels);
		if (mListener != null) {
			mListener.onPageScrolled(position, offset);
		}
	}
	
	protected void onLayout (boolean changed, int l, int t, int r, int b) {
		super.onLayout (changed, l, t, r, b);
	}
	
	/**
	 * Only this one-argument overload notifies the listener; the two-argument ViewPager overload
	 * is not overridden.
	 */
	public void setCurrentItem (int item) {
		super.setCurrentItem (item);
		if (mListener != null) {
			mListener.setCurrentItem(item);
		}
	}

    public void addTouchDispatchable(TouchDispatchable dispatchable) {
        mTouchDispatchables.add(dispatchable);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        LogUtil.a(TAG, "dispatchTouchEvent", event);
        // Handlers are asked in the order they were added; the first to return true consumes the
        // event, and the pager's own dispatch never sees it.
        for (TouchDispatchable dispatchable : mTouchDispatchables) {
            if (dispatchable.dispatch(event)) {
                return true;
            }
        }

        return super.dispatchTouchEvent(event);
    }


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		LogUtil.a(TAG, "onTouchEvent", event);
		// A locked pager consumes the event but does not page; this check is not made in
		// onInterceptTouchEvent.
		if (mLocked) {
			return true;
		}

	    // Swiping only switches pages while paging is enabled
	    return pagingEnabled ? super.onTouchEvent(event) : false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		LogUtil.a(TAG, "onInterceptTouchEvent", event);
	    // Returning false while paging is disabled leaves the gesture to child views.
	    return pagingEnabled ? super.onInterceptTouchEvent(event) : false;
	}

	public boolean isPagingEnabled() {
		return pagingEnabled;
	}
	
	public void setPagingEnabled(boolean pagingEnabled) {
		this.pagingEnabled = pagingEnabled;
	}

    public boolean isParallaxEnabled() {
        return parallaxEnabled;
    }

    public void setParallaxEnabled(boolean parallaxEnabled) {
        this.parallaxEnabled = parallaxEnabled;
    }

    public void unlock() {
        mLocked = false;
    }

    public void lock() {
        mLocked = true;
    }

    public boolean isLocked() {
        return mLocked;
    }
}
