/*
 * Models one playable or listable item, such as a local file, an online song or an artist entry,
 * as a serializable bag of public fields. Each constructor copies one source object's fields into
 * the matching slots, and fields it does not touch keep their declared defaults. Identity for
 * equals and hashCode rests only on mIdInMusicInfo and mMusicType. The private mPlayType field is
 * fixed at construction and read through isOnline and getPlayType. The static channel-id fields
 * are shared by every instance.
 */
package com.baidu.music.logic.model;

import android.graphics.drawable.Drawable;

import com.baidu.music.common.config.WebConfig;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.ui.favorites.FavoriteSong;

import java.io.Serializable;
import java.util.HashMap;

public class BaiduMp3MusicFile implements Serializable {

    /**
     * Values for mDataType, which starts at -1 until a caller assigns one of these.
     */
    public static final int DATA_TYPE_LOCAL = 100;
    public static final int DATA_TYPE_ONLINE = 200;
    public static final int DATA_TYPE_DIYALBUM_LIST = 201;
    public static final int DATA_TYPE_MYFAV = 300;

    /**
     * Charge states, compared against mCharge values copied from songlist, favorite and rank
     * sources.
     */
    public static final int ALL_FREE = 0;
    public static final int ALL_NEED_PAY = 1;
    public static final int QUALITY_NEED_PAY = 2;

    public static final int NORMAL_QUALITY = 0;
    public static final int HIGH_QUALITY = 2;
    public static final int SUPER_HIGH_QUALITY = 2;

    public int mDataType = -1;
    public long mId_1;
    public long mId_2;
    public Drawable mIcon;
    public String mTrackName;
    public String mArtistName;
    public String mAlbumName;
    public long mAlbumId;
    public String mSongTotal;
    public String mOnlineUrl;
    public String mRealUrl;
    public String mShowUrl;
    public String mResourceType;
    public String mSingerImage;
    public String mAlbumImage;
    public String mLyricLink;
    public String mLyricPath;
    public String mImagePath;
    public String mSongCopyType;

    public boolean mIs1stPublishAlbum;
    public boolean mIsRecmMisAlbum;
    public HashMap<String, String> mExtras;

    /**
     * Lower bounds of the id ranges; the static counters below start at these values.
     */
    public static final int MIN_PUBLICCHANNEL_ID = 20000;
    public static final int MIN_ARTISTCHANNEL_ID = 30000;
    public static final int MIN_PERSONALCHANNEL_ID = 40000;
    public static final int MIN_FAVCHANNEL_ID = 50000;
    public static final int MIN_FAV_ID = 50000;
    public static final int MIN_ONLINE_ID = 60000;

    public static final byte TYPE_COPY_1 = 0x00;
    public static final byte TYPE_COPY_2 = 0x01;
    public static final byte TYPE_COPY_3 = 0x02;
    public static final byte TYPE_COPY_4 = 0x03;

    public static final int MUSIC_TYPE_LOCAL = 0;
    public static final int MUSIC_TYPE_ONLINE = 1;
    public static final int MUSIC_TYPE_MYFAV = 2;
    public static final int MUSIC_TYPE_RADIO = 3;

    /**
     * Static, so one value per process is shared by all instances, not stored per song.
     */
    public static int mPublicChannelIdInMusicInfo = MIN_PUBLICCHANNEL_ID;
    public static int mArtistChannelIdInMusicInfo = MIN_ARTISTCHANNEL_ID;
    public static int mPersonalChannelIdInMusicInfo = MIN_PERSONALCHANNEL_ID;
    public static int mFavChannelIdInMusicInfo = MIN_FAVCHANNEL_ID;
    public static int mMyFavInMusicInfo = MIN_FAV_ID;
    public static int mOnlineIdInMusicInfo = MIN_ONLINE_ID;

    public long mIdInMusicInfo; // id for id-musicinfo db table
    public int mMusicType;

    public String mPath;
    public long mDuration;
    public String mFileExt;
    public String mSongVersion;

    public String mFrom; // source list of the song, e.g. songlist or rank list id
    public String mPvTag;
    public long mSongOnlineId;
    public String mSongIsNew;
    public String mSongRank;
    public String mAlbumTime;
    /**
     * haveSuperHighQuality compares this against SUPER_HIGH_QUALITY.
     */
    public int mHaveHigh = 0;
    public String mAllRates = ""; // bitrate's split as ,
    public int mCharge = 0;
    public int mQuality = 0;
    public int mBitRate;
    public int mFavType;
    public boolean mIsFavDownload = false;// true:Fav Download ; false:
                                          // NormalDownload
    public boolean mIsBatchDownload = false;
    public boolean mIsDownLoadPause = false;
    public int mAlbumNo;

    /**
     * Read by hasArtist and hasAlbum: "0" means both, "1" artist only, "2" album only, and the
     * default "3" means neither.
     */
    public String mRelateStatus = "3";

    public BaiduMp3MusicFile() {
    }

    /**
     * mIdInMusicInfo is set here but mMusicType stays 0, and equals and hashCode depend on both.
     */
    public BaiduMp3MusicFile(long id, String path, String trackname, String artist, String album,
            long time) {
        mIdInMusicInfo = id;
        mPath = path;
        mTrackName = trackname;
        mArtistName = artist;
        mAlbumName = album;
        mDuration = time;
    }

    /**
     * Reuses song slots for an artist: the artist name goes into mTrackName, the avatars go into
     * the image fields, and the counts go into mExtras.
     */
    public BaiduMp3MusicFile(Artist data) {

        try {
            // If parsing throws NumberFormatException, the error is logged and mId_1 keeps 0, so
            // the URL below ends with "&tinguid=0".
            mId_1 = StringUtils.parseLong(data.mUid);
        } catch (NumberFormatException e) {
            LogUtil.e("BaiduMp3MusicFile",
                    "NumberFormatException haid.mTingUid :" + data.mUid, e);
        }
        mTrackName = data.mName;
        mSingerImage = data.mAvatarSmall;
        mAlbumImage = data.mAvatarMiddle;

        mExtras = new HashMap<String, String>();
        mExtras.put("albums_total", data.mAlbumCount);
        mExtras.put("songs_total", data.mMusicCount);
        // The artist id is appended as a query parameter to the configured album URL.
        mOnlineUrl = WebConfig.getGetArtistAlbumUrl() + "&tinguid=" + mId_1;
    }

    /**
     * From Songlist.SonglistItem
     * @param data the songlist item
     * @param id of this songlist
     */
    public BaiduMp3MusicFile(Songlist.SonglistItem data, int id) {
        // The song id fills both mIdInMusicInfo and mId_1, so equality follows the online song id.
        mIdInMusicInfo = data.songId;
        mId_1 = data.songId;
        mTrackName = data.title;
        mAlbumName = data.album;
        mArtistName = data.author;
        mHaveHigh = data.haveHigh;
        mCharge = data.charge;
        mAllRates = data.bitrate;
        // mFrom is a fixed label, a hyphen and the songlist id; for example, id 12 gives the label
        // followed by "-12".
        mFrom = "歌单-" + id;
        // Marks the item online so that isOnline returns true.
        mPlayType = PlayType.ONLINE;
    }

    /** From Song in music lib */
    public BaiduMp3MusicFile(FavoriteSong data) {
        // Keeps the favorites database row id as well as the song id, and copies the local path so
        // the file can be found on disk.
        mMusicInfoDbId = data.musicinfoId;
        mIdInMusicInfo = data.songId;
        mId_1 = data.songId;
        mTrackName = data.title;
        mArtistName = data.artist;
        mAlbumName = data.album;
        mHaveHigh = data.havahigh;
        mCharge = data.charge;
        mAllRates = data.allBitrates;
        mPath = data.path;
    }

    /**
     * From RankDetailList.RankSongList
     * @param data the rank list song
     * @param rankListId the rank list id
     */
    public BaiduMp3MusicFile(String rankListId, RankDetailList.RankSongList data) {
        // Starts at -1, so an unparseable id leaves -1 in both id fields instead of failing the
        // constructor.
        Long songid = -1L;
        try {
            songid = StringUtils.parseLong(data.songId);
        } catch (NumberFormatException e) {
            LogUtil.e("BaiduMp3MusicFile",
                    "NumberFormatException haid.mTingUid :" + data.songId, e);
        }
        mIdInMusicInfo = songid;
        mId_1 = songid;
        mTrackName = data.title;
        mAlbumName = data.album;
        mArtistName = data.author;
        mHaveHigh = data.haveHigh;
        mCharge = data.charge;
        mAllRates = data.bitrate;
        // Same pattern as the songlist case, but with the rank list's label and its string id.
        mFrom = "榜单-" + rankListId;
        mPlayType = PlayType.ONLINE;
    }

    /**
     * Leaves mPlayType at LOCAL and all ids at 0.
     */
    public BaiduMp3MusicFile(String path, String trackname, String artist, String album) {
        mPath = path;
        mTrackName = trackname;
        mArtistName = artist;
        mAlbumName = album;
    }

    /**
     * 有艺术家
     */
    public boolean hasArtist() {
        LogUtil.v("dev_user", "hasArtist: " + mRelateStatus);
        // Uses constant-first equals, so a null mRelateStatus yields false instead of throwing.
        return "0".equals(mRelateStatus) || "1".equals(mRelateStatus);
    }

    /**
     * 有专辑
     */
    public boolean hasAlbum() {
        LogUtil.v("dev_user", "hasAlbum: " + mRelateStatus);
        return "0".equals(mRelateStatus) || "2".equals(mRelateStatus);
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails instanceof, so it returns false.
        if (!(obj instanceof BaiduMp3MusicFile)) {
            return false;
        }

        final BaiduMp3MusicFile musicInfo = (BaiduMp3MusicFile) obj;
        // Only the two identity fields count, so two instances with different titles or paths but
        // the same id and type are equal.
        return (musicInfo.mIdInMusicInfo == this.mIdInMusicInfo)
                && (musicInfo.mMusicType == this.mMusicType);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id the way Long.hashCode does, then mixes in the type; for example, id
        // 5 with type 1 gives 31*5+1 = 156.
        return 31 * (int) (mIdInMusicInfo ^ (mIdInMusicInfo >>> 32)) + mMusicType;
    }

    public DownloadEntry mSongDetailData;

    public static enum PlayType {
        LOCAL, ONLINE, RADIO;
    }

    /**
     * Defaults to LOCAL; within the shown code, only the songlist and rank-list constructors
     * change it, setting ONLINE.
     */
    private PlayType mPlayType = PlayType.LOCAL;

    public boolean haveSuperHighQuality() {
        return mHaveHigh == SUPER_HIGH_QUALITY;
    }

    public boolean isOnline() {
        // RADIO counts as online as well as ONLINE.
        return (mPlayType != PlayType.LOCAL);
    }

    public PlayType getPlayType() {
        return mPlayType;
    }

    public int mEqualizerType = 1; // for song equalizer_type
    /**
     * Per-song playback defaults that are kept until other code overwrites them.
     */
    public double mReplayGainLevel = 1.77;
    public long mListId = -100;
    /**
     * -1 means no favorites database row; the FavoriteSong constructor fills it in.
     */
    public long mMusicInfoDbId = -1;

    @Override
    public String toString() {
        return "BaiduMp3MusicFile [mDataType=" + mDataType + ", mId_1=" + mId_1 + ", mId_2="
                + mId_2 + ", mIcon=" + mIcon + ", mTrackName=" + mTrackName + ", mArtistName="
                + mArtistName + ", mAlbumName=" + mAlbumName + ", mAlbumId=" + mAlbumId
                + ", mSongTotal=" + mSongTotal + ", mOnlineUrl=" + mOnlineUrl + ", mRealUrl="
                + mRealUrl + ", mShowUrl=" + mShowUrl + ", mResourceType=" + mResourceType
                + ", mSingerImage=" + mSingerImage + ", mAlbumImage=" + mAlbumImage
                + ", mLyricLink=" + mLyricLink + ", mLyricPath=" + mLyricPath + ", mImagePath="
                + mImagePath + ", mSongCopyType=" + mSongCopyType + ", mIs1stPublishAlbum="
                + mIs1stPublishAlbum + ", mIsRecmMisAlbum=" + mIsRecmMisAlbum + ", mExtras="
                + mExtras + ", mIdInMusicInfo=" + mIdInMusicInfo + ", mMusicType=" + mMusicType
                + ", mPath=" + mPath + ", mDuration=" + mDuration + ", mFileExt=" + mFileExt
                + ", mSongVersion=" + mSongVersion + ", mFrom=" + mFrom + ", mPvTag=" + mPvTag
                + ", mSongOnlineId=" + mSongOnlineId + ", mSongIsNew=" + mSongIsNew + ", mSongRank="
                + mSongRank + ", mAlbumTime=" + mAlbumTime + ", mHaveHigh=" + mHaveHigh
                + ", mCharge=" + mCharge + ", mQuality=" + mQuality + ", mSongDetailData="
                + mSongDetailData + ", mPlayType=" + mPlayType + "]";
    }

    public Integer mStreamPreload;
}
