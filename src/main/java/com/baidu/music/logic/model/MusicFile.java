/*
 * Describes one playable or downloadable file of a song: its bitrate, link, extension, size,
 * duration, a quality code and a replay-gain level. parse fills the fields from one JSON object,
 * and Music builds a list of these objects from its "songurl" array. isHighQuality and
 * isNormalQuality only compare mQuality with the constants declared here.
 */
package com.baidu.music.logic.model;

import org.json.JSONObject;

/**
 * Class MusicFile 
 * 
 */
public class MusicFile extends BaseObject {

    /** 普通品质 **/
    public static final int QUALITY_NORMAL = 1;

    /** 高品质 **/
    public static final int QUALITY_HIGH = 2;

    /** 未知品质 **/
    public static final int QUALITY_OTHER = 0;

    /** 无损品质目前下载： 普通、流畅、高品质 ,因为目前有乐库来源的下载 所以2表示无损 **/
    public static final String SUPER_HIGH_QUALITY = "2";

    /** 码率 **/
    public String mFileBitrate;

    /** 播放下载地址 **/
    public String mFileLink;

    /** 文件扩展名 **/
    public String mFileExt;

    /**  试听类型 0 可下载, 1 仅试听  **/
    public String mIsUditionUrl;

    /** 文件大小 **/
    public String mFileSize;

    /** 文件时长 **/
    public String mFileDuration;
    
    /** 音量均衡，小于99为已经标准化，分别表示标准化偏移值    大于等于99为未标准化 **/
    public double mReplayGainLevel;

    /** 各个码率文件的短链接 **/
    public String mShowLink;

    /** 0 其他, 1 普通, 2 高品质 **/
    public int mQuality;

    /**
     * After parse this is never null, because optInt yields 0 for a missing key and that 0 is
     * autoboxed.
     */
    public Integer preload;

    @Override
    public String toString() {
        return "AudioFile [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription + ", mFileBitrate="
                + mFileBitrate + ", mFileLink=" + mFileLink + ", mFileExt=" + mFileExt + ", mIsUditionUrl="
                + mIsUditionUrl + ", mFileSize=" + mFileSize + ", mFileDuration=" + mFileDuration + ", preload=" + preload + "]";
    }

    /** 品质是否显示为高品质 **/
    public boolean isHighQuality() {
        return mQuality == QUALITY_HIGH;
    }

    /** 品质是否显示为普通品质 **/
    public boolean isNormalQuality() {
        return mQuality == QUALITY_NORMAL;
    }

    @Override
    public long calculateMemSize() {
        // Only six string fields are counted. mShowLink, mQuality, mReplayGainLevel and preload
        // add nothing.
        long size = 0;
        size += (mFileBitrate == null ? 0 : mFileBitrate.length());
        size += (mFileLink == null ? 0 : mFileLink.length());
        size += (mFileExt == null ? 0 : mFileExt.length());
        size += (mIsUditionUrl == null ? 0 : mIsUditionUrl.length());
        size += (mFileSize == null ? 0 : mFileSize.length());
        size += (mFileDuration == null ? 0 : mFileDuration.length());
        return size;
    }

    @Override
    protected void parse(JSONObject object) {
        if (object != null) {
            mFileBitrate = object.optString("file_bitrate");
            mFileLink = object.optString("file_link");
            mFileExt = object.optString("file_extension");
            mFileSize = object.optString("file_size");
            mIsUditionUrl = object.optString("is_udition_url");
            mShowLink = object.optString("show_link");
            mFileDuration = object.optString("file_duration");
            // A missing "down_type" gives 0, which equals QUALITY_OTHER, so neither isHighQuality
            // nor isNormalQuality is true.
            mQuality = object.optInt("down_type");
            preload = object.optInt("preload");
            // When the key exists but its value is not a number, org.json's optDouble returns NaN.
            if(object.has("replay_gain")){
            	mReplayGainLevel = object.optDouble("replay_gain");
            }else{
            	mReplayGainLevel = 1.77;//1.77 说明该歌曲接口没有返回具体的音量均衡数
            }
        }
    }

}
