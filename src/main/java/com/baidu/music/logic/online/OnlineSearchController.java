/*
 * Builds request URLs for the online search endpoints from WebConfig base URLs and a URL-encoded
 * query, then hands each URL to OnlineDataHelper to fetch and parse. Song search can run as a
 * blocking call through the private helper, or as a Job on DataRequestThreadPool. In the Job form,
 * run fetches, converts and logs the result, and onPostRun then reports it to a
 * SearchDataListener. Hot-artist, suggestion and avatar lookups are plain blocking calls that
 * return null when the query is empty or nothing comes back.
 */
package com.baidu.music.logic.online;

import com.baidu.music.common.config.WebConfig;
import com.baidu.music.common.http.HttpHelper;
import com.baidu.music.common.imagemanager.DataRequestThreadPool;
import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.utils.CollectionUtil;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.model.AvatarList;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.SearchHotArtistList;
import com.baidu.music.logic.model.SearchResult;
import com.baidu.music.logic.model.SearchSuggestion;
import com.baidu.music.logic.model.WebSearchSuggestion;

import java.util.List;

public class OnlineSearchController {
	private static final String TAG = OnlineSearchController.class
			.getSimpleName();
	private static final int DEFAULT_WIDTH = 120;
	private static final int DEFAULT_HEIGHT = 120;

	/**
	 * Maps the caller's paging onto the server's. A negative page forces page_no=1 and
	 * page_size=1. Otherwise page is shifted up by one, and a non-positive pageNo becomes 1. For
	 * example, page 2 with pageNo 20 gives page_no=3&page_size=20 and passes true to search, while
	 * page 0 gives page_no=1 and passes false. An empty query returns null without any request.
	 */
	private static SearchResult getSearchResult(String query, int page,
			int pageNo) {
		if (StringUtils.isEmpty(query))
			return null;
		LogUtil.d(TAG, "+++getSearchResult,query:" + query + ",page:" + page
				+ ",pageNo:" + pageNo);
		StringBuilder sb = new StringBuilder();
		boolean parseall;
		String BASE_URL = null;
		if (page < 0) {
			parseall = true;
			page = 1;
			pageNo = 1;
		} else {
			if (page == 0)
				parseall = true;
			else
				parseall = false;
			page++;
			if (pageNo <= 0)
				pageNo = 1;
		}
		BASE_URL = WebConfig.getSearchUrl();
		sb.append(BASE_URL);
		String query_encode = HttpHelper.encodeURL(query);
		sb.append("&query=").append(query_encode);
		sb.append("&page_no=").append(page);
		sb.append("&page_size=").append(pageNo);
		LogUtil.d(TAG, "search url = " + sb.toString());
		return OnlineDataHelper.search(sb.toString(), !parseall);
	}

	/**
	 * Returns null, not an empty list, when the hot-list request yields nothing; otherwise returns
	 * the result's mItems field.
	 */
	public static List<String> getTopSearchedArtistList() {
		String BASE_URL = null;
		BASE_URL = WebConfig.getSearchHotlistUrl();
		SearchHotArtistList result;
		result = OnlineDataHelper.getTopSearchedArtistList(BASE_URL);
		if (result == null)
			return null;
		return result.mItems;
	}

	/**
	 * Submits the Job at once and returns it so the caller can keep a handle. If the fetch fails,
	 * the listener still receives the query, with totalCount -1 and a null list.
	 */
	public static Job getSearchResult(String query, boolean is_sug, int page,
			int pageNo, SearchDataListener listener) {
		Job job = new Job() {
			String mQuery;
			List<BaiduMp3MusicFile> mList;
			int mTotalCount = -1;
			LogController log = LogController.createInstance();

			@Override
			protected void run() {
				// Calls the private three-argument overload, so the same paging rules apply.
				SearchResult sr = getSearchResult(query, page, pageNo);
				mQuery = query;
				if (sr != null) {
					mList = OnlineDataHelper.convertToBaiduMusicFile(sr);
					// An empty count string is reported as 0; any other mCount must be numeric
					// text for Integer.parseInt.
					if (StringUtils.isEmpty(sr.mCount))
						mTotalCount = 0;
					else
						mTotalCount = Integer.parseInt(sr.mCount);
					// log update
					if (!CollectionUtil.isEmpty(mList)) {
						// The first flag marks a hit only when songs came back, and the second is
						// set when the result also carries an artist or album. An empty song list
						// logs false, false, and no log is sent when the fetch returned nothing.
						if (sr.mArtist == null && sr.mAlbum == null) {
							log.sendSearchLog(query, true, false, is_sug);
						} else {
							log.sendSearchLog(query, true, true, is_sug);
						}
					} else {
						log.sendSearchLog(query, false, false, is_sug);
					}
					LogUtil.v("Run finish");
				}
			}

			@Override
			protected void onPostRun() {
				LogUtil.v("OnPostRun start");
				// A null listener simply discards the result.
				if (listener != null) {
					listener.onGetSongList(mQuery, mTotalCount, mList);
				}
			}
		};
		DataRequestThreadPool.submit(job);
		return job;
	}

	/**
	 * The suggestion URL carries only the encoded query; an empty query returns null without a
	 * request.
	 */
	public static SearchSuggestion getSearchSuggestion(String query) {
		if (StringUtils.isEmpty(query))
			return null;
		String BASE_URL = null;
		BASE_URL = WebConfig.getSearchSuggestionUrl();
		StringBuilder sb = new StringBuilder();
		sb.append(BASE_URL);
		String query_encode = HttpHelper.encodeURL(query);
		sb.append("&query=").append(query_encode);
		return OnlineDataHelper.getSearchSuggestion(sb.toString());
	}

	
	/**
	 * Uses different parameter names from the other searches: the query goes in wd, alongside the
	 * fixed values action=opensearch and ie=utf-8.
	 */
	public static WebSearchSuggestion getWebSearchSuggestion(String query) {
		if (StringUtils.isEmpty(query))
			return null;
		String BASE_URL = null;
		BASE_URL = WebConfig.getWebSearchSugUrl();
		StringBuilder sb = new StringBuilder();
		sb.append(BASE_URL);
		String query_encode = HttpHelper.encodeURL(query);
		sb.append("&wd=").append(query_encode);
		sb.append("&action=").append("opensearch");
		sb.append("&ie=").append("utf-8");
		return OnlineDataHelper.getWebSearchSuggestion(sb.toString());
	}
	
	/**
	 * Passes DEFAULT_HEIGHT then DEFAULT_WIDTH to match the h, w order of the full overload; both
	 * are 120.
	 */
	public static String searchAvatar(String query, int type) {
		return searchAvatar(query, type, DEFAULT_HEIGHT, DEFAULT_WIDTH);
	}

	/**
	 * 歌手头像
	 */
	public static String searchAvatar(String query, int type, int h, int w) {
		String BASE_URL = null;
		BASE_URL = WebConfig.getSearchLyricPic();
		StringBuilder sb = new StringBuilder();
		sb.append(BASE_URL);

		String mquery = HttpHelper.encodeURL(query);
		// One timestamp is shared by two strings: the URL copy uses the encoded query, while the
		// source given to HttpHelper.encrypt uses the raw query. The encrypted result goes in the
		// e parameter.
		long time = System.currentTimeMillis();
		String srcStringEncode = "query=" + mquery + "&ts=" + time;
		sb.append("&" + srcStringEncode);

		String srcString = "query=" + query + "&ts=" + time;
		String encryptString = HttpHelper.encrypt(srcString);
		// If encryption yields an empty string, no request is made and null is returned. Otherwise
		// the result is the parsed list's mPicBig, or null if parsing gave nothing.
		if (!StringUtils.isEmpty(encryptString)) {
			sb.append("&e=").append(encryptString);
			sb.append("&height=").append(h);
			sb.append("&width=").append(w);
			sb.append("&type=").append(type);

			AvatarList photoList = OnlineDataHelper.getAvatarList(sb
					.toString());
			if (photoList != null) {
				return photoList.mPicBig;
			}
		}
		return null;
	}

	/**
	 * Callback for the Job form of getSearchResult; totalCount is -1 when the fetch failed and 0
	 * when the server sent no count.
	 */
	public interface SearchDataListener {
		public void onGetSongList(String query, int totalCount,
				List<BaiduMp3MusicFile> list);
	}
}
