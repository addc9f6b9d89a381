/*
 * Shows the online singer index page: a hot-singer top view and a category entrance, merged into
 * one list below a header whose button opens the full hot-singer list. onCreateView inflates the
 * top view, and onViewCreated builds the adapter around it. onStartLoadData then either redraws
 * the list kept in mDatas or starts a request through the shared singer data controller. The
 * request's listener stores the result in mDatas and redraws. Page enter and exit re-bind or clear
 * the top view without refetching. The pending request job is cancelled when the view or the
 * fragment is destroyed.
 */
package com.baidu.music.ui.online;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.baidu.music.common.config.Constants;
import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.widget.mergeadapter.MergeAdapter;
import com.baidu.music.logic.log.OnlineLoggerHelper;
import com.baidu.music.logic.model.Artist;
import com.baidu.music.logic.model.ArtistList;
import com.baidu.music.logic.online.OnlineSingerDataController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.UIEventCallback;
import com.baidu.music.ui.online.view.SingerHotTop12View;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.ArrayList;
import java.util.List;

public class OnlineSingerIndexFragment extends BaseOnlineListFragment {

	private static final String TAG = OnlineSingerIndexFragment.class.getSimpleName();
	private Context mContext;
	private MergeAdapter mAdapter;
	private SingerHotTop12View mTop12View;
	private View mCategoryEntranceView;
	private LayoutInflater mInflater = null;
	private View mHeaderView;
	private Button mHotListButton;
	/**
	 * Looked up in onAttach and set to null in onDestroy, so loadData must only run while the
	 * fragment is attached.
	 */
	private OnlineSingerDataController controller;
	/**
	 * The latest hot-singer list, shared by the listener, handleData and the page enter/exit
	 * hooks; null after a null response or an error.
	 */
	private List<Artist> mDatas = new ArrayList<Artist>();
	/**
	 * Job for loading the hot singer list
	 */
	private Job mGetDataTask;

	private OnlineLoggerHelper mOnlineLoggerHelper;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		controller = OnlineSingerDataController.getInstance(mContext);
	}
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopRequestOnlineData();
		controller = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		// Inflated here, before onViewCreated, because onViewCreated adds this view to the adapter
		// and would dereference null otherwise.
		mTop12View = (SingerHotTop12View) inflater.inflate(R.layout.online_singer_index_hot_top12, null);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mInflater = LayoutInflater.from(mContext);
		// The adapter is set to null in onDestroyView, so each new view hierarchy gets a fresh
		// MergeAdapter rather than one that already holds the old views.
		if(mAdapter == null){
	        mAdapter = new MergeAdapter();
		}
		
		mTop12View.setImageFetcher(mImageFetcher);
		mAdapter.addView(mTop12View);
		
		mCategoryEntranceView = mInflater.inflate(R.layout.online_singer_index_category_list, null);
		mAdapter.addView(mCategoryEntranceView);
		
		mHeaderView = mInflater.inflate(R.layout.online_singer_index_header, null);
		// The header is added before setAdapter because older ListView versions throw
		// IllegalStateException when a header is added after an adapter is set.
		mListView.addHeaderView(mHeaderView);
		
		mListView.setAdapter(mAdapter);
		onLoadFinished();
		
		mHotListButton = (Button) mHeaderView.findViewById(R.id.listview_header_btn);
		mHotListButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LogUtil.d(TAG, "mHotListButton.onClick");
				OnlineSingerHotListFragment hotListFragment = new OnlineSingerHotListFragment();
				((UIEventCallback)mContext).onShow(hotListFragment, true, null);
			}
		});
		
		LogUtil.e(TAG, ">>>>>>>>>>>>>>>>>>>>>");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		stopRequestOnlineData();
		mTop12View = null;
		mAdapter = null;
		mCategoryEntranceView = null;
		mHeaderView = null;
		mHotListButton = null;
	}
	
	@Override
    public void onStartLoadData() {
	    super.onStartLoadData();
	    
	    if(mInited){
			// A non-empty list is redrawn without a request. An empty list or a null list (null
			// response or error) starts a load.
			if (mDatas != null && mDatas.size() != 0) {
				handleData();
				endLoading();
			} else {
				// The network checks run only when no cached list exists for the same query
				// (offset 0, HOT_NUM items, HOT order, no filters). With a cache, loadData runs
				// even offline. These arguments must match the ones in loadData, or the cache
				// check looks at a different query.
				if (!OnlineSingerDataController
						.getInstance(TingApplication.getAppContext())
						.hasSingerCache(0, Constants.ONLINE_SINGER.HOT_NUM, Constants.ONLINE_SINGER.ORDER.HOT,
								null, null, null)) {
					if (!NetworkHelpers.isNetworkAvailable(TingApplication.getAppContext())) {
						mLoadView.showNoNetwork(R.drawable.ic_blank_networkproblem,
								getString(R.string.blank_not_network), "",
								getString(R.string.blank_retry_btn), mRetry);
						return;
					} else if (NetworkHelpers.isUsingMobileNetwork(TingApplication
							.getAppContext())
							&& mPreferencesController.getOnlyUseWifi()) {
						mLoadView.showNoNetwork(R.drawable.ic_blank_networkproblem,
								getString(R.string.blank_only_wifi), "",
								getString(R.string.blank_only_wifi_btn), mCloseOnlyWifi);
						return;
					}
				}
				loadData();
			}
	    }
    }
	
	/**
	 * Turns off the wifi-only preference and reruns the load, which now passes the mobile-network
	 * check.
	 */
	private View.OnClickListener mCloseOnlyWifi = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PreferencesController.getInstance().setOnlyUseWifi(false);
			onStartLoadData();
		}
	};

	private View.OnClickListener mRetry = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onStartLoadData();
		}
	};
	
	private void loadData() {
		mOnlineLoggerHelper = new OnlineLoggerHelper();
		mOnlineLoggerHelper.startLoadPage("歌手");
		// Cancels any earlier request so that only the latest job is tracked in mGetDataTask.
		if (mGetDataTask != null) {
			mGetDataTask.cancel();
		}

		mGetDataTask = controller.getList(0, Constants.ONLINE_SINGER.HOT_NUM, Constants.ONLINE_SINGER.ORDER.HOT, null, null,
				null, mDataGetListner);
	}
	
	/**
	 * Receives the hot singer list and refreshes the top view.
	 */
	private OnlineSingerDataController.OnGetListListener mDataGetListner = new OnlineSingerDataController.OnGetListListener() {
		@Override
		public void onGetList(ArtistList data) {
			LogUtil.d(TAG, "onGetData, data=" + data);
			if (data == null) {
				// A null list makes the next onStartLoadData start a new request instead of
				// redrawing.
				mDatas = null;
			} else {
				mDatas = data.mItems;
			}

			handleData();
			if (mOnlineLoggerHelper != null) {
				mOnlineLoggerHelper.finishLoadPage("歌手", true);
			}
		}

		@Override
		public void onError(int error) {
			mDatas = null;
			handleData();
			if (mOnlineLoggerHelper != null) {
				mOnlineLoggerHelper.finishLoadPage("歌手", false);
			}
		}
	};
	
	/**
	 * Needs mTop12View, which exists only between onCreateView and onDestroyView.
	 */
	private void handleData() {
		mTop12View.setDatas(mDatas);
		mTop12View.updateWorkspace();
		onLoadFinished();
	}

	public void stopRequestOnlineData() {
		if (mGetDataTask != null) {
			mGetDataTask.cancel();
			mGetDataTask = null;
		}
	}
	
	@Override
	public void onPageEnter() {
		super.onPageEnter();
		mTop12View.setDatas(mDatas);
		mTop12View.updateWorkspace();
		onLoadFinished();
	}
	
	@Override
	public void onPageExit() {
		super.onPageExit();
		// Only the view is cleared; mDatas is kept, so onPageEnter can redraw without a new
		// request.
		mTop12View.setDatas(null);
		mTop12View.updateWorkspace(false);
		onLoadFinished();
	}
}
