/*
 * Hosts a list whose blank header row drives the vertical scroll of an external top layout, so
 * that layout collapses and expands as the list moves. The header's distance above the list top is
 * clamped to 0..mMaxHeight and applied with scrollTo. A touch listener records in fromUser whether
 * scroll events come from a finger, and onScroll picks its branch from that. mIsInited is set at
 * the end of onViewCreated and cleared in onDestroyView, and the listeners and load callbacks do
 * nothing while it is false. onDestroyView saves the first position and pixel offset, and
 * onLoadFinished restores them.
 */
package com.baidu.music.ui.online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.widget.BDListView;
import com.baidu.music.common.widget.OnlineTopLayout;
import com.baidu.music.common.widget.cell.CellListLoading;
import com.baidu.music.ui.BaseFragment;
import com.baidu.music.ui.home.view.OnlineFrameView;
import com.ixderex.mp3.oemc.android.R;

public class BaseOnlineListFragment extends BaseFragment implements OnlineFrameView.OnlineFrame {
	public CellListLoading mLoadView;
	
	protected BDListView mListView;
	
	OnlineTopLayout mTopLayout;
	
	int mMaxHeight = 0;
	int fristposition;
	int offset;
	View mBlankHeader;
	
	private boolean mIsInited = false;
	
	boolean fromUser = false;
	
	ViewGroup mViewGroup;
	
	private static final String TAG = "BaseOnlineListFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    final View view = inflater.inflate(R.layout.list, null);
	    
		// Computed once per instance. offset starts at -mMaxHeight, so a restore before any save
		// puts position 0 mMaxHeight pixels above the list top (for example 120px gives offset
		// -120).
		if (mMaxHeight == 0) {
			mMaxHeight = getResources().getDimensionPixelSize(R.dimen.online_search_height);
			offset = 0 - mMaxHeight;
		}
        mViewGroup = container;
		setFragmentCached();
		return view;
	}

	public void startLoading() {
	    // Does nothing before onViewCreated or after onDestroyView, since both views are null
	    // then.
	    if (null != mLoadView && null != mListView) {
	        mLoadView.setVisibility(View.VISIBLE);
	        mListView.setVisibility(View.GONE);
	        mLoadView.showLoading();
	    }
	}

	/**
	 * Unlike startLoading this has no null checks, so both views must exist when it is called.
	 */
	public void endLoading() {
	    mLoadView.setVisibility(View.GONE);
	    mListView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void setPagerTopLayout(OnlineTopLayout topLayout) {
		mTopLayout = topLayout;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);

	    mLoadView = (CellListLoading) view.findViewById(R.id.loading);
	    mLoadView.showLoading();

	    mListView = (BDListView) view.findViewById(R.id.listview);
	    mListView.setFragment(getClass().getSimpleName());
	    
        // Inflated without a parent; its getTop() is the source of every top-layout offset
        // computed below.
        mBlankHeader = getActivity().getLayoutInflater().inflate(R.layout.head_online_blank, null);

		mListView.setOnTouchListener(new View.OnTouchListener(){
			/**
			 * 需要区分当前Event 是由用户发出的，还是 自动刷新模块发出的
			 */
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// DOWN and MOVE mark the events that follow as user-driven, while UP, CANCEL and
				// any other action clear the flag. Returning false lets the list handle the touch
				// as usual.
				if (mIsInited) {
					int action = event.getAction();
					switch(action){
					case MotionEvent.ACTION_DOWN:
						fromUser = true;
						break;
					case MotionEvent.ACTION_MOVE:
						fromUser = true;
						break;
					default:
						fromUser = false;
						break;
					}
				}
				return false;
			}
		});
	    
	    mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
	    	int mScrollState;
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (mIsInited) {
					// Kept so onScroll can tell a fling from other states.
					mScrollState  = scrollState;
					int firstVisibleItem = view.getFirstVisiblePosition();
					int top = 0 - mBlankHeader.getTop();
					// Outside a fling, the top layout is reset to 0 only when the list rests on
					// item 0 with the header fully shown. For example, a header top of 15 gives
					// -15, which is clamped to 0.
					if (scrollState != OnScrollListener.SCROLL_STATE_FLING) {
						top = Math.min(mMaxHeight, top);
						top = Math.max(0, top);
						if (firstVisibleItem == 0 && top == 0) {
							mTopLayout.stopAutoScroll();
							mTopLayout.scrollTo(0, top);
							mTopLayout.invalidate();
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
				if (mIsInited) {
					fristposition = firstVisibleItem;
					int top = 0 - mBlankHeader.getTop(); // 从0-mMaxHeight
					// Scrolls not driven by a finger move the top layout only during a fling while
					// item 0 is visible.
					if (!fromUser) {
						if (mScrollState == OnScrollListener.SCROLL_STATE_FLING) {
							// Fling 状态下，控制收缩的上边界，这里考虑，不应该超过mMaxHeight
							top = Math.min(mMaxHeight, top);// 会有移动到mMaxHeight的情况
							top = Math.max(0, top);
							if (firstVisibleItem == 0) {
								mTopLayout.stopAutoScroll();
								mTopLayout.scrollTo(0, top);
							}
						}
					} else {
						// 用户动作下，控制收缩状态小于0的为非法状态, 出现在mMaxHeight的不是合法状态
						if (firstVisibleItem == 0) {
							top = Math.min(mMaxHeight, top);// 会有移动到mMaxHeight的情况
						} else {
							top = mMaxHeight;
						}
						top = Math.max(0, top);
						if (mTopLayout.getScrollY() < mMaxHeight || top > 0) {
							mTopLayout.stopAutoScroll();
							mTopLayout.scrollTo(0, top);
						}
						mTopLayout.invalidate();
					}
				}
			}
		});
	    
	    // mIsInited is set last, so events fired during setup are ignored.
	    mListView.addHeaderView(mBlankHeader);

		mIsInited = true;
	}
	
	/**
	 * 做数据加载前的准备工作
	 * 1.做显式动画Loading 动画
	 * 2.恢复上一次的Online HeaderView 显式高度
	 */
	@Override
	public void onStartLoadData() {
		if (mIsInited) {
			super.onStartLoadData();
			
			startLoading();
			
	        // At position 0, child 0 is the blank header. If less than mMaxHeight of it is hidden,
	        // the list is moved so its top sits at -mMaxHeight.
	        if (fristposition == 0 && mListView != null && mListView.getChildCount() > 0) {
	            if (mListView.getChildAt(0).getTop() > 0 - mMaxHeight) {
	                mListView.setSelectionFromTop(0, 0 - mMaxHeight);
	            }
	        }
		}
	}
	
	/**
	 * 数据退出记录相关
	 * 1.根据显式的高度，记录当前列表的滑动位置，及滑动位置的偏移值
	 * 2.重置相关变量，防止内存泄露
	 */
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    
	    LogUtil.d(TAG, "onDestroyView, if=" + mListView.getAdapter() + "|" + mListView.getChildCount());
        // Saves only when an adapter and rows exist; otherwise the earlier values are kept. At
        // position 0 the offset is clamped, so for example -40 with mMaxHeight 120 becomes -120.
        if (mListView.getAdapter() != null && mListView.getChildCount() > 0) {
            fristposition = mListView.getFirstVisiblePosition();
            offset = mListView.getChildAt(0).getTop();
            if (offset > 0 - mMaxHeight && fristposition == 0) {
                offset = 0 - mMaxHeight;
            }
        }
        LogUtil.d(TAG, "onDestroyView, fristposition, offset=" + fristposition + "|" + offset);
        // Clearing the flag makes the listeners and onLoadFinished ignore calls until the view is
        // created again.
        mIsInited = false;
        mListView = null;
        mTopLayout = null;
        mLoadView = null;
    }

    public void onLoadFinished() {
		if (mIsInited) {
    		LogUtil.d(TAG, "onLoadFinished, fristposition, offset=" + fristposition + "|" + offset);
    		// 对于已经缓存过的Fragment, 在下一次重新显式到前台，恢复上一次的显式位置
            if (mListView != null) {
                // Restores the position saved by onDestroyView, or the initial -mMaxHeight offset
                // at position 0.
                mListView.setSelectionFromTop(fristposition, offset);
            }
            endLoading();
    	}
	}
	
	/**
	 * Reports 500 rows, each an unbound cell_list view; getItem returns null and every id is 0.
	 */
	class TestAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return 500;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			if (v == null) {
		        v = getActivity().getLayoutInflater().inflate(R.layout.cell_list, null);
			}
			return v;
		}
		
	}
}
