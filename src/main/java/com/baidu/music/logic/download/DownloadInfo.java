package com.baidu.music.logic.download;

import com.baidu.music.logic.model.DownloadEntry;

/**
 * Mutable record of one download task, with public fields read and written directly. mData,
 * mSongVersion, mBitRate and isExist are left for callers to fill in.
 */
public class DownloadInfo {
	
	public long mSongId;
	public int mId;
	public String mUrl;
	public String mData;//songpath
	public String mUrlMd;
	public String mFileName;
	public String mTrackTitle;
	public String mArtist;
	public String mAlbum;
	public int mQuality;
	public String mSingerImg;
	public String mAlbumImg;
	public String mLyricUrl;
	
	public String mSavePath;
	public String mSaveName;
	public String mPostFix;
	public boolean mMediaScanned;
	
	public long mAddedTime;
	public long mLastMod;
	public int mVisibility;
	public int mControl;
	public int mStatus;

	public long mTotalBytes;
	public long mCurrentBytes;

	/**
	 * Volatile so a flag set on one thread is seen by others; it does not make a read-then-set
	 * pair atomic.
	 */
	public volatile boolean mHasActiveThread;

	/**
	 * Every constructor overwrites these two false defaults with its last two arguments.
	 */
	public boolean mIsFavDownload = false;	//是否是收藏下载过来的任务
	public boolean mIsBatchDownload = false;//是否是批量下载过来的任务
	public DownloadEntry mSongDetail;
	
	public String mSongVersion;
	
	/**
	 * Every constructor overwrites this default and the replay gain below with the caller's
	 * argument.
	 */
	public int mEqualizerType = 1;
	public double mReplayGainLevel = 1.77;
	/**
	 * No constructor assigns this, so it stays "128" until set directly.
	 */
	public String mBitRate = "128"; //歌曲码率
	
	public String mFrom;
	public boolean isExist;
	
	/**
	 * Constructor
	 * @param id
	 * @param url
	 * @param urlMd
	 * @param trackTitle
	 * @param artist
	 * @param album
	 * @param singerImg
	 * @param albumImg
	 * @param lyricUrl
	 * @param savePath
	 * @param fileName
	 * @param saveName
	 * @param postFix
	 * @param addedTime
	 * @param lastMod
	 * @param visibility
	 * @param control
	 * @param status
	 * @param totalBytes
	 * @param curBytes
	 * @param mediaScanned
	 * @param songId
	 * @param quality
	 * @param equalizerType
	 * @param replayGainLevel
	 * @param isFavDownload
	 * @param isBatachDownload
	 */
	public DownloadInfo(final int id, final String url, final String urlMd,
			final String trackTitle, final String artist, final String album,
			String singerImg, String albumImg, String lyricUrl,
			final String savePath, final String fileName,
			final String saveName, final String postFix, final long addedTime,
			final long lastMod, final int visibility, final int control,
			final int status, final long totalBytes, final long curBytes,
			final boolean mediaScanned, final long songId,
			int quality, int equalizerType,
			double replayGainLevel, boolean isFavDownload, boolean isBatachDownload) {
		// Many neighbouring parameters share the String type, so swapped arguments still compile;
		// keep call sites in the declared order. This overload leaves mFrom and mSongDetail null.
		mId = id;
		mUrl = url;
		mUrlMd = urlMd;
		mTrackTitle = trackTitle;
		mArtist = artist;
		mAlbum = album;
		mSingerImg = singerImg;
		mAlbumImg = albumImg;
		mLyricUrl = lyricUrl;

		mSavePath = savePath;
		mFileName = fileName;
		mSaveName = saveName;
		mPostFix = postFix;
		mLastMod = lastMod;
		mAddedTime = addedTime;

		mVisibility = visibility;
		mControl = control;
		mStatus = status;
		mTotalBytes = totalBytes;
		mCurrentBytes = curBytes;
		mMediaScanned = mediaScanned;
		mSongId = songId;
		mQuality = quality;
		mEqualizerType = equalizerType;
		mReplayGainLevel = replayGainLevel;
		mIsFavDownload = isFavDownload;
		mIsBatchDownload = isBatachDownload;
	}
	
	/**
	 * 
	 * @param id
	 * @param url
	 * @param urlMd
	 * @param trackTitle
	 * @param artist
	 * @param album
	 * @param singerImg
	 * @param albumImg
	 * @param lyricUrl
	 * @param savePath
	 * @param fileName
	 * @param saveName
	 * @param postFix
	 * @param addedTime
	 * @param lastMod
	 * @param visibility
	 * @param control
	 * @param status
	 * @param totalBytes
	 * @param curBytes
	 * @param mediaScanned
	 * @param songId
	 * @param from
	 * @param equalizerType
	 * @param replayGainLevel
	 * @param isFavDownload
	 * @param isBatachDownload
	 */
	public DownloadInfo(final int id, final String url, final String urlMd,
			final String trackTitle, final String artist, final String album,
			String singerImg, String albumImg, String lyricUrl,
			final String savePath, final String fileName,
			final String saveName, final String postFix, final long addedTime,
			final long lastMod, final int visibility, final int control,
			final int status, final long totalBytes, final long curBytes,
			final boolean mediaScanned, final long songId, String from, int equalizerType,
			double replayGainLevel, boolean isFavDownload, boolean isBatachDownload) {
		// This overload takes from in place of quality, so mQuality stays 0 and mSongDetail stays
		// null.
		mId = id;
		mUrl = url;
		mUrlMd = urlMd;
		mTrackTitle = trackTitle;
		mArtist = artist;
		mAlbum = album;
		mSingerImg = singerImg;
		mAlbumImg = albumImg;
		mLyricUrl = lyricUrl;

		mSavePath = savePath;
		mFileName = fileName;
		mSaveName = saveName;
		mPostFix = postFix;
		mLastMod = lastMod;
		mAddedTime = addedTime;

		mVisibility = visibility;
		mControl = control;
		mStatus = status;
		mTotalBytes = totalBytes;
		mCurrentBytes = curBytes;
		mMediaScanned = mediaScanned;
		mSongId = songId;
		mFrom = from;
		mEqualizerType = equalizerType;
		mReplayGainLevel = replayGainLevel;
		mIsFavDownload = isFavDownload;
		mIsBatchDownload = isBatachDownload;
	}
	
	/**
	 * 
	 * @param id
	 * @param url
	 * @param urlMd
	 * @param trackTitle
	 * @param artist
	 * @param album
	 * @param singerImg
	 * @param albumImg
	 * @param lyricUrl
	 * @param savePath
	 * @param fileName
	 * @param saveName
	 * @param postFix
	 * @param addedTime
	 * @param lastMod
	 * @param visibility
	 * @param control
	 * @param status
	 * @param totalBytes
	 * @param curBytes
	 * @param mediaScanned
	 * @param songId
	 * @param from
	 * @param quality
	 * @param songDetail
	 * @param equalizerType
	 * @param replayGainLevel
	 * @param isFavDownload
	 * @param isBatachDownload
	 */
	public DownloadInfo(final int id, final String url, final String urlMd,
			final String trackTitle, final String artist, final String album,
			String singerImg, String albumImg, String lyricUrl,
			final String savePath, final String fileName,
			final String saveName, final String postFix, final long addedTime,
			final long lastMod, final int visibility, final int control,
			final int status, final long totalBytes, final long curBytes,
			final boolean mediaScanned, final long songId, String from, int quality,
			DownloadEntry songDetail, int equalizerType,
			double replayGainLevel, boolean isFavDownload, boolean isBatachDownload) {
		// This is the only overload that sets mFrom, mQuality and mSongDetail together.
		mId = id;
		mUrl = url;
		mUrlMd = urlMd;
		mTrackTitle = trackTitle;
		mArtist = artist;
		mAlbum = album;
		mSingerImg = singerImg;
		mAlbumImg = albumImg;
		mLyricUrl = lyricUrl;

		mSavePath = savePath;
		mFileName = fileName;
		mSaveName = saveName;
		mPostFix = postFix;
		mLastMod = lastMod;
		mAddedTime = addedTime;

		mVisibility = visibility;
		mControl = control;
		mStatus = status;
		mTotalBytes = totalBytes;
		mCurrentBytes = curBytes;
		mMediaScanned = mediaScanned;
		mSongId = songId;
		mFrom = from;
		mQuality = quality;
		mSongDetail = songDetail;
		mEqualizerType = equalizerType;
		mReplayGainLevel = replayGainLevel;
		mIsFavDownload = isFavDownload;
		mIsBatchDownload = isBatachDownload;
	}

	/**
	 * Any control value other than 1 or 2 lets the task start, including 0, which is what an unset
	 * int field holds.
	 */
	public boolean isReadyToStart() {
		return mControl != 1
				&& mControl != 2;
	}

	/**
	 * 检测是否需要通知栏
	 */
	public boolean hasCompletionNotification() {
		// Both conditions must hold: a completed status alone gives false unless visibility is
		// exactly 1, and any other visibility value also gives false.
		return (DownloadHelper.isStatusCompleted(mStatus) && mVisibility == 1);
	}
}
