/*
 * Records one song download as a log action. Callers fill the public song fields, drive the
 * connect and download state through beginConnect, endConnect and endDlAction, and time the
 * transfer with resumeDownload and pauseDownload before getUrl serializes everything. mDlState
 * moves from NULL to CONNECT to DL, and to DL_DONE on success; a failed connect resets it to NULL.
 * Two separate clocks are kept: connect timing (mDlConnectBegin, mDlConnectDuration, mDlBeginTime)
 * and download timing (mBeginDlTime, mDlDuration), the latter summed across pauses in whole
 * seconds. getActionParams appends fourteen pairs joined by '&'.
 */
package com.baidu.music.logic.log.Action;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.log.LogConstant;
import com.baidu.music.logic.log.LogUrlHelper;

/**
 * 表示歌曲的下载
 */
public class DownloadAction extends BaseAction {

    private static final String TAG = "DownloadAction";

    private static final String DOWNLOAD_ACTION = "dl";

    /**
     * Null by default; a null or empty version is sent as an empty svs value.
     */
    public String mDlSongVersion;
    /**
     * Total whole seconds spent downloading across all resume/pause segments, sent as pt.
     */
    public long mDlDuration;
    /**
     * Timestamp of the most recent resume, or 0 while paused. It is a separate field from
     * mDlBeginTime.
     */
    public long mBeginDlTime;

    public static final String TAG_BEGIN_TIME = "st";
    public static final String TAG_SONG_UID = "suid";
    public static final String TAG_SONG_VERSION = "svs";
    public static final String TAG_SINGER = "singer";
    public static final String TAG_TRACK_TITLE = "title";
    public static final String TAG_ALBUM = "album";
    public static final String TAG_PLAYED_TIME = "pt";
    public static final String TAG_SUCCESS = "s";
    public static final String TAG_SONG_FROM = "from";
    public static final String TAG_SONG_FROM2 = "from2";
    public static final String TAG_CONNECT_TIME = "ct"; //　建立连接的时间
    public static final String TAG_CONNECT_SUCCESS = "cs";
    public static final String TAG_ERROR_CODE = "error_code";

    /**
     * 表示是否下载成功，在结束下载时设置
     * true or false
     */
    public boolean mDlSuccess = true;

    private final static int DL_STATE_NULL = 0; // 表示当前什么都不是, 初始化及连接失败时置为此值
    private final static int DL_STATE_CONNECT = 1; // 表示正在建立连接. 开始建立连接时置为此值
    private final static int DL_STATE_DL = 2;   // 表示正在下载. 连接成功后置为此值
    private final static int DL_STATE_DL_DONE = 3; // 表示下载成功

    public int mDlState = DL_STATE_NULL;

    /**
     * Sent as st. It is -1 until beginConnect, then the connect start time, then the
     * connect-completion time after a successful connect, and 0 after a failed one.
     */
    public long mDlBeginTime = -1;
    // 开始建立链接的时间
    public long mDlConnectBegin = 0;
    /**
     * Connect time in whole seconds, not milliseconds.
     */
    public long mDlConnectDuration = 0;
    public boolean mDlConnectSuccess = false;

    public long mDlSongUid = 0;
    public String mDlSinger = "";
    public String mDlTrackTitle = "";
    public String mDlAlbum = "";
    public String mDlFrom = "";
    public String mDlFrom2 = "";

    /**
     * Sent as error_code unless setReason replaces it.
     */
    public int mReason = 14;

    public DownloadAction() {
        mDlState = DL_STATE_NULL;
    }

    /**
     * Stamps the connect start and st with the same timestamp, so st is meaningful even if
     * endConnect is never called.
     */
    public void beginConnect() {
        long time = System.currentTimeMillis();
        mDlState = DL_STATE_CONNECT;
        mDlConnectBegin = time;
        mDlBeginTime = time;
    }

    /**
     * Worked example: beginConnect at 10000 ms and endConnect(true) at 12500 ms give state DL, a
     * connect time of 2 seconds, and st of 12500. If beginConnect was never called, the state
     * returns to NULL and st becomes 0. If the clock has not advanced, the state returns to NULL
     * but st keeps the start time.
     */
    public void endConnect(boolean suc) {
        long time = System.currentTimeMillis();
        mDlConnectSuccess = suc;
        if (suc) {
        	mDlState = DL_STATE_DL;
            if (mDlConnectBegin <= 0) {
                mDlState = DL_STATE_NULL;
                mDlBeginTime = 0;
            } else {
                if (time > mDlConnectBegin) {
                    // Integer division drops the fraction, so 2500 ms becomes 2.
                    mDlConnectDuration = (time - mDlConnectBegin) / 1000;
                    mDlBeginTime = time; // 记录连接建立完成的时间
                } else {
                    mDlState = DL_STATE_NULL;
                }
            }
        } else {
            mDlState = DL_STATE_NULL;
            mDlBeginTime = 0;
        }
    }

    /**
     * Adds the whole seconds since the last resume, then zeroes the resume time so that a second
     * pause adds nothing. For example, a resume at 5000 ms and a pause at 8999 ms add 3. A pause
     * before any resume also adds nothing, because mBeginDlTime starts at 0.
     */
    public void pauseDownload() {
        if (mBeginDlTime != 0) {
            long time = System.currentTimeMillis();
            mDlDuration += (time - mBeginDlTime) / 1000;
            mBeginDlTime = 0;
        }
    }

    /**
     * Must be called to start timing a segment. A second call without a pause in between restarts
     * the segment and drops the time already elapsed in it.
     */
    public void resumeDownload() {
        mBeginDlTime = System.currentTimeMillis();
    }

    /**
     * The success flag is always stored. Only the DL state is promoted to DL_DONE, and only on
     * success; the other states are just logged.
     */
    public void endDlAction(boolean suc) {
        mDlSuccess = suc;
        if (mDlState == DL_STATE_DL) {
        	LogUtil.d(TAG, "+++endDlAction,DL_STATE_DL");
            if (suc) {
                mDlState = DL_STATE_DL_DONE;
            }
        } else if (mDlState == DL_STATE_CONNECT) {
        	LogUtil.d(TAG, "+++endDlAction,DL_STATE_CONNECT");
        } else {
        	LogUtil.d(TAG, "+++endDlAction,DL_STATE_NULL");
        }
    }

    public void setReason(int reason) {
        mReason = reason;
    }

    @Override
    public String getActionParams() {
        return getAction() + "&" +
                getSongUid(Long.toString(mDlSongUid)) + "&" +
                getSongVersion(mDlSongVersion) + "&" +
                getSinger(mDlSinger) + "&" +
                getTrackTitle(mDlTrackTitle) + "&" +
                getAlbum(mDlAlbum) + "&" +
                getDuration(mDlDuration) + "&" +
                getSuccess(mDlSuccess) + "&" + 
                getFrom(mDlFrom) + "&" + 
                getFrom2(mDlFrom2) + "&" + 
                getConnectTime(mDlConnectDuration) + "&" + 
                getConnectSuccess(mDlConnectSuccess)+ "&" + 
                getBeginTime(mDlBeginTime) + "&" + 
                getReason(mReason);
    }

    /**
     * 上传歌曲的ID
     * ＠param songId
     * return keyvalue normally, else "0" -- 如果songid 为空
     */
    private String getSongUid(String songId) {
        // songId comes from Long.toString, so it is never empty and the number itself is sent, for
        // example 0 when no song uid was set.
        String value = "0";
        if (!StringUtils.isEmpty(songId)) {
            value = songId;
        }
        return LogUrlHelper.getKeyAndValue(TAG_SONG_UID, value);
    }

    private String getSongVersion(String songVersion) {
        String value = "";
        if (!StringUtils.isEmpty(songVersion)) {
            value = songVersion;
        }
        return LogUrlHelper.getKeyAndValue(TAG_SONG_VERSION, value);
    }

    private String getSinger(String singer) {
        String value = "";
        if (!StringUtils.isEmpty(singer)) {
            value = singer;
        }
        return LogUrlHelper.getKeyAndValue(TAG_SINGER, value);
    }

    private String getTrackTitle(String title) {
        String value = "";
        if (!StringUtils.isEmpty(title)) {
            value = title;
        }
        return LogUrlHelper.getKeyAndValue(TAG_TRACK_TITLE, value);
    }

    private String getAlbum(String album) {
        String value = "";
        if (!StringUtils.isEmpty(album)) {
            value = album;
        }
        return LogUrlHelper.getKeyAndValue(TAG_ALBUM, value);
    }

    private String getFrom(String from) {
        String value = from;
        // The default "" fields reach this branch, so an unset source is sent as "其它".
        if (StringUtils.isEmpty(from)) {
            value = "其它";
        }
        return LogUrlHelper.getKeyAndValue(TAG_SONG_FROM, value);
    }

    private String getDuration(long duration) {
        // String.valueOf on a long is never empty, so pt is always the numeric seconds.
        String value = String.valueOf(duration);
        if (StringUtils.isEmpty(value)) {
            value = "";
        }
        return LogUrlHelper.getKeyAndValue(TAG_PLAYED_TIME, value);
    }

    private String getSuccess(boolean isSuccess) {
        return LogUrlHelper.getKeyAndValue(TAG_SUCCESS, isSuccess);
    }
    private String getFrom2(String from) {
        String value = from;
        if (StringUtils.isEmpty(from)) {
            value = "其它";
        }
        return LogUrlHelper.getKeyAndValue(TAG_SONG_FROM2, value);
    }

    /**
     * Clamped to 0 to MAX_CONNECT_TIME. For example, 45000 is sent as 30000 and -5 as 0.
     */
    private String getConnectTime(long time) {
        // The input is the whole-second connect time computed by endConnect.
        long value = time;
        if (value < 0) {
            value = 0;
        } else if (value > LogConstant.MAX_CONNECT_TIME ) { // 数值过大时取上限
            value = LogConstant.MAX_CONNECT_TIME;
        }
        return LogUrlHelper.getKeyAndValue(TAG_CONNECT_TIME, value);
    }
    private String getConnectSuccess(boolean isSuccess) {
        return LogUrlHelper.getKeyAndValue(TAG_CONNECT_SUCCESS, isSuccess);
    }

    private String getBeginTime(long time) {
        return LogUrlHelper.getKeyAndValue(TAG_BEGIN_TIME, time);
    }

    /**
     * Public, unlike the other pair builders, so code outside this class can format an error_code
     * pair.
     */
    public String getReason(int err) {
        return LogUrlHelper.getKeyAndValue(TAG_ERROR_CODE, err);
    }

    @Override
    public String getActionCode() {
    	return DOWNLOAD_ACTION;
    }
}
