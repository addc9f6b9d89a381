/*
 * Tracks one lyric download from connect to finish and formats it as a log query string. Callers
 * fill the public song fields, then call beginConnect, endConnect and endLyricAction in turn.
 * These calls move mLyricState through connect and download to done or fail, or back to null.
 * getActionParams turns the final state into the success flag and adds the connect duration and
 * begin time to the song details.
 */
package com.baidu.music.logic.log.Action;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.log.LogConstant;
import com.baidu.music.logic.log.LogUrlHelper;

public class LyricAction extends BaseAction
{
	private static final String TAG = "LyricAction";
	private static final String LYRIC_ACTION = "lrc";
	
	/**
	 * Shared by every instance. Each constructor raises it, so the first action gets id 1.
	 */
	private static long mLyricIdx = 0;
	
    public long mLyricId;
    
    public static final String TAG_SONG_UID = "suid";
    public static final String TAG_SINGER = "singer";
    public static final String TAG_TRACK_TITLE = "title";
    public static final String TAG_ALBUM = "album";
    public static final String TAG_SUCCESS = "s";
    public static final String TAG_CONNECT_TIME = "ct";       
    public static final String TAG_ERROR_CODE = "error_code";
    public static final String TAG_BEGIN_TIME = "st";	
    public static final String TAG_SONG_FROM = "from";
    public static final String TAG_SONG_VERSION = "svs";
    
    private static final int LYRIC_STATE_NULL = 0;
    private static final int LYRIC_STATE_CONNECT = 1;
    private static final int LYRIC_STATE_DL = 2; // 下载
    private static final int LYRIC_STATE_DL_DONE = 3;
    private static final int LYRIC_STATE_DL_FAIL = 4;
    
    public int mLyricState = LYRIC_STATE_NULL;
    /**
     * It stays -1 if beginConnect never runs, and a failed connect sets it to 0.
     */
    public long mLyricBeginTime = -1;	// 发出请求的时间
    public long mLyricConnectBegin = 0; // 建立连接的时间
    public long mLyricConnectDuration = 0;

    public long mLyricSongUid = 0;
    public String mLyricSongVersion;
    public String mLyricSinger = "";
    public String mLyricTrackTitle = "";
    public String mLyricAlbum = "";
    public String mLyricFrom = "";
    public String mLyricFrom2 = "";
    
    public LyricAction()
    {
    	mLyricIdx += 1;
    	mLyricId = mLyricIdx;
    	
    	mLyricState = LYRIC_STATE_NULL;
    }
    
    public void beginConnect()
    {        
        long now = System.currentTimeMillis();
        mLyricState = LYRIC_STATE_CONNECT;
        mLyricConnectBegin = now;
        mLyricBeginTime = now;
    }
    
    /**
     * On success the connect time is stored in truncated seconds (1,999 ms gives 1), and the begin
     * time moves to the end of the connect. A success without a prior beginConnect, or a clock
     * that did not move forward, drops the state to null. In the first of these cases the begin
     * time is also set to 0. A failed connect always sets the state to null and the begin time to
     * 0.
     */
    public void endConnect(boolean success)
    {       
        long now = System.currentTimeMillis();
        
        if (success) {
            // 进入下载状态
            mLyricState = LYRIC_STATE_DL ;
            
            // 统计连接事件，如果本地时间跳转，则重新计算请求发出时间
            if (mLyricConnectBegin <= 0)
            {
            	mLyricState = LYRIC_STATE_NULL;
            	mLyricBeginTime = 0;
            }
            else if (now > mLyricConnectBegin)
            {
            	mLyricConnectDuration = (now - mLyricConnectBegin)/1000;                		
                mLyricBeginTime = now;                
            }
            else
            {
            	mLyricState = LYRIC_STATE_NULL;            		
            }
        } else {            
	        mLyricState = LYRIC_STATE_NULL;
	        mLyricBeginTime = 0;
        }
    }
    
    /**
     * A failed download gets its own state here. States before download are only logged and left
     * unchanged, so a later getActionParams reports them as not successful.
     */
    public void endLyricAction(boolean success)
    {
        if (mLyricState == LYRIC_STATE_DL )
        {        	
        	LogUtil.d(TAG, "+++endLyricAction,LYRIC_STATE_DL");
            if (success)
            {           
                mLyricState = LYRIC_STATE_DL_DONE;
            } else
            {
                mLyricState = LYRIC_STATE_DL_FAIL;
            }                         
        }else if(mLyricState == LYRIC_STATE_CONNECT)
        {
        	LogUtil.d(TAG, "+++endLyricAction,LYRIC_STATE_CONNECT");
        }else
        {
        	LogUtil.d(TAG, "+++endLyricAction,Lyric_STATE_NULL");
        }
    }
	
	@Override
	public String getActionParams()
	{
		StringBuilder builder = new StringBuilder();
		builder.append(getAction());
		builder.append("&").append(getSongUid(Long.toString(mLyricSongUid)));
		builder.append("&").append(getSongVersion(mLyricSongVersion));
		builder.append("&").append(getSinger(mLyricSinger));
		builder.append("&").append(getTrackTitle(mLyricTrackTitle));
		builder.append("&").append(getAlbum(mLyricAlbum));
		// s is true only when endLyricAction saw a successful download. Every other state,
		// including a connect that never reached download, reports false.
		builder.append("&").append(getSuccess(mLyricState == LYRIC_STATE_DL_DONE));
		// This holds the whole seconds from endConnect. It stays 0 if the connect failed or the
		// clock did not advance.
		builder.append("&").append(getConnectTime(mLyricConnectDuration));
		builder.append("&").append(getFrom(mLyricFrom));
		// The begin time is raw milliseconds, or -1 or 0 when the connect steps did not complete.
		builder.append("&").append(getBeginTime(mLyricBeginTime));
		return builder.toString();
	}
	
	private String getSongUid(String songUid)
	{
		return LogUrlHelper.getKeyAndValue(TAG_SONG_UID, StringUtils.isEmpty(songUid) ? "0" : songUid);
	}
	
	private String getSongVersion(String songVersion)
	{
		return LogUrlHelper.getKeyAndValue(TAG_SONG_VERSION, StringUtils.isEmpty(songVersion) ? "" : songVersion);
	}
	
	private String getSinger(String singer)
	{
		return LogUrlHelper.getKeyAndValue(TAG_SINGER, StringUtils.isEmpty(singer) ? "" : singer);
	}
	
	private String getTrackTitle(String trackTitle)
	{
		return LogUrlHelper.getKeyAndValue(TAG_TRACK_TITLE, StringUtils.isEmpty(trackTitle) ? "" : trackTitle);
	}
	
	private String getAlbum(String album)
	{
		return LogUrlHelper.getKeyAndValue(TAG_ALBUM, StringUtils.isEmpty(album) ? "" : album);
	}
	
	/**
	 * An empty source is replaced by a fixed label, so the from field is never blank.
	 */
	private String getFrom(String from)
	{
		String value = from;
		if (StringUtils.isEmpty(from)) 
		{
			value = "其它";
		}
		return LogUrlHelper.getKeyAndValue(TAG_SONG_FROM, value);
	}
	
	private String getSuccess(boolean flag)
	{
		return LogUrlHelper.getKeyAndValue(TAG_SUCCESS, flag);
	}
	
	private String getConnectTime(long connectTime)
	{
		long value = connectTime;
		// Clamps to the range 0 to MAX_CONNECT_TIME. The input is in seconds, so the upper bound
		// only applies after more than 8 hours of connecting.
		if (value < 0)
		{
			value = 0;
		} 
		else if (value > LogConstant.MAX_CONNECT_TIME)
		{
			value = LogConstant.MAX_CONNECT_TIME;
		}
		return LogUrlHelper.getKeyAndValue(TAG_CONNECT_TIME, value);
	}
	
	private String getBeginTime(long beginTime) 
	{
		return LogUrlHelper.getKeyAndValue(TAG_BEGIN_TIME, beginTime);
	}
	
	@Override
	public String getActionCode()
	{
		return LYRIC_ACTION;
	}
}
