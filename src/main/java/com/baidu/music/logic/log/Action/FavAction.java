/*
 * Records the timing and song details of one favourite request and turns them into a log query
 * string. A caller fills the public song fields, then calls beginConnect, endConnect and
 * endFavAction in that order. Each of these steps moves mFavState forward, or back to the null
 * state. getActionParams reads the song fields and mFavBeginTime and joins them with '&' after the
 * part from getAction.
 */
package com.baidu.music.logic.log.Action;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.log.LogUrlHelper;

public class FavAction extends BaseAction {
	private static final String TAG = "FavAction";
	private static final String FAV_ACTION = "af";

	/**
	 * Shared by every instance. Each constructor raises it by one, so ids count up from 1 in
	 * creation order.
	 */
	private static long mFavIdx = 0;

	public long mFavId;

	public static final String TAG_SONG_UID = "suid";
	public static final String TAG_SINGER = "singer";
	public static final String TAG_TRACK_TITLE = "title";
	public static final String TAG_ALBUM = "album";
	public static final String TAG_SONG_FROM = "from";

	public static final String TAG_SONG_VERSION = "svs";
	public static final String TAG_BEGIN_TIME = "st";

	private static final int FAV_STATE_NULL = 0;
	private static final int FAV_STATE_CONNECT = 1;
	private static final int FAV_STATE_DL = 2; // 下载
	private static final int FAV_STATE_DL_DONE = 3;

	public int mFavState = FAV_STATE_NULL;

	/**
	 * It is -1 until beginConnect runs, and endConnect sets it to 0 after a failed connect.
	 */
	public long mFavBeginTime = -1; // 发出请求的时间
	public long mFavConnectBegin = 0; // 建立连接时间
	public long mFavConnectDuration = 0;

	public long mFavSongUid = 0;
	public String mFavSongVersion;
	public String mFavSinger = "";
	public String mFavTrackTitle = "";
	public String mFavAlbum = "";
	public String mFavFrom = "";
	public String mFavFrom2 = "";

	public FavAction() {
		mFavIdx += 1;
		mFavId = mFavIdx;
		mFavState = FAV_STATE_NULL;
	}

	public void beginConnect() {
		long now = System.currentTimeMillis();
		mFavState = FAV_STATE_CONNECT;
		mFavConnectBegin = now;
		mFavBeginTime = now;
	}

	/**
	 * Success reaches the download state only when beginConnect ran and the clock moved forward.
	 * The duration is then kept in truncated seconds, so 2,700 ms gives 2, and the begin time
	 * becomes the end of the connect. If the clock did not advance, the state drops to null but
	 * the begin time is kept. A failure, or a success without beginConnect, sets the state to null
	 * and the begin time to 0.
	 */
	public void endConnect(boolean success) {
		long now = System.currentTimeMillis();
		if (success) {
			// 进入下载状态
			mFavState = FAV_STATE_DL;
			// 统计连接事件，如果本地时间跳转，则重新计算请求发出时间
			if (mFavConnectBegin <= 0) {
				mFavState = FAV_STATE_NULL;
				mFavBeginTime = 0;
			} else if (now > mFavConnectBegin) {
				mFavConnectDuration = (now - mFavConnectBegin) / 1000;
				mFavBeginTime = now;
			} else {
				mFavState = FAV_STATE_NULL;
			}
		} else {
			mFavState = FAV_STATE_NULL;
			mFavBeginTime = 0;
		}
	}

	/**
	 * Only the download state changes here: success moves it to done, and failure leaves it in
	 * download. The other states are only logged.
	 */
	public void endFavAction(boolean success) {
		if (mFavState == FAV_STATE_DL) {
			LogUtil.d(TAG, "+++endFavAction,FAV_STATE_DL");
			if (success) {
				mFavState = FAV_STATE_DL_DONE;
			}
		} else if (mFavState == FAV_STATE_CONNECT) {
			LogUtil.d(TAG, "+++endFavAction,FAV_STATE_CONNECT");
		} else {
			LogUtil.d(TAG, "+++endFavAction,FAV_STATE_NULL");
		}
	}

	@Override
	protected String getActionParams() {
		// Fields go out in a fixed order: action, suid, svs, singer, title, album, from, st. The
		// begin time is sent raw, so it may be -1 or 0 as left by the connect steps.
		return getAction() + "&" + getSongUid(Long.toString(mFavSongUid)) + "&"
				+ getSongVersion(mFavSongVersion) + "&" + getSinger(mFavSinger)
				+ "&" + getTrackTitle(mFavTrackTitle) + "&"
				+ getAlbum(mFavAlbum) + "&" + getFrom(mFavFrom) + "&"
				+ getBeginTime(mFavBeginTime);
	}

	private String getSongUid(String songUid) {
		return LogUrlHelper.getKeyAndValue(TAG_SONG_UID,
				StringUtils.isEmpty(songUid) ? "0" : songUid);
	}

	private String getSongVersion(String songVersion) {
		return LogUrlHelper.getKeyAndValue(TAG_SONG_VERSION,
				StringUtils.isEmpty(songVersion) ? "" : songVersion);
	}

	private String getSinger(String singer) {
		return LogUrlHelper.getKeyAndValue(TAG_SINGER,
				StringUtils.isEmpty(singer) ? "" : singer);
	}

	private String getTrackTitle(String trackTitle) {
		return LogUrlHelper.getKeyAndValue(TAG_TRACK_TITLE,
				StringUtils.isEmpty(trackTitle) ? "" : trackTitle);
	}

	private String getAlbum(String album) {
		return LogUrlHelper.getKeyAndValue(TAG_ALBUM,
				StringUtils.isEmpty(album) ? "" : album);
	}

	/**
	 * An empty source falls back to a fixed label rather than an empty value.
	 */
	private String getFrom(String from) {
		String value = from;
		if (StringUtils.isEmpty(from)) {
			value = "其它";
		}
		return LogUrlHelper.getKeyAndValue(TAG_SONG_FROM, value);
	}

	private String getBeginTime(long beginTime) {
		return LogUrlHelper.getKeyAndValue(TAG_BEGIN_TIME, beginTime);
	}

	@Override
	public String getActionCode() {
		return FAV_ACTION;
	}
}
