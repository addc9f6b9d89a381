/*
 * Fetches paged artist lists from the server through one shared instance created by getInstance.
 * getList and hasSingerCache build the same query string from offset, limit, order, area, sex and
 * the optional abc, so the cache check is given exactly the URL that getList would request.
 * getList runs the fetch as a Job on DataRequestThreadPool and reports the parsed list or an error
 * code to an OnGetListListener in onPostRun.
 */
package com.baidu.music.logic.online;

import android.content.Context;

import com.baidu.music.common.config.Constants;
import com.baidu.music.common.config.WebConfig;
import com.baidu.music.common.http.DataAcquirer;
import com.baidu.music.common.imagemanager.DataRequestThreadPool;
import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.model.ArtistList;

/**
 * 在线歌手数据管理类，用于访问在线服务器获取歌手相关数据
 * 
 * @note 可通过获取单例实例进行操作
 */
public class OnlineSingerDataController {
	public static final String TAG = OnlineSingerDataController.class
			.getSimpleName();

	/** 查询结果回调 */
	public interface OnGetListListener {
		public void onGetList(ArtistList obj);

		public void onError(int error);
	}

	private OnlineSingerDataController() {

	}

	/** 单例模型 */
	private static volatile OnlineSingerDataController mInstance;

	/**
	 * Double-checked locking on the volatile field creates the instance only once. The context
	 * from the first call is the one kept; contexts passed on later calls are ignored.
	 */
	public static OnlineSingerDataController getInstance(Context context) {
		if (mInstance != null)
			return mInstance;
		synchronized (OnlineSingerDataController.class) {
			if (mInstance == null)
				mInstance = new OnlineSingerDataController(context);
		}
		return mInstance;
	}

	private Context mContext;

	private OnlineSingerDataController(Context context) {
		mContext = context;
	}

	/**
	 * 判断是否有缓存
	 * @param abc 为空则不对此字段进行筛选
	 */
	public boolean hasSingerCache(Integer pageNum, final Integer pageSize,
			Integer order, Integer area, Integer sex, String abc) {
		// Must build the URL exactly as getList does, parameter by parameter and in the same
		// order, because the cache check receives the full URL string. For pageNum 2 and pageSize
		// 20 the offset is 40 and the limit 20. Null order, area or sex fall back to the Constants
		// defaults, but a null pageNum or pageSize throws on unboxing.
		String url = WebConfig.getArtistListUrl();
		StringBuffer urlBuf = new StringBuffer();
		urlBuf.append(url);
		urlBuf.append("&offset=");
		urlBuf.append(pageNum * pageSize);
		urlBuf.append("&limit=");
		urlBuf.append(pageSize);
		if (order == null)
			order = Constants.ONLINE_SINGER.ORDER.ID;
		urlBuf.append("&order=");
		urlBuf.append(order);
		if (area == null)
			area = Constants.ONLINE_SINGER.AREA.ALL;
		urlBuf.append("&area=");
		urlBuf.append(area);
		if (sex == null)
			sex = Constants.ONLINE_SINGER.SEX.ALL;
		urlBuf.append("&sex=");
		urlBuf.append(sex);
		if (!StringUtils.isEmpty(abc)) {
			urlBuf.append("&abc=");
			urlBuf.append(abc);
		}
		url = urlBuf.toString();
		return new DataAcquirer<ArtistList>().hasCacheByUrl(url);
	}
	
	/**
	 * 获取歌手列表
	 * @param pageNum 页码，从0开始计数
	 * @param pageSize 页大小
	 * @param abc 为空则不对此字段进行筛选
	 */
	public Job getList(final Integer pageNum, final Integer pageSize, final Integer order,
			final Integer area, final Integer sex, final String abc, final OnGetListListener listener) {
		Job job = new Job() {
			ArtistList mData;
			int error;

			@Override
			protected void run() {
				String url = WebConfig.getArtistListUrl();
				// An empty base URL ends run early, leaving mData null and error 0, so onPostRun
				// reports onError(0).
				if (StringUtils.isEmpty(url))
					return;
				StringBuffer urlBuf = new StringBuffer();
				urlBuf.append(url);
				urlBuf.append("&offset=");
				urlBuf.append(pageNum * pageSize);
				urlBuf.append("&limit=");
				urlBuf.append(pageSize);
				// Copies each captured final parameter into a local before applying the same
				// defaults as hasSingerCache.
				Integer orderToSend = order;
				if (orderToSend == null)
					orderToSend = Constants.ONLINE_SINGER.ORDER.ID;
				urlBuf.append("&order=");
				urlBuf.append(orderToSend);
				Integer areaToSend = area;
				if (areaToSend == null)
					areaToSend = Constants.ONLINE_SINGER.AREA.ALL;
				urlBuf.append("&area=");
				urlBuf.append(areaToSend);
				Integer sexToSend = sex;
				if (sexToSend == null)
					sexToSend = Constants.ONLINE_SINGER.SEX.ALL;
				urlBuf.append("&sex=");
				urlBuf.append(sexToSend);
				if (!StringUtils.isEmpty(abc)) {
					urlBuf.append("&abc=");
					urlBuf.append(abc);
				}
				mData = OnlineDataHelper.getArtistList(urlBuf.toString());
				LogUtil.d("Job", "getList, url=" + urlBuf.toString() + ", data="
						+ mData);
				// error keeps its default of 0 when parsing returns nothing.
				if (mData != null)
					error = mData.getErrorCode();
			}

			@Override
			protected void onPostRun() {
				if (listener == null)
					return;
				// Only error codes 22000 and 50000 deliver the list. Every other value, including
				// the default 0, goes to onError.
				if (error == 22000 || error == 50000) {
					listener.onGetList(mData);
				} else {
					listener.onError(error);
				}
			}

		};
		DataRequestThreadPool.submit(job);
		return job;
	}
}
