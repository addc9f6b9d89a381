/*
 * Shows online playlists as a paged grid that can be filtered by category, with a top layout and
 * an operation bar that slide with the grid's scroll offset. A load starts from onStartLoadData,
 * from a category chosen in the dialog, from a pull-up on the footer or from a retry. Each calls
 * one of the two requestOnlineData overloads, which derives the next page from the adapter size
 * and starts a server job. The job's callbacks append the page through refreshStaggeredGridView,
 * or show a blank screen with a retry button. onDestroyView copies the adapter rows, item tops and
 * bottoms, restore offsets and footer state into fields, and onViewCreated replays them so a
 * rebuilt view needs no reload.
 */
package com.baidu.music.ui.online;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.OnlineTopLayout;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.common.widget.PlaylistOperationbar;
import com.baidu.music.common.widget.cell.CellPlaylist;
import com.baidu.music.common.widget.cell.CellPullRefreshFooter;
import com.baidu.music.common.widget.pulltoRefresh.PullToRefreshStaggeredGridView;
import com.baidu.music.common.widget.waterfall.StaggeredGridView;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.log.OnlineLoggerHelper;
import com.baidu.music.logic.model.Playlist;
import com.baidu.music.logic.model.PlaylistList;
import com.baidu.music.logic.online.OnlineDataHelper;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.BaseFragment;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.home.view.OnlineFrameView;
import com.baidu.music.ui.online.dialog.PlaylistCategorySelectDialog;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PlayListFragment extends BaseFragment implements 
StaggeredGridView.OnItemClickListener, 
OnlineDataHelper.PlaylistCategoryListener, OnlineDataHelper.PlaylistListener, OnlineFrameView.OnlineFrame {

	private final static String TAG = "PlayListFragment";
	OnlineTopLayout mTopLayout;
	StaggeredGridView mStaggeredGridView;
	PullToRefreshStaggeredGridView mPullToRefreshStaggeredGridView;
	PlayListAdapter mAdapter;
	private final static int MAX_COUNT = 100;
	/**
	 * Page size for every server request; the page number asked for is derived from how many rows
	 * the adapter already holds divided by this.
	 */
	private final static int ONE_PAGE_COUNT = 30;
	int screenWidth = 0;
	LinearLayout mHeader;
	/**
	 * Header spacer height in pixels, set in onViewCreated to density × 122 plus 2, so 246 at
	 * density 2.0.
	 */
	int blankHeight = 0;
	int categoryHeight = 0;
	int currentHeadHeight = 0;
	/**
	 * How far the top layout and opBar can scroll up, read from a dimension resource; a grid
	 * offset at or above -mMaxHeight means the header band is still partly on screen.
	 */
	int mMaxHeight = 0;
	PlaylistOperationbar opBar;
	Button mSelectBtn;
	TextView mCategoryTitle;
	Job mGetDataTask;
	private OnlineLoggerHelper mOnlineLoggerHelper;
	/**
	 * Category names for the selection dialog; it starts with the resource defaults and is
	 * replaced by the server list only when that list is non-empty.
	 */
	List<String> mCategory;
	Job mGetPlayListCateTask;
	/**
	 * True from ACTION_DOWN until any touch action other than ACTION_MOVE arrives.
	 */
	boolean fromUser = false;
	/**
	 * "全部" selects the unfiltered request path in loadMoreonRefresh and doRetry.
	 */
	String mCurrentCategory = "全部";
	View emptyView;
	float density;
	/**
	 * Static, and replaced on each onCreateView; the handler holds the fragment only weakly.
	 */
	static PlaylistHandler mHandler;
	int mTextHeight;
	CellPullRefreshFooter mFooter;
	/**
	 * Footer refresh state saved in onDestroyView and given back to the grid when the cached rows
	 * are restored.
	 */
	int mStaggeredFootState;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		View view = inflater.inflate(R.layout.layout_playlist, null);
		screenWidth = this.getResources().getDisplayMetrics().widthPixels;
		mMaxHeight=getResources().getDimensionPixelSize(R.dimen.online_search_height);
		// Defaults are filled in first so the dialog has categories even if the server call fails
		// or has not yet returned.
		mCategory = new ArrayList<String>();
		String[] def = getResources().getStringArray(R.array.default_playlist_category);
		for (String s : def) {
			mCategory.add(s);
		}
		
		// A running category job is cancelled so that only the newest callback can replace
		// mCategory.
		if (mGetPlayListCateTask != null)
			mGetPlayListCateTask.cancel();
		
		mGetPlayListCateTask = OnlineDataHelper.getPlaylistCategroyFromServer(new OnlineDataHelper.PlaylistCategroyListener() {

			@Override
			public void onGetPlaylistList(List<String> playlist) {
				// A null or empty server list keeps the current categories.
				if (playlist != null && playlist.size() > 0)
					mCategory = playlist;
			}

			@Override
			public void onError(int code) {
			}
			
		});
		mHandler = new PlaylistHandler(this);
		setFragmentCached();
		return view;
	}
	
	@Override
	public void setPagerTopLayout(OnlineTopLayout top){
		mTopLayout= top;
	}
	
	@Override
	public void onViewCreated(View view, Bundle arg2) {
		super.onViewCreated(view, arg2);
		
		// The header is inflated on its own and added to the grid below with blankHeight as its
		// reserved height.
		mHeader = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.head_playlist, null);
		opBar = (PlaylistOperationbar) view.findViewById(R.id.opbar);
		mSelectBtn = (Button) view.findViewById(R.id.btn);
		mCategoryTitle = (TextView) view.findViewById(R.id.title);
		mCategoryTitle.setText(mCurrentCategory);
		
		density = this.getResources().getDisplayMetrics().density;
		blankHeight = (int) ( density * 61 * 2 ) + 2;
		categoryHeight = (int) ( density * 20 * 2) + 2;
		
		emptyView = new View(getActivity());
		mStaggeredGridView = (StaggeredGridView) view.findViewById(R.id.waterfall);
		mStaggeredGridView.setOnScrollListener(new StaggeredGridView.OnScrollListener() {

			@Override
			public void onScroll(int oldOffset, int offset, int firstVisiblePositon) {
			
				// Saved on every scroll; lastPosition becomes the first position set on the grid
				// when the view is restored.
				lastOffset = mStaggeredGridView.getOffset();
				lastPosition = firstVisiblePositon;
				// While the first item is visible, the top layout and opBar move with the content
				// by t = -offset, clamped to 0..mMaxHeight. With mMaxHeight 150, offset -60 gives
				// 60, offset -400 gives 150 and offset 20 gives 0.
				if(firstVisiblePositon==0){
					int t=0-mStaggeredGridView.getOffset();
					t=Math.min(mMaxHeight, t);
					t=Math.max(0, t);
					mTopLayout.stopAutoScroll();
					mTopLayout.scrollTo(0, t);
					opBar.stopScroll();
					opBar.scrollTo(0,t);
					opBar.postInvalidate();
					mTopLayout.invalidate();
				}else{
					// Deeper in the list, a move under 4 dp, or any move when touch mode is not 1,
					// returns before the bar and the line-or-shadow choice change.
					int offsetScroll = Math.abs(lastOffset - oldOffset);
					if (offsetScroll < density * 4) {
						return;
					} else if (mStaggeredGridView.getTocuMode() != 1) {
						return;
					}

					// A falling offset (content moving up) hides opBar, and a rising one shows it
					// again.
					if (lastOffset < oldOffset ) {
						opBar.hide();
					} else if (lastOffset > oldOffset) {
						if (offsetScroll < density * 2) {
							return;
						}
						opBar.show();
					}
				}
				// A line is drawn while the header band is still in view, and a shadow once the
				// grid has scrolled past it.
				if (lastOffset >= 0-mMaxHeight) {
					opBar.showLine();
				} else {
					opBar.showShadow();
				}
			}
		});
		// Returns false so the grid still gets every touch event.
		mStaggeredGridView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch(action) {
				case MotionEvent.ACTION_DOWN:
					fromUser = true;
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				default:
					fromUser = false;
					break;
				}
				return false;
			}
		});
		mStaggeredGridView.addHeader(mHeader,blankHeight);
		mFooter = (CellPullRefreshFooter) getActivity().getLayoutInflater().inflate(R.layout.cell_pull_up_refresh, null);
		mStaggeredGridView.setFooter(mFooter);
		// The footer gets room for the mini bar plus a margin of 110.67 dp, which is 221 px at
		// density 2.0.
		int MiniBarMarginBottom=(int) (110.66667000000001 * density);
		int MinibarHeight= getResources().getDimensionPixelSize(R.dimen.ui_mini_bar_height);
		mStaggeredGridView.addFooter(mFooter,MinibarHeight+MiniBarMarginBottom);
		// Pulling up on the footer loads the next page.
		mStaggeredGridView.setOnRefreshCompleteListener(new StaggeredGridView.OnRefreshCompleteListener() {
			
			@Override
			public void onRefresh() {
				loadMoreonRefresh();
			}
		});
		// 恢复adapter数据
		currentHeadHeight = blankHeight;
		// Cached rows from an earlier onDestroyView are restored on the grid's queue after 10 ms.
		if (cacheData != null && cacheData.size() > 0) {
			mStaggeredGridView.postDelayed(new Runnable() {
				
				@Override
				public void run() {
                    try{
	                    mAdapter = new PlayListAdapter();
	                    mAdapter.data.addAll(cacheData);
	                    // Saved offsets, first position, item tops and bottoms and the scroll
	                    // offset are all set before setAdapter, so the grid lays out at the saved
	                    // place.
	                    mStaggeredGridView.setRestoreOffset(offsets);
	                    mStaggeredGridView.setFirstPosition(lastPosition);
	                    mStaggeredGridView.setmItemTops(tops);
	                    mStaggeredGridView.setmItemBottoms(bottoms);
	                    mStaggeredGridView.setOffset(lastOffset);
                        mStaggeredGridView.setAdapter(mAdapter, true, false);
                        
                        currentHeadHeight = blankHeight;
                        mStaggeredGridView.setFootRefreshState(mStaggeredFootState);
                        mStaggeredGridView.getAdapter().notifyDataSetChanged();
                        
					    int move = lastOffset;

					    // If the saved offset still shows part of the header, the children shift
					    // so it collapses fully. With lastOffset -50 and mMaxHeight 150, move is
					    // -100 and the offset ends at -150.
					    if (move >= 0-mMaxHeight) {
					    	opBar.showLine();
					    	move = (0-mMaxHeight) - lastOffset;
                            mStaggeredGridView.offsetChildren(move, false);
					    } else {
					    	opBar.showShadow();
					    }
					    // Cleared so onStartLoadData no longer sees a pending restore; any error
					    // in this block is only printed.
					    cacheData.clear();
                    }catch(Throwable t){
                        t.printStackTrace();
                    }
				}
			}, 10);
		}
		// opBarScrollY was saved in onDestroyView and is never less than mMaxHeight.
		opBar.scrollTo(0, opBarScrollY);
		mSelectBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		            // A new dialog is built on each click and shows mCategory with the current
		            // choice marked.
		            PlaylistCategorySelectDialog playDialog = new PlaylistCategorySelectDialog(getActivity(), R.layout.ui_dialog_select_playlist_category, 3);
                    playDialog.setData(mCategory, mCurrentCategory);
                    playDialog.setOnItemSelectLitener(new PlaylistCategorySelectDialog.onItemSelectLitener() {
                        
                        @Override
                        public void onItemSelect(int position,String s,View v,Dialog dialog) {
                            try{
                            	
                                if (dialog != null) {
                                	dialog.dismiss();
                                }
                                mCurrentCategory = s;
                                if(mCategoryTitle != null){
                                	mCategoryTitle.setText(mCurrentCategory);
                                }
                                // The first entry loads the unfiltered list whatever its label is;
                                // any other entry filters by the chosen name. Both force a full
                                // reload.
                                if (position == 0) {
                                	requestOnlineData(true);
                                } else {
                                	requestOnlineData(true, mCurrentCategory);
                                }
                                LogController.createInstance().pvListClicked("plc");
                                
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                    playDialog.show();
			}
		});
		
	}

	private void loadMoreonRefresh() {

		// Offline: a toast is shown and refershComplete resets the footer so it can be pulled
		// again.
		if (!NetworkHelpers.isNetworkAvailable(getActivity())) {
			ToastUtils.showLongToast(getActivity(), getActivity().getString(R.string.online_network_connect_error));
			mStaggeredGridView.refershComplete();
			return;
		}
		
		// On mobile data with wifi-only set, a dialog asks first. Continue runs this method again
		// with all its checks, and cancel puts the footer into state 1.
		if (mPreferencesController.getOnlyUseWifi() && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
			OnlyConnectInWifiDialog c = new OnlyConnectInWifiDialog(mContext);
			c.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {
				
				@Override
				public void onContinue() {
					loadMoreonRefresh();
				}
				
				@Override
				public void onCancel() {
					mStaggeredGridView.setFootRefreshState(1);
					return;
				}
			});
			c.show();
			return;
		}
		
		// force is false, so the next page is appended to the current rows.
		if ("全部".equals(mCurrentCategory)) {
		requestOnlineData(false);
		} else {
		requestOnlineData(false, mCurrentCategory);
		}
	}
	private void loadData(){
	}		

	private void requestOnlineData(boolean force) {
        try {
            // A forced load empties the grid, drops the adapter, shows loading and aligns the
            // children with the top layout's scroll.
            if (force) {
                mStaggeredGridView.removeAllViewsInLayout();
                if (mAdapter!=null) {
                	mAdapter.data.clear();
				}
                mAdapter = null;
                mStaggeredGridView.showLoading();
                mStaggeredGridView.offsetChildren(0-mTopLayout.getScrollY(), false);
                opBar.showLine();
                // With no cached first page, the request is not sent while offline or while
                // wifi-only blocks mobile data. A blank screen offers retry or turning wifi-only
                // off instead.
                if (!OnlineDataHelper.hasPlaylistCache("", 1 ,ONE_PAGE_COUNT)) {
                	if (!NetworkHelpers.isNetworkAvailable(TingApplication.getAppContext())) {
                		mStaggeredGridView.getLoadingView().showNoNetwork(R.drawable.ic_blank_networkproblem, getString(R.string.blank_not_network), "", getString(R.string.blank_retry_btn), mRetry);
                		return;
                	} else if (NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())&&mPreferencesController.getOnlyUseWifi()) {
                		mStaggeredGridView.getLoadingView().showNoNetwork(
        						R.drawable.ic_blank_networkproblem, getString(R.string.blank_only_wifi), "",
        						getString(R.string.blank_only_wifi_btn), mCloseOnlyWifi);
        				return;
                	}
                }
            }
            
            // The previous job is cancelled so a late page cannot be appended after this one.
            if (mGetDataTask != null) {
                mGetDataTask.cancel();
            }
            
            // Integer division, so 60 rows ask for page 3; a null adapter, as after a forced load,
            // asks for page 1.
            int page=1;
            if (mAdapter != null) {
                page=mAdapter.getCount()/ONE_PAGE_COUNT+1;
			}
            
            // The load-time logger is started only on this unfiltered path; the category callbacks
            // never finish it.
            mOnlineLoggerHelper  = new OnlineLoggerHelper();
            mOnlineLoggerHelper.startLoadPage("歌单");

            mGetDataTask = OnlineDataHelper.getPlaylistListFromServer(page,ONE_PAGE_COUNT, this);
            
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
	/**
	 * 停止获取异步数据
	 */
	private void stopRequestOnlineData(){
		// Both the page job and the category job are cancelled and forgotten.
		if(mGetDataTask != null){
			mGetDataTask.cancel();
			mGetDataTask = null;
		}
		if(mGetPlayListCateTask != null){
			mGetPlayListCateTask.cancel();
			mGetPlayListCateTask = null;
		}
	}
    
    /**
     * Unlike the unfiltered overload, a forced load here keeps the adapter object and only empties
     * its rows, which still gives page 1.
     */
    private void requestOnlineData(boolean force, String category) {
        try {
            if (force) {
                mStaggeredGridView.removeAllViewsInLayout();
                if (mAdapter != null) {
                    mAdapter.data.clear();
                }
                mStaggeredGridView.showLoading();
                mStaggeredGridView.offsetChildren(0-mTopLayout.getScrollY(), false);
                opBar.showLine();
                if (!OnlineDataHelper.hasPlaylistCache(category,1, ONE_PAGE_COUNT)) {
                    if (!NetworkHelpers.isNetworkAvailable(TingApplication.getAppContext())) {
                        mStaggeredGridView.getLoadingView().showNoNetwork(
                                R.drawable.ic_blank_networkproblem, getString(R.string.blank_not_network), "",
                                getString(R.string.blank_retry_btn), mRetry);
                        return;
                    } else if (NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext()) && mPreferencesController.getOnlyUseWifi()) {
                            mStaggeredGridView.getLoadingView().showNoNetwork(
                                    R.drawable.ic_blank_networkproblem, getString(R.string.blank_only_wifi), "",
                                    getString(R.string.blank_only_wifi_btn), mCloseOnlyWifi);
                            return;
                    }
                }
            }
            
            if (mGetDataTask != null) {
                mGetDataTask.cancel();
            }
            
            int page=1;
            if (mAdapter != null) {
            	// Rounds up: 60 rows give page 3, and so do 45 rows.
            	page = (int) (Math.ceil(mAdapter.getCount()*1.0f/ONE_PAGE_COUNT)+1.0);
			}
            
            mGetDataTask = OnlineDataHelper.getCategoryPlaylistListFromServer(page, ONE_PAGE_COUNT,category, this);
            
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
	
	
	
	@Override
	public void onStartLoadData() {
        super.onStartLoadData();
        LogUtil.d(TAG, "onStartLoadData >>" + mAdapter+","+cacheData.size());
        // The top layout always returns to the top when loading starts.
        mTopLayout.scroll2Top();
        // Read as (adapter has rows) || (cacheData not empty). If data exists, only the scroll
        // sync runs, and it is skipped while a cached restore is still pending.
        if (mAdapter != null && mAdapter.getCount() != 0||cacheData.size() != 0) {
        	// 已存有数据，检测服务有回收，不动画
        	if (cacheData == null || cacheData.size() == 0) {
				// 防止恢复时重复加载
        		syncScroll();
			}
		} else {
		    // First load: an empty adapter is made so the page request below computes page 1. The
		    // header starts fully collapsed by mMaxHeight, with opBar at the same scroll.
		    mAdapter = new PlayListAdapter();
            mStaggeredGridView.showLoading();
            mStaggeredGridView.offsetChildren(0-mMaxHeight, false);
            if(mStaggeredGridView.getOffset()>=0-mMaxHeight){
            	opBar.showLine();
            }else{
            	opBar.showShadow();
            }
            opBar.scrollTo(0, mMaxHeight);
            opBar.postInvalidate();
            if (!OnlineDataHelper.hasPlaylistCache("", 1 ,ONE_PAGE_COUNT)) {
            	if (!NetworkHelpers.isNetworkAvailable(TingApplication.getAppContext())) {
            		mStaggeredGridView.getLoadingView().showNoNetwork(R.drawable.ic_blank_networkproblem, getString(R.string.blank_not_network), "", getString(R.string.blank_retry_btn), mRetry);
            		return;
            	} else if (NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())&&mPreferencesController.getOnlyUseWifi()) {
            		mStaggeredGridView.getLoadingView().showNoNetwork(
    						R.drawable.ic_blank_networkproblem, getString(R.string.blank_only_wifi), "",
    						getString(R.string.blank_only_wifi_btn), mCloseOnlyWifi);
    				return;
            	}
            }
            // Blocked network cases above return before this request.
            requestOnlineData(false);
		}
	}
	// 恢复时将恢复前的内容变化应用上
	private void syncScroll() {
		// opBar is pushed to at least its fully scrolled position.
		int offset=mStaggeredGridView.getOffset();
        if (opBar.getScrollY()<mMaxHeight) {
            opBar.scrollTo(0, mMaxHeight);
            opBar.postInvalidate();
        }
	    // Only acts when the grid is empty or shows its first item. An empty grid is reset to the
	    // loading view with both retry listeners. At the first item, the shift lands the offset on
	    // -mMaxHeight, so offset -30 with mMaxHeight 150 moves by -120.
	    if (mStaggeredGridView.hasEmptyContent() || mStaggeredGridView.getFirstPosition() <= 0) {

	        int move = 0-mMaxHeight;
	        if (mStaggeredGridView.hasEmptyContent()) {
	            mStaggeredGridView.clearAllState(true);
	            mStaggeredGridView.restoreLoading(mRetry, mCloseOnlyWifi);
	            mStaggeredGridView.getAdapter().notifyDataSetChanged();
	            mStaggeredGridView.offsetChildren(move, false);
	        } else if (mStaggeredGridView.getFirstPosition() == 0) {
	            mStaggeredGridView.offsetChildren(0-mMaxHeight - offset, false);
	        }
	        if(mStaggeredGridView.getOffset()>=0-mMaxHeight){
            	opBar.showLine();
            }else{
            	opBar.showShadow();
            }
	    }
	}

	/**
	 * These fields outlive the view: filled in onDestroyView, replayed in onViewCreated, and read
	 * by onStartLoadData.
	 */
	List<Playlist> cacheData = new ArrayList<Playlist>();
	int[] offsets;
	int[] tops,bottoms;
	int lastOffset=0;
	int lastPosition=0;
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LogUtil.d(TAG, "onDestroyView");
		// 保存adapter数据
		if (mAdapter != null) {
            // The grid state is saved only when the adapter exists. The arrays are copied one
            // element at a time into new arrays.
            lastOffset = mStaggeredGridView.getOffset();
			cacheData.clear();
			int[] arrTop = mStaggeredGridView.getmItemTops();
			tops = new int[arrTop.length];
			for (int i = 0; i < arrTop.length; i++) {
				tops[i] = arrTop[i];
			}

			int[] arrBottom = mStaggeredGridView.getmItemBottoms();
			bottoms = new int[arrBottom.length];
			for (int i = 0; i < arrBottom.length; i++) {
				bottoms[i] = arrBottom[i];
			}
			mStaggeredGridView.clearAllState(true);
			mStaggeredFootState = mStaggeredGridView.getFootRefreshState();
			cacheData.addAll(mAdapter.data);
			
			// With no restore offsets, the offsets from an earlier save are kept.
			int[] arr = mStaggeredGridView.getRestoreOffset();
			if (arr != null) {
				offsets = new int[arr.length];
				for (int i = 0; i < arr.length; i++) {
					offsets[i] = arr[i];
				}
			}
		}
        // Saved as at least mMaxHeight, so a restored opBar starts fully scrolled.
        opBarScrollY=Math.max(opBar.getScrollY(), mMaxHeight);
		mAdapter = null;
		mStaggeredGridView = null;
		mTopLayout=null;
        
		// Pending jobs are cancelled after the view references are dropped.
		stopRequestOnlineData();
	}
	int opBarScrollY=0;
	/**
	 * Holds playlists appended page by page; each cell's click goes to onItemClick with the
	 * position taken from its tag.
	 */
	class PlayListAdapter extends BaseAdapter implements View.OnClickListener {

        List<Playlist> data = new ArrayList<Playlist>();

        public PlayListAdapter() {

        }

        public List<Playlist> getData() {
            return data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            // An empty list gives null instead of an index error.
            return data.size() == 0 ? null : data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item id is 0, so clicks depend only on the position.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Returns null when there are no rows or the fragment has no activity.
            if (getCount() == 0) {
                return null;
            }
            if (convertView == null) {

            	if (getActivity()==null) {
            		return null;
    			}
                convertView = getActivity().getLayoutInflater().inflate(R.layout.cell_playlist, null);
            }
            CellPlaylist cell = (CellPlaylist) convertView;
            StaggeredGridView.LayoutParams lp = (StaggeredGridView.LayoutParams) convertView.getLayoutParams();
            if (lp == null) {
                // A fresh layout params object is made when the view has none, and cell.resize
                // then sizes it for this position within the grid.
                lp = new StaggeredGridView.LayoutParams(0);
            }
            cell.setImageFetcher(mImageFetcher);
            cell.setData(position,getItem(position));
            lp = cell.resize(lp, mStaggeredGridView,position);
            convertView.setLayoutParams(lp);
            convertView.setOnClickListener(this);
            // Position and id ride on the view's tag for onClick.
            ClickObj obj = new ClickObj();
            obj.id = getItemId(position);
            obj.position = position;
            convertView.setTag(obj);
            return convertView;
        }

        class ClickObj {
            long id;
            int position;
        }

        @Override
        public void onClick(View v) {
            ClickObj obj = (ClickObj) v.getTag();
            onItemClick(mStaggeredGridView, v, obj.position, obj.id);
        }

    }

	

	/***************************************************
	 * 事件处理
	 */
	@Override
	public void onItemClick(StaggeredGridView parent, View view, int position, long id) {

		// Offline: only a toast is shown and nothing opens.
		if (!NetworkHelpers.isNetworkAvailable(getActivity())) {
			ToastUtils.showLongToast(getActivity(), getActivity().getString(R.string.online_network_connect_error));
			return;
		}
		Playlist item = (Playlist) mAdapter.getItem(position);
		String text = item.mTitle;
		// The playlist id string is parsed to an int for the detail screen.
		Integer listid = Integer.parseInt(item.mId);
		
		// The detail fragment is shown through the hosting UIMain activity, with the id, the title
		// and the label "歌单-<id>".
		Fragment f = PlaylistDetailFragment.newInstance(listid, text, "歌单-" + listid);
		((UIMain) getActivity()).onShow(f, true, null);
	}


	@Override
	public void onGetPlaylistList(int pageNum, PlaylistList list) {
		
		try {
			// The logger is finished as a success only if rendering does not throw; exceptions are
			// printed.
			refreshStaggeredGridView(pageNum, list);
			if (mOnlineLoggerHelper!=null) {
				mOnlineLoggerHelper.finishLoadPage("歌单", true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void refreshStaggeredGridView(int pageNum, PlaylistList list) {
		// The adapter is made on demand, since a forced unfiltered load sets it to null.
		if (mAdapter == null) {
	        mAdapter = new PlayListAdapter();
		}
		LogUtil.d("PlayListFragment", ">>" + pageNum);
		mAdapter.data.addAll(list.mList);
		// Both setAdapter flags are true only for page 1.
		mStaggeredGridView.setAdapter(mAdapter, pageNum == 1, pageNum == 1);
		mStaggeredGridView.getAdapter().notifyDataSetChanged();

		// A first page arriving while the grid sits at offset 0 collapses the header by mMaxHeight
		// and puts the top layout and opBar in step.
		if (pageNum == 1&&mStaggeredGridView.getOffset()==0) {
		    mStaggeredGridView.offsetChildren(0-mMaxHeight, false);
		    mTopLayout.scroll2Top();
		    opBar.scrollTo(0, mMaxHeight);
            opBar.postInvalidate();
		}
		// With more pages, the footer can be pulled again; otherwise it switches to its
		// nothing-more state.
		if (list.hasMore()) {
			mStaggeredGridView.refershComplete();
		} else {
		    mStaggeredGridView.setFootRefreshStateNothing();
		}

	}
	@Override
	public void onError(int pageNum, int code) {
		// Any failed page, not only the first, shows the blank screen with retry, and the logger
		// finishes as a failure.
		mStaggeredGridView.refershComplete();
			mStaggeredGridView.getLoadingView().showNothing(R.drawable.ic_blank_empty, getString(R.string.blank_nothing), "", getString(R.string.blank_retry_btn), mRetry);
			if (mOnlineLoggerHelper!=null) {
			mOnlineLoggerHelper.finishLoadPage("歌单", false);
			}
	}


	@Override
	public void onGetPlaylistListCategory(int pageNum, PlaylistList list) {
		
		// Renders the same way as the unfiltered result but does no load-time logging.
		refreshStaggeredGridView(pageNum, list);
	}

	@Override
	public void onErrorCategory(int pageNum, int code) {
		mStaggeredGridView.refershComplete();
			mStaggeredGridView.getLoadingView().showNothing(R.drawable.ic_blank_empty, getString(R.string.blank_nothing), "", getString(R.string.blank_retry_btn), mRetry);
	}

	void doRetry() {
		// Always a forced reload; "全部" or an empty name takes the unfiltered path.
		if (mCurrentCategory.equals("全部") || StringUtils.isEmpty(mCurrentCategory)) {
			requestOnlineData(true);
		} else {
			requestOnlineData(true, mCurrentCategory);
		}
	}
	private View.OnClickListener mCloseOnlyWifi = new View.OnClickListener() {
		public void onClick(View v) {
			// Clears the wifi-only preference before retrying, so the mobile-data check no longer
			// blocks the request.
			PreferencesController.getInstance().setOnlyUseWifi(false);
			doRetry();
		}
	};
	private View.OnClickListener mRetry = new View.OnClickListener() {
		public void onClick(View v) {
			doRetry();
		}
	};
	/**
	 * Message 1 hides opBar and message 2 shows it. The weak reference lets queued messages be
	 * dropped without effect once the fragment is gone.
	 */
	static class PlaylistHandler extends Handler {
		public static final int HIDE_OPBAR = 1;
		public static final int SHOW_OPBAR = 2;
		
		WeakReference<PlayListFragment> mPlaylistFragmentWr;
		
		public PlaylistHandler(PlayListFragment fragment) {
			mPlaylistFragmentWr = new WeakReference<PlayListFragment>(fragment);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			PlayListFragment playlistFragment = mPlaylistFragmentWr.get();
			if (playlistFragment != null) {
				switch (msg.what) {
				case HIDE_OPBAR:
					playlistFragment.opBar.hide();
					break;
				case SHOW_OPBAR:
					playlistFragment.opBar.show();
					break;
				}
			}
		}
		
	}

	@Override
	public void gotoTop() {
		super.gotoTop();
		// Scrolling is stopped and state cleared, then the adapter is rebound and invalidated so
		// layout starts again from the first item.
		mStaggeredGridView.stopScroller();
		mStaggeredGridView.clearAllState(true);
		if (mAdapter != null) {
			mStaggeredGridView.setAdapter(mAdapter, true, true);
			mStaggeredGridView.getAdapter().notifyDataSetInvalidated();
		}
		// Shifts the children by minus the current offset so it ends at 0; offset -800 moves by
		// +800. The top layout and opBar go back to scroll 0 with the line shown.
		mStaggeredGridView.offsetChildren(0-mStaggeredGridView.getOffset(), false);
		mTopLayout.scrollTo(0, 0);
		mTopLayout.invalidate();
		opBar.scrollTo(0, 0);
		opBar.postInvalidate();
		opBar.showLine();
	}
}
