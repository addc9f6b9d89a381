/*
 * Measures one online song playback, from connect through load, play and pauses to the end, and
 * formats the result as a long log query string. Callers drive it through beginConnect,
 * endConnect, beginLoad, endLoad, beginPlay, pausePlay, resumePlay and endPlay, while the player
 * fills the public song and stop fields. Timings are kept as absolute clock values and turned into
 * durations either as they happen or in getActionParams. beginPlay and setCachePlayParameter also
 * write the load-to-play time to TingApplication.l2p. endPlay raises a shared play counter and
 * saves it in preferences.
 */
package com.baidu.music.logic.log.Action;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.log.LogConstant;
import com.baidu.music.logic.log.LogUrlHelper;
import com.baidu.music.logic.preference.PreferencesController;
import com.ixderex.mp3.oemc.android.TingApplication;

public class OnlinePlayAction extends BaseAction {
	private static final String TAG = "PlayAction";
	private static String PLAY_ACTION = "play";

	/**
	 * getFileIdFromUrl looks for this marker and takes the path segment right after it as the id.
	 */
	public static final String FILE_ID_PREFIX = "/data2/music/";
	public static final long MAX_PLAY_TIME = 1200000;

	// 播放日志字段名
	public static final String TAG_SONG_UID = "suid";
	public static final String TAG_SINGER = "singer";
	public static final String TAG_TRACK_TITLE = "title";
	public static final String TAG_ALBUM = "album";
	public static final String TAG_SONG_FROM = "from";
	public static final String TAG_SONG_FROM2 = "from2";
	public static final String TAG_SUCCESS = "s";
	public static final String TAG_CONNECT_SUCCESS = "cs";
	public static final String TAG_CONNECT_TIME = "ct";

	public static final String TAG_FIRST_BUF_FULL_TIME = "bfft";
	public static final String TAG_FIRST_PAUSE_TIME = "fpt";
	public static final String TAG_FIRST_REQUEST_TIME = "frest";
	public static final String TAG_SONG_VERSION = "svs";
	public static final String TAG_BEGIN_TIME = "st";
	public static final String TAG_ERROR_CODE = "error_code";
	public static final String TAG_START_2_LOAD_TIME = "s2l";
	public static final String TAG_LOAD_2_PLAY_TIME = "l2p";
	public static final String TAG_PLAYED_TIME = "pt";
	public static final String TAG_REQUEST_TIME = "rst";
	public static final String TAG_STOP_REASON = "r";
	public static final String TAG_STOP_STATUS = "fs";
	public static final String TAG_END_PLAYED_TIME = "ep";
	private static final String TAG_BUFFERING_TIME = "buffct";
	private static final String TAG_DECODE_TIME = "dctime";

	public static final String TAG_FILE_ID = "fileid";
	public static final String TAG_TOTAL_TIME = "tt";
	private static final String TAG_SETTINGS_EQUALIZER = "equalizer";

	public static final int MANUAL = 0;

	public static final int COMPLETE = 1;
	public static final int ERROR = 2;
	public static final int PLAY_STATE_NULL = 0;
	public static final int PlAY_STATE_CONNECT = 1;
	public static final int PLAY_STATE_PLAY = 2;

	// 本次统计结果是否成功[0-失败,1-成功]
	public static final int STATUS_FAIL = 0;
	public static final int STATUS_SUCCESS = 1;

	public boolean mIsConnectError = false;
	public String mPlaySongVersion;

	public int mPlayState = PLAY_STATE_NULL;
	public long mPlayBeginTime = -1;
	/**
	 * Start of the current play segment. pausePlay sets it to 0 to mark play as paused, and
	 * resumePlay sets it again.
	 */
	public long mPlayResumeTime = -1;
	/**
	 * Played time in whole seconds, summed over all segments.
	 */
	public long mPlayDuration = 0;
	public long mLoadBeginTime = 0;
	public long mPlayConnectBeginTime = 0;
	public long mPlayConnectDuration = 0;

	public long mEndPlayTime = 0;
	public long mTotalTime = 0; // 歌曲总长度

	public int mReason = -1;
	public int mStatus = -1;

	public long mS2lTime = -1; // start to load time
	public long mL2pTime = -1; // load to play time
	public String mFileId = "";

	public long mFirstPause = -1;
	public long mFirstBufferFullTime = -1;
	public int mLoadingTimes = 0; // 缓冲次数
	public long mDecodeTime = 0; // 播放解析时间，unit is millisecond

	public long mPlaySongUid = 0;
	public String mPlaySinger = "";
	public String mPlayTrackTitle = "";
	public String mPlayAlbum = "";
	public String mPlayFrom = "";
	public String mPlayFrom2 = "";
	public boolean mIsEqualizerEnabled = false;

	public OnlinePlayAction() {
		mPlayState = PLAY_STATE_NULL;
	}

	public void beginConnect() {
		mPlayState = PlAY_STATE_CONNECT;
		mPlayConnectBeginTime = System.currentTimeMillis();

	}

	/**
	 * Success moves to the play state, but a failure leaves the state as it was. Timing and the
	 * error flag change only when beginConnect ran. The duration is rounded to the nearest second,
	 * so 1,499 ms gives 1 and 1,500 ms gives 2. If the clock did not move forward, the state drops
	 * to null and the previous duration is kept.
	 */
	public void endConnect(boolean success) {
		if (success) {
			mPlayState = PLAY_STATE_PLAY;
		}

		if (mPlayConnectBeginTime > 0) {
			long now = System.currentTimeMillis();
			if (now > mPlayConnectBeginTime) {
				mPlayConnectDuration = (now - mPlayConnectBeginTime + 500) / 1000;
			} else {
				// 本地时间跳转
				mPlayState = PLAY_STATE_NULL;
			}
			mIsConnectError = success ? false : true;
		}
	}

	public void beginLoad() {
		mLoadBeginTime = System.currentTimeMillis();
	}

	/**
	 * s2l is in milliseconds from beginLoad. On failure both s2l and l2p get NULL_LOG_TIME as a
	 * marker, which replaces any l2p that beginPlay already set.
	 */
	public void endLoad(boolean success) {
		if (success) {
			mS2lTime = System.currentTimeMillis() - mLoadBeginTime;
		} else {
			mS2lTime = LogConstant.NULL_LOG_TIME;
			mL2pTime = LogConstant.NULL_LOG_TIME;
		}
	}

	/**
	 * l2p is counted in milliseconds from the connect start, not from beginLoad. If beginConnect
	 * never ran, that start is 0.
	 */
	public void beginPlay() {
		mPlayBeginTime = System.currentTimeMillis();
		mPlayResumeTime = mPlayBeginTime;
		mL2pTime = mPlayBeginTime - mPlayConnectBeginTime;
		TingApplication.l2p = mL2pTime;
	}
	
	/**
	 * 缓存歌曲没有连接请求
	 */
	public void setCachePlayParameter() {
		// beginPlay overwrites mL2pTime, so this must run after it for the 0 to be kept.
		mL2pTime = 0;
		TingApplication.l2p = mL2pTime;
	}

	public void recordFirstBufferFullTime() {
		mFirstBufferFullTime = System.currentTimeMillis();
	}

	/**
	 * Adds the segment since the last resume, truncated to whole seconds: resumed at 10,000 ms and
	 * paused at 13,700 ms adds 3. Because each segment is truncated on its own, three 1.9 s
	 * segments add 3, not 5. A second call with no resumePlay in between adds nothing, because
	 * mPlayResumeTime is then 0.
	 */
	public void pausePlay() {
		if (mPlayResumeTime > 0) {
			long now = System.currentTimeMillis();
			// Only the first pause time is kept, and it is set even when the clock jumped back.
			if (mFirstPause == -1)
				this.mFirstPause = now;
			long inter = now - mPlayResumeTime;
			if (inter > 0) // 防止本地时间跳转引起的问题
			{
				mPlayDuration += (inter / 1000);
			}
			mPlayResumeTime = 0;
		}
	}

	/**
	 * This overwrites the segment start without adding the time since the last resume. pausePlay
	 * has to come first for that time to be counted.
	 */
	public void resumePlay() {
		mPlayResumeTime = System.currentTimeMillis();
	}

	/**
	 * Closes the last segment through pausePlay, then adds one to the shared total and stores it.
	 * Each call therefore counts one more play.
	 */
	public void endPlay() {
		pausePlay();
		MusicUtils.mOnlineMusicPlayTotalNum++;
		PreferencesController
				.getPreferences(TingApplication.getAppContext())
				.setTotalMusicListenedNum(MusicUtils.mOnlineMusicPlayTotalNum);
	}

	/**
	 * The gap since the first full buffer is kept only when it is at most 1,000 ms; otherwise
	 * mDecodeTime keeps its earlier value. If recordFirstBufferFullTime never ran, the stored -1
	 * makes the gap larger than the whole clock value, so nothing is recorded.
	 */
	public void recordDecodeTime() {
		long now = System.currentTimeMillis();
		if (now - mFirstBufferFullTime <= 1000) {
			mDecodeTime = now - mFirstBufferFullTime;
			LogUtil.d(TAG, "jslog: mDecodeTime " + mDecodeTime);
		}
	}

	public void increaseLoadingTime() {
		mLoadingTimes++;
	}

	@Override
	public String getActionParams() {
		// frest, st and rst go out as absolute clock values. fpt and bfft are milliseconds after
		// beginLoad, pt is in seconds, and s is true unless a connect that was begun then failed.
		StringBuilder builder = new StringBuilder();
		builder.append(getAction());
		builder.append("&").append(getSongUid(Long.toString(mPlaySongUid)));
		builder.append("&").append(getSongVersion(mPlaySongVersion));
		builder.append("&").append(getSinger(mPlaySinger));
		builder.append("&").append(getTrackTitle(mPlayTrackTitle));
		builder.append("&").append(getAlbum(mPlayAlbum));
		builder.append("&").append(getSuccess(!mIsConnectError));
		builder.append("&").append(getConnectTime(mPlayConnectDuration));
		builder.append("&").append(getFirstRequestTime(mLoadBeginTime));
		builder.append("&").append(getS2LTime(mS2lTime));
		builder.append("&").append(getL2PTime(mL2pTime));
		builder.append("&").append(getBeginTime(mPlayBeginTime));
		builder.append("&").append(
				getFirstPauseTime(mFirstPause - mLoadBeginTime));
		builder.append("&").append(
				getFirstBufFullTime(mFirstBufferFullTime - mLoadBeginTime));
		builder.append("&").append(getPlayTime(mPlayDuration));
		builder.append("&").append(getFrom(mPlayFrom));
		builder.append("&").append(getFrom2(mPlayFrom2));
		builder.append("&").append(getTotalTime(mTotalTime));

		builder.append("&").append(getRequestTime(mPlayConnectBeginTime));
		builder.append("&").append(getStopReason(mReason));
		builder.append("&").append(getStopStatus(mStatus));
		builder.append("&").append(getEndPlayTime(mEndPlayTime));
		builder.append("&").append(getFileId(mFileId));

		// 播放相关的设置开关
		builder.append("&").append(getEqualizerEnabled());

		// 播放过程中的缓冲次数
		builder.append("&").append(getBufferingTimes(mLoadingTimes));

		// 播放解析时间
		builder.append("&").append(getDecodeTime(mDecodeTime));

		return builder.toString();
	}

	private String getSongUid(String songUid) {
		return LogUrlHelper.getKeyAndValue(TAG_SONG_UID, StringUtils.isEmpty(songUid) ? "0" : songUid);
	}

	private String getSongVersion(String songVersion) {
		return LogUrlHelper.getKeyAndValue(TAG_SONG_VERSION, StringUtils.isEmpty(songVersion) ? "" : songVersion);
	}

	private String getSinger(String singer) {
		return LogUrlHelper.getKeyAndValue(TAG_SINGER, StringUtils.isEmpty(singer) ? "" : singer);
	}

	private String getTrackTitle(String trackTitle) {
		return LogUrlHelper.getKeyAndValue(TAG_TRACK_TITLE, StringUtils.isEmpty(trackTitle) ? "" : trackTitle);
	}

	private String getAlbum(String album) {
		return LogUrlHelper.getKeyAndValue(TAG_ALBUM, StringUtils.isEmpty(album) ? "" : album);
	}

	/**
	 * An empty source falls back to a fixed label.
	 */
	private String getFrom(String from) {
		String value = from;
		if (StringUtils.isEmpty(from)) {
			value = "其它";
		}
		return LogUrlHelper.getKeyAndValue(TAG_SONG_FROM, value);
	}

	/**
	 * Same fallback as getFrom, but under the from2 key.
	 */
	private String getFrom2(String from) {
		String value = from;
		if (StringUtils.isEmpty(from)) {
			value = "其它";
		}
		return LogUrlHelper.getKeyAndValue(TAG_SONG_FROM2, value);
	}

	private String getSuccess(boolean flag) {
		return LogUrlHelper.getKeyAndValue(TAG_SUCCESS, flag);
	}

	private String getBeginTime(long beginTime) {
		return LogUrlHelper.getKeyAndValue(TAG_BEGIN_TIME, beginTime);
	}

	public String getReason(int reason) {
		return LogUrlHelper.getKeyAndValue(TAG_ERROR_CODE, reason);
	}

	/**
	 * Clamped to the range 0 to MAX_CONNECT_TIME. The input is in rounded seconds.
	 */
	private String getConnectTime(long connectTime) {
		long value = connectTime;
		if (value < 0) {
			value = 0;
		} else if (value > LogConstant.MAX_CONNECT_TIME) {
			value = LogConstant.MAX_CONNECT_TIME;
		}
		return LogUrlHelper.getKeyAndValue(TAG_CONNECT_TIME, value);
	}

	private String getFirstRequestTime(long firstRequestTime) {
		return LogUrlHelper.getKeyAndValue(TAG_FIRST_REQUEST_TIME, firstRequestTime);
	}

	private String getFirstPauseTime(long time) {
		return LogUrlHelper.getKeyAndValue(TAG_FIRST_PAUSE_TIME, time);
	}

	private String getFirstBufFullTime(long time) {
		return LogUrlHelper.getKeyAndValue(TAG_FIRST_BUF_FULL_TIME, time);
	}

	private String getS2LTime(long s2lt) {
		return LogUrlHelper.getKeyAndValue(TAG_START_2_LOAD_TIME, s2lt);
	}

	private String getL2PTime(long l2pt) {
		return LogUrlHelper.getKeyAndValue(TAG_LOAD_2_PLAY_TIME, l2pt);
	}

	private String getPlayTime(long playDuration) {
		return LogUrlHelper.getKeyAndValue(TAG_PLAYED_TIME, playDuration);
	}

	private String getRequestTime(long begintime) {
		return LogUrlHelper.getKeyAndValue(TAG_REQUEST_TIME, begintime);
	}

	private String getStopReason(int reason) {
		return LogUrlHelper.getKeyAndValue(TAG_STOP_REASON, reason);
	}

	private String getStopStatus(int status) {
		return LogUrlHelper.getKeyAndValue(TAG_STOP_STATUS, status);
	}

	private String getEndPlayTime(long time) {
		return LogUrlHelper.getKeyAndValue(TAG_END_PLAYED_TIME, time);
	}

	/**
	 * The id is sent as is, with no fallback, so it stays empty unless a caller sets it.
	 */
	private String getFileId(String fileid) {
		return LogUrlHelper.getKeyAndValue(TAG_FILE_ID, fileid);
	}

	private String getTotalTime(long totaltime) {
		return LogUrlHelper.getKeyAndValue(TAG_TOTAL_TIME, totaltime);
	}

	// 缓冲次数
	private String getBufferingTimes(int times) {
		return LogUrlHelper.getKeyAndValue(TAG_BUFFERING_TIME, times);
	}

	// 播放解析时间
	private String getDecodeTime(long time) {
		return LogUrlHelper.getKeyAndValue(TAG_DECODE_TIME, time);
	}

	private String getEqualizerEnabled() {
		return LogUrlHelper.getKeyAndValue(TAG_SETTINGS_EQUALIZER,
				mIsEqualizerEnabled);
	}

	/**
	 * Returns the path segment between FILE_ID_PREFIX and the next slash: a/data2/music/123/b.mp3
	 * gives 123. It returns null for an empty url, for a url without the prefix, or when no slash
	 * follows the id.
	 */
	public static String getFileIdFromUrl(String url) {
		if (StringUtils.isEmpty(url)) {
			return null;
		}

		LogUtil.d(TAG, "getFileIdFromUrl url: " + url);

		String fileid = null;

		int prefixPos = url.indexOf(FILE_ID_PREFIX);
		if (prefixPos >= 0) {
			int idStart = prefixPos + FILE_ID_PREFIX.length();
			int idEnd = url.indexOf("/", idStart);
			// indexOf returns -1 when no slash follows. Any slash it finds lies past the prefix,
			// so this check only rules out the missing case.
			if (idEnd > 0) {
				fileid = url.substring(idStart, idEnd);
				LogUtil.d(TAG, "getFileIdFromUrl id: " + fileid);
			}
		}

		return fileid;
	}

	@Override
	public String getActionCode() {
		return PLAY_ACTION;
	}
}
