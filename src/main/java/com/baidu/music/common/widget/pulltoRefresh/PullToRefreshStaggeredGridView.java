/*
 * Puts a StaggeredGridView inside the pull-to-refresh base so it can be pulled vertically. It
 * returns the inner view from createRefreshableView and answers the base's readiness checks. The
 * start check is constantly false, so only a pull at the bottom end can become ready.
 */
package com.baidu.music.common.widget.pulltoRefresh;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;

import com.baidu.music.common.widget.waterfall.StaggeredGridView;
import com.ixderex.mp3.oemc.android.R;

public class PullToRefreshStaggeredGridView extends PullToRefreshBase<StaggeredGridView> {

	
    public PullToRefreshStaggeredGridView(Context context, AttributeSet attrs) {        
    	super(context, attrs);                
    }    

    @Override
	public Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}
   
    @Override
    protected StaggeredGridView createRefreshableView(Context context, AttributeSet attrs) {
    	StaggeredGridView listView = new StaggeredGridView(context, attrs);
        // Gives the created view a fixed resource id, so it can be looked up by id in the layout.
        listView.setId(R.id.staggeredGridView);
        return listView;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void addRefreshableView(Context context, StaggeredGridView refreshableView) {
        super.addRefreshableView(context, refreshableView);
    }

    @Override
    protected boolean isReadyForPullStart() {
        // A pull from the top is never reported as ready.
        return false;
    }
    
	/**
	 * Ready when the whole adapter is laid out and the last child's bottom fits in the view.
	 */
	@Override
	protected boolean isReadyForPullEnd() {
		// With no adapter or no laid-out children there is no last child whose bottom could be
		// read below.
		if (mRefreshableView.getAdapter() == null || mRefreshableView.getChildCount() == 0){
			return false;
		}
		Log.i("hugo", ">>" + mRefreshableView.getChildAt(mRefreshableView.getChildCount() -1).getBottom());
		// Example: first position 10 with 5 children and an adapter count of 15 gives 15 == 15; a
		// last bottom of 800 against a measured height of 800 then makes it ready.
		return mRefreshableView.getFirstPosition() + mRefreshableView.getChildCount() ==  mRefreshableView.getAdapter().getCount() 
				&& mRefreshableView.getChildAt(mRefreshableView.getChildCount() - 1).getBottom() <=  mRefreshableView.getMeasuredHeight();
	}

    @Override
    protected void updateUIForMode() {
        super.updateUIForMode();
    }

}
