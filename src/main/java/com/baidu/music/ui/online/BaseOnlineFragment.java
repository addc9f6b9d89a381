/*
 * Base for online list fragments that must host a UIMain activity and implement refreshList and
 * stopRequestOnlineData. onAttach stores the activity, onCreate pulls the download strategy and
 * log controller from it, onViewCreated finds the loading and list views and shows loading, and
 * onStart registers a play-state observer that calls refreshList. Adding a favorite goes through a
 * wifi-only check, then a single in-flight request tracked by mIsWorkingId, which the favorite
 * listener logs and clears. Downloads copy the song into a new object before handing it to the
 * high-quality download strategy.
 */
package com.baidu.music.ui.online;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.music.common.sapi.LoginHelper;
import com.baidu.music.common.utils.AsyncImageLoader;
import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.BDListView;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.common.widget.cell.CellListLoading;
import com.baidu.music.logic.download.DownloadHighQualityStrategy;
import com.baidu.music.logic.favorites.FavoriteController;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.observer.PlayStateChangeObserver;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.BaseFragment;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.favorites.FavoriteSong;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.ArrayList;

@SuppressLint("NewApi")
public abstract class BaseOnlineFragment extends BaseFragment {
	/**
	 * Because this is true, logFragmentLifecycle always writes its message.
	 */
	private static final boolean DEBUG_FRAGMENT_LIFECYCLE = true;
	/**
	 * Matches the value of Activity.RESULT_OK.
	 */
	public static final int RESULT_OK = -1;
	final int ONCE_PAGE_COUNT_S = 30;	
	final int MAX_COUNT_S = 500;
	int ONCE_PAGE_COUNT = 50;
	final int MAX_COUNT = 500;
	
	final int ONCE_PAGE_COUNT_A = 30;
	final int MAX_COUNT_A = 300;
	
	/**
	 * Song id of the favorite request in flight; -1 means none, and both callbacks of
	 * mAddFavListener set it back to -1.
	 */
	long mIsWorkingId = -1;
	BaiduMp3MusicFile mWorkingBmmf = null;
	long mIsWorkingAlbumId = -1;
	LoginHelper mLoginHelper = null;
	
	/** 播放 */
	public static final int PLAY = 0;
	/** 暂停 */
	public static final int PAUSE = 1;
	/** 下载 */
	public static final int DOWNLOAD = 2;
	/** 收藏 */
	public static final int MYFAV = 3;
	/** 分享 */
	public static final int SHARE = 4;
	/** 删除喜欢歌曲 */
	public static final int DELMYFAV = 5;
	/** 取消 */
	public static final int CANCEL = 6;
	
    protected BaiduMp3MusicFile mBmmf;

	public Context mContext;
	protected String mFrom = "其它";
	
	public CellListLoading mLoadView;
	View listView;
	/**
	 * On success it toasts, logs the action as successful and clears the in-flight state, but only
	 * when a request is recorded (mIsWorkingId >= 0).
	 */
	public FavoriteController.OnAddFavoriteListener mAddFavListener = new FavoriteController.OnAddFavoriteListener() {
		// Holds the last cloud dialog so its close button can dismiss that same dialog.
		Dialog dialog = null;
		@Override
		public void onAddSuccess(int type, int rel) {
			if (mIsWorkingId >= 0) {
				MusicUtils.showToast(mContext, R.string.add_fav);
				mLogController.endFavAction(mIsWorkingId, true);
				mLogController.sendFavLog(mIsWorkingId);
				mIsWorkingId = -1;
				mWorkingBmmf = null;
			}
			
		}

		@Override
		public void onError(int errorCode) {
			// Error code 22331 shows a dialog built from the cloud_full strings; any other code
			// shows the add_fav_fail toast.
			if (errorCode == 22331) {
				final Activity activity = getActivity();
				// With no activity there is no dialog to build, so it toasts, logs and clears
				// here, then returns so the shared tail below does not run a second time.
				if (activity == null) {
					MusicUtils.showToast(mContext, R.string.cloud_full);
					mLogController.endFavAction(mIsWorkingId, false);
					mLogController.sendFavLog(mIsWorkingId);
					mIsWorkingId = -1;
					mWorkingBmmf = null;
					return;
				}
				
				// The dialog is posted to the UI thread; the logging and reset after this block
				// run right away, without waiting for the dialog.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						final String title = getString(R.string.cloud_full_title);
						final String message = getString(R.string.cloud_full);
						final String closeMessage = getString(R.string.cloud_i_know);
						View.OnClickListener listener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (dialog != null && dialog.isShowing()){
									dialog.dismiss();
								}
							}
						};
						
						dialog = DialogUtils.getMessageOnlyCloseDialog(activity, title, message, closeMessage, listener);
						
						dialog.show();
					}
				});
				
				
			} else {
				MusicUtils.showToast(mContext, R.string.add_fav_fail);
			}
			// Every failure is logged as unsuccessful and the in-flight id cleared, so the next
			// addMyfavSong call can start a request.
			mLogController.endFavAction(mIsWorkingId, false);
			mLogController.sendFavLog(mIsWorkingId);
			mIsWorkingId = -1;
			mWorkingBmmf = null;
		}
	};

	/**
	 * Only shows toasts; it does not read or change the in-flight favorite state.
	 */
	public FavoriteController.OnDeleteFavoritesSongListener mCancelFavListener = new FavoriteController.OnDeleteFavoritesSongListener() {

		@Override
		public void onDeleteSuccess(int arg0, int arg1,
				ArrayList<FavoriteSong> arg2) {
			MusicUtils.showToast(mContext, R.string.cancel_fav);
		}

		@Override
		public void onError(int arg0) {
			MusicUtils.showToast(mContext, R.string.cancel_fav_fail);
		}

	};
	
	
	private AsyncImageLoader mAsyncImageLoader;

	private void logFragmentLifecycle(String text) {
		if (DEBUG_FRAGMENT_LIFECYCLE) {
			LogUtil.i(this.getClass().getSimpleName(),
					"[Fragment Lifecycle] " + text);
		}
	}

	/**
	 * Refreshes the list only for the two playing-state and playinfo action strings; it is
	 * registered in onStart and removed in onStop.
	 */
	PlayStateChangeObserver observer = new PlayStateChangeObserver() {
		@Override
		public void onPlayStateChange(String action, Bundle args) {
			if (action != null && (action.equals("com.ixderex.mp3.playing_state_changed")
					|| action.equals("com.ixderex.mp3.playinfo_changed"))) {
				refreshList();
			}
		}
	};
    DownloadHighQualityStrategy mHighQualityStrategy;
    
	public BaseOnlineFragment() {
		super();
	}

	/**
	 * Called from onStart and from the play-state observer.
	 */
	public abstract void refreshList();
	public abstract void stopRequestOnlineData();

	@Override
	public Context getContext() {
		return mContext;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException unless the host activity is a UIMain.
		mUImain = (UIMain) activity;
		mContext = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Depends on mUImain from onAttach; the strategy is used later by startDownloadItem.
		mHighQualityStrategy= mUImain.mHighQualityStrategy;
		mLoginHelper = LoginHelper.getInstance();
		// Must be set before any favorite call, since addMyfavSong and both favorite callbacks use
		// mLogController.
		mLogController = LogController.createInstance(mUImain.getApplicationContext());
		if(mAsyncImageLoader == null){
			mAsyncImageLoader = AsyncImageLoader.getInstance();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (DEBUG_FRAGMENT_LIFECYCLE) {
			logFragmentLifecycle("onActivityCreated()");
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Subclass layouts must provide R.id.loading as a CellListLoading; the list stays hidden
		// until endLoading or hideLoading is called.
		mLoadView = (CellListLoading)view.findViewById(R.id.loading);
		listView = view.findViewById(R.id.listview);
		showLoading();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// With these cleared, startLoading and endLoading do nothing after the view is gone.
		mLoadView = null;
		listView = null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		hideLoading();
		
	}

	@Override
	public void onPause() {
		super.onPause();
		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Each start registers the observer and refreshes the list, so changes made while the
		// fragment was stopped show up.
		mUImain.registerPlayStateChangeObserver(observer);
		refreshList();
	}

	@Override
	public void onStop() {
		super.onStop();
		mUImain.unRegisterPlayStateChangeObserver(observer);
		
	}
	
	public void goBack() {
		// getFragmentManager can be null when the fragment is not attached; in that case nothing
		// happens.
		if (getFragmentManager() != null) {
			getFragmentManager().popBackStackImmediate();
		}
	}

	public boolean isMyfav(BaiduMp3MusicFile bmmf){
		if(bmmf == null)
			return false;
		// mId_1 is used as the song id for the favorite lookup.
		long songId = bmmf.mId_1;
		return FavoriteController.isFavedBySongId(getActivity(), songId);
	}

	public void cancelFavorite(long songid) {
		FavoriteController fc = new FavoriteController(this.getContext());
		// The result arrives through mCancelFavListener, which only shows a toast.
		fc.cancelFavoritesSong(-1, songid, mCancelFavListener);
	}

	public boolean hasArtist(BaiduMp3MusicFile song){
		if(song == null) {
			return false;
		}
		return song.hasArtist();
	}

	public boolean hasAlbum(BaiduMp3MusicFile song){
		if(song == null) {
			return false;
		}
		return song.hasAlbum();
	}

    public void addMyfavSong(final BaiduMp3MusicFile bmmf) {
    	
		PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
		boolean onlyUseWifi = pc.getOnlyUseWifi();
		
		// On a mobile network with the wifi-only preference on, a dialog is shown first; Continue
		// calls this method again, which checks both conditions again.
		if(onlyUseWifi && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())){
			OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(this.getActivity());
			
			connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {
				
				@Override
				public void onContinue() {
					addMyfavSong(bmmf);
				}

				@Override
				public void onCancel() {
					
				}
			});
			
			connectInWifiDialog.show();
		}else if (bmmf != null && bmmf.mId_1 > 0 ) {

			// Only one add runs at a time: while an id is recorded, further calls do nothing, even
			// for a different song.
			if (mIsWorkingId <= 0) {
				mIsWorkingId = bmmf.mId_1;
				mWorkingBmmf = bmmf;
				FavoriteController fc = new FavoriteController(getContext());
				fc.addSongToFavorites(bmmf, mAddFavListener);
				// The id returned by beginFavAction marks the start of the connection for the same
				// log entry.
				long id = mLogController.beginFavAction(bmmf);
				mLogController.beginFavConnect(id);
			}
		} else {
			// Songs without a positive mId_1 get a toast saying cloud favorites are not offered
			// for this song.
			Toast.makeText(mContext,
					"该歌曲暂不提供云收藏服务", Toast.LENGTH_SHORT).show();
		}
	}
    

	/**
	 * 显示loading
	 */
	protected void showLoading() {
		startLoading();
	}

	/**
	 * 隐藏loading
	 */
	protected void hideLoading() {
		endLoading();
	}

    /**
     * Matches by artist, album and track name rather than song id; item must not be null.
     */
    public boolean isDownloaded(BaiduMp3MusicFile item){
		String artist = item.mArtistName;
		String album = item.mAlbumName;
		String trackName = item.mTrackName;
		return LocalController.isDownloaded(mContext, artist, album, trackName);
	}

	/**
	 * Without a network this only shows a toast; a null item does nothing.
	 */
	public void startDownloadItem(BaiduMp3MusicFile item, boolean ratesNotExist) {
		if(!NetworkHelpers.isNetworkAvailable(TingApplication.getAppContext())){
			ToastUtils.showNetFailToast(TingApplication.getAppContext());
			
		}else if(item != null){
			// The strategy gets a new object with the fields copied, so reassigning fields on item
			// later does not change it, though reference-typed fields still share their objects.
			final BaiduMp3MusicFile itemCopy = new BaiduMp3MusicFile();
			itemCopy.mTrackName = item.mTrackName;
			itemCopy.mArtistName = item.mArtistName;
			itemCopy.mAlbumName = item.mAlbumName;
			itemCopy.mAlbumImage = item.mAlbumImage;
			itemCopy.mSingerImage = item.mSingerImage;
			itemCopy.mFrom = item.mFrom;
			
			itemCopy.mSongDetailData = item.mSongDetailData;
			itemCopy.mSingerImage = item.mSingerImage;
			
			itemCopy.mSongCopyType = item.mSongCopyType;
			itemCopy.mCharge = item.mCharge;
			itemCopy.mFileExt = item.mFileExt;
			itemCopy.mFrom = item.mFrom;
			itemCopy.mId_1 = item.mId_1;
			itemCopy.mIdInMusicInfo = item.mIdInMusicInfo;
			itemCopy.mOnlineUrl = item.mOnlineUrl;
			itemCopy.mAlbumTime = item.mAlbumTime;
			itemCopy.mSingerImage = item.mSingerImage;
			itemCopy.mHaveHigh = item.mHaveHigh;
			itemCopy.mAllRates = item.mAllRates;	
			itemCopy.mImagePath = item.mImagePath;
			mHighQualityStrategy.startDownloadStrategy(itemCopy, ratesNotExist, false);
		}
		
	}
	/**
	 * On SDK above 11 each child's View alpha is set; otherwise only TextView text, made white,
	 * and ImageView alpha change. For example, nowAlpha 0.4 gives alpha (int)(255*0.4)=102, and
	 * the child becomes INVISIBLE because 0.4 < 0.5.
	 */
	void doAlpha(float nowAlpha, ViewGroup vg) {
		int count = vg.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = vg.getChildAt(i);
			if (Build.VERSION.SDK_INT > 11) {
				v.setAlpha(nowAlpha);
			} else if (v instanceof TextView) {
				TextView tv = (TextView) v;
				tv.setTextColor(Color.argb((int) (255 * nowAlpha), 255, 255, 255));
			}	else if (v instanceof ImageView) {
				ImageView iv = (ImageView) v;
				iv.setAlpha((int) (255 * nowAlpha));
			}
			if (nowAlpha < 0.5f) {
				v.setVisibility(View.INVISIBLE);
			} else {
				v.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * 开始加载的遮罩函数
	 */
	public void startLoading() {
		// Each view is null-checked, so the call has no effect before onViewCreated or after
		// onDestroyView.
		if (mLoadView != null) {
			mLoadView.setVisibility(View.VISIBLE);
			mLoadView.showLoading();
		}
		if(listView!= null){
			listView.setVisibility(View.GONE);
		}
	}

	/**
	 * 结束加载的遮罩函数
	 */
	public void endLoading() {
		if (mLoadView != null) {
			mLoadView.setVisibility(View.GONE);
		}
		if(listView!= null){
			listView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Adds the left and top offsets of the view and each ancestor, stopping below the first
	 * BDListView, so the point is relative to that list. For example, a view at top 10 in a row at
	 * top 200 inside the list gives top 210.
	 */
	public Point getViewPoint(View view){
		ViewGroup vg = (ViewGroup) view.getParent();
		int  top =0,left=0;
		View v =view;
		while (vg!=null&&!(vg instanceof BDListView)) {
			top +=v.getTop();
			left += v.getLeft();
			v=vg;
			vg= (ViewGroup) v.getParent();
		}
		// Adds the offsets of the last view reached, which is the direct child of the BDListView
		// or, if there is none, the topmost ancestor found.
		top += v.getTop();
		left += v.getLeft();
		return new Point(left, top);
		
	}
	BaiduMp3MusicFile mWorkingAlbumBmmf = null;
	/**
	 * Set in onCreate; must exist before any favorite request or callback.
	 */
	LogController mLogController;
	/**
	 * Set in onAttach and read by onCreate, onStart and onStop.
	 */
	UIMain mUImain;
}
