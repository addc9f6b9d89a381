/*
 * Fetches the home recommendation blocks: daily picks, newest albums, a GoodVoice entry and hot
 * playlists. Each public getter starts its own Thread, and the private worker does a blocking
 * fetch through OnlineDataHelper or GoodVoiceController. The result goes to the matching
 * RecommendDataListener method on that worker thread. The instance is a lazily created singleton
 * behind double-checked locking.
 */
package com.baidu.music.logic.online;

import android.content.Context;

import com.baidu.music.common.config.WebConfig;
import com.baidu.music.logic.model.AlbumList;
import com.baidu.music.logic.model.OnlineGedanHotList;
import com.baidu.music.logic.model.OnlineRecmdDaily;
import com.baidu.music.logic.model.OnlineRecmdDailyList;
import com.baidu.music.ui.goodvoice.controller.GoodVoiceController;
import com.baidu.music.ui.goodvoice.model.GoodVoiceListModel;

import java.util.List;

public class OnlineRecommendController {
	static final String TAG = OnlineRecommendController.class.getSimpleName();

	private static final long CACHE_VAILD_TIME = 1800000L;
	/**
	 * volatile so the unlocked first check in getInstance sees a fully constructed instance; the
	 * first Context passed is the one kept.
	 */
	private static volatile OnlineRecommendController mInstance;

	private Context mContext;

	private OnlineRecommendController() {}

	private OnlineRecommendController(Context context)
	{
		mContext = context;
	}

	public static OnlineRecommendController getInstance(Context context)
	{
		if (mInstance != null) return mInstance;
		synchronized (OnlineRecommendController.class) {
			if (mInstance == null) {
				mInstance = new OnlineRecommendController(context);
			}
		}
		return mInstance;
	}

	/**
	 * 获得每日推荐
	 * @param listener
	 */
	public void getRecmmendDaily(final RecommendDataListener listener) {
		// Runs on a new thread, so onGetDailyRecommendList is called off the caller's thread.
		new Thread(){
			@Override
			public void run() {
				_getRecommendDailyList(listener);
			}
		}.start();
	}

	/**
	 * 获得每日推荐
	 */
	private void _getRecommendDailyList(final RecommendDataListener listener)
	{
		final String baseUrl = WebConfig.getDailyRecommendUrl();
		String keyUrl = baseUrl;
		OnlineRecmdDailyList list = OnlineDataHelper.getRecommendDaily(keyUrl);
		if(listener!=null){
			// The listener receives whatever getLists returns on the fetched list, or null if none was fetched.
			listener.onGetDailyRecommendList(list != null ? list.getLists() : null);
		}
	}

	public void getRecommendAlbum(final RecommendDataListener listener) {
		new Thread(){
			@Override
			public void run() {
				// Page 0 with three per page sends offset=0&limit=3, the first three newest
				// albums.
				getNewAlbumList(0, 3, listener);
			}
		}.start();
	}
	/**
	 * 获取最新专辑列表
	 */
	private void getNewAlbumList(int page,int pageNo,RecommendDataListener listener){
		String baseUrl = WebConfig.getGetNewAlbumListUrl();
		String keyUrl = baseUrl;
        // A negative page sends no paging parameters; otherwise the offset is page times pageNo,
        // so page 2 with pageNo 3 gives offset=6&limit=3.
        if(page>=0){
            // 要求pn从0开始，也就是offset
        	keyUrl += ("&offset=" + (page * pageNo) + "&limit=" + pageNo);
        }
        AlbumList clist=OnlineDataHelper.getAlbumList(keyUrl);
		if(listener!=null){
			listener.onGetAlbumRecommendList(clist);
		}
	}

	public void getGoodVoiceEntrance(final RecommendDataListener listener) {
		new Thread(){
			@Override
			public void run() {
				_getGoodVoiceEntrance(listener);
			}
		}.start();
	}

	private void _getGoodVoiceEntrance(final RecommendDataListener listener)
	{
		 GoodVoiceListModel model=GoodVoiceController.getOnePhaseData_r(-1);
		 if(listener!=null){
			listener.onGetGoodVoiceEntrance(model);
		 }
	}

	public void getDanHot(final RecommendDataListener listener) {
		new Thread(){
			@Override
			public void run() {
				_getDanHot(listener);
			}
		}.start();
	}

	/**
	 * 获得热门歌单推荐
	 */
	private void _getDanHot(final RecommendDataListener listener){
        String baseUrl = WebConfig.getHotListRecommendUrl();
        StringBuilder builder = new StringBuilder();
        // The builder is empty, so the URL is the base URL followed by num=9.
        String keyUrl = baseUrl + builder.toString()+"&num=9";
        OnlineGedanHotList mList = OnlineDataHelper.getRecommendHotList(keyUrl);

		if(listener!=null){
			listener.onGetTopicRecommendList(mList);
		}
	}

	/**
	 * Delegates entirely to OnlineDataHelper.hasCache; no URL from this class is passed in.
	 */
	public boolean hasCache() {
		return OnlineDataHelper.hasCache();
	}

	/**
	 * Each fetch calls only its own method, and this class never calls onError.
	 */
	public interface RecommendDataListener {
		public void onGetDailyRecommendList(List<OnlineRecmdDaily> list);
		public void onGetAlbumRecommendList(AlbumList list);
		public void onGetGoodVoiceEntrance(GoodVoiceListModel model);
		public void onGetTopicRecommendList(OnlineGedanHotList list);
		public void onError(int error);
	}
}
