/*
 * Fetches the ranking list and one page of a single ranking's songs, each as a Job on
 * DataRequestThreadPool, and reports through listener interfaces. Each Job stores its parsed
 * result and error code in fields during run. onPostRun passes the data on only for error codes
 * 22000 or 50000 and otherwise calls onError with the stored code. That code stays 0 when the URL
 * was empty or nothing was parsed.
 */
package com.baidu.music.logic.online;

import android.content.Context;

import com.baidu.music.common.config.WebConfig;
import com.baidu.music.common.http.DataAcquirer;
import com.baidu.music.common.imagemanager.DataRequestThreadPool;
import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.model.RankDetailList;
import com.baidu.music.logic.model.RankList;

import java.util.List;

public class OnlineRankListDataController {
	public static final String TAG = OnlineRankListDataController.class.getSimpleName();
	
	/**
	 * volatile so the unlocked fast-path read in getInstance sees a fully built instance.
	 */
	private static volatile OnlineRankListDataController mInstance;
	private Context mContext;
	
	private OnlineRankListDataController() {}
	
	private OnlineRankListDataController(Context context){
		mContext = context;
	}
	
	/**
	 * Double-checked locking: the first Context given is kept, and later ones are ignored.
	 */
	public static OnlineRankListDataController getInstance(Context context){
		if (mInstance != null) return mInstance;
		synchronized (OnlineRankListDataController.class) {
			if (mInstance == null) {
				mInstance = new OnlineRankListDataController(context);
			}
		}
		
		return mInstance;
	}
	
	public Job getList(final OnGetListListener listener){
		final Job job = new Job(){
			List<RankList.RankListItem> mList;
			int error;
			RankList mData;
			
			@Override
			protected void run() {
				String url = WebConfig.getRankListUrl();
				// With no configured URL nothing is fetched; error stays 0, so onPostRun reports
				// onError(0).
				if (StringUtils.isEmpty(url)) {
					mList = null;
					return;
				}
				
				mData = OnlineDataHelper.getRankList(url);
				LogUtil.d("Job", "getList, url="+ url+", data="+mData);
				if (mData != null) {
					mList = mData.itemList;
					error = mData.getErrorCode();
				}
			}
			@Override
			protected void onPostRun() {
				if (listener != null) {
					if ((error == 22000) || (error == 50000)) {
						listener.onGetList(mList);
					} else {
						listener.onError(error);
					}
				}
			}
		};
		DataRequestThreadPool.submit(job);
		return job;
	}
	
	/**
	 * Looks up the HTTP cache under the same URL that getList requests.
	 */
	public boolean hasCache(){
		String url = WebConfig.getRankListUrl();
		DataAcquirer<?> dataAcquirer = new DataAcquirer<Object>();
		return dataAcquirer.hasCacheByUrl(url);
	}
	
	public Job getDetail(final long id, final int page, final int pageSize, final OnGetDetailListener listener){
		final Job job = new Job(){
			RankDetailList mData;
			int error;
			
			@Override
			protected void run() {
				String url = WebConfig.getRankDetailListUrl();
				url += "&type=" + id;
				// The offset counts songs, not pages: page 2 with pageSize 20 asks for 20 songs
				// starting at offset 40.
				url += "&offset=" + (page*pageSize);
				url += "&size=" + pageSize;
				url += "&fields=" + FIELDS_DETAIL;
				LogUtil.d("Job", "getDetail, url="+url);
				if (StringUtils.isEmpty(url)) {
					mData = null;
					return;
				}
				
				mData = OnlineDataHelper.getRankDetailList(url);
				if (mData != null) {
					error = mData.getErrorCode();
				}
			}
			@Override
			protected void onPostRun() {
				if (listener != null) {
					if ((error == 22000) || (error == 50000)) {
						listener.onGetDetail(mData);
					} else {
						listener.onError(error);
					}
				}
			}
		};
		DataRequestThreadPool.submit(job);
		return job;

	}
	
	public interface OnGetListListener {
		public void onGetList(List<RankList.RankListItem> list);
		public void onError(int error);
	}
	
	public interface OnGetDetailListener {
		public void onGetDetail(RankDetailList detail);
		public void onError(int error);
	}
	
	/**
	 * Comma-separated field names sent as the fields parameter of every detail request.
	 */
	public static final String FIELDS_DETAIL = "song_id,title,author,album_title,"
    		+ "pic_big,pic_small,havehigh,all_rate,charge";

}
