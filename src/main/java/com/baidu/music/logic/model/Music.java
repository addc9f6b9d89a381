/*
 * Maps one song from a server JSON object onto public fields, and holds that song's playable files
 * as a list of MusicFile. parse is the entry point: it first rebuilds the file list from "songurl"
 * when that key exists. It then reads song details from a nested "songinfo" object, or from the
 * object itself when that is absent. Several fields try more than one key, because different
 * payload shapes name the same value differently. calculateMemSize sums string lengths plus each
 * file's own estimate, and MusicList calls it for every song it holds.
 */
package com.baidu.music.logic.model;

import com.baidu.music.common.utils.CollectionUtil;
import com.baidu.music.common.utils.JSONHelper;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.TextUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class Music
 * 
 */
public class Music extends BaseObject {

    /**
     * Marker written to mAlbumNo when "album_no" is present but is not an integer, so callers can
     * tell it apart from a missing value, which leaves 0.
     */
    public static final int ALBUM_NO_NULL = 10000;

    // 每首歌曲的歌曲ID
    public String mId;

    /** 每首歌曲需要双保存文件信息, 存储path，品质等 **/
    public List<MusicFile> mMusicFiles = new ArrayList<MusicFile>();

    /** 歌词链接 **/
    public String mLrcLink;

    /** 大图链接 **/
    public String mPicBig;

    /** 小图链接 **/
    public String mPicSmall;

    /** 300x300 ***/
    public String mPicPremium;

    /** 1000x1000 ***/
    public String mPicHuge;

    /**
     * Filled from "pic_radio".
     */
    public String mPicRadio;

    /**
     * Filled from "pic_singer".
     */
    public String mArtistAvatar;

    /**
     * Filled from "pos".
     */
    public String mPosition;

    /** 歌曲来源 （0无效，1歌手，2推荐，3分类标签，4排行榜）	 **/
    public String mFrom;

    /** 系统定义的歌曲唯一UID,威客中的ting_uid **/
    public String mUid;

    /** song title,标题	 **/
    public String mTitle;

    /** artistname, 歌手名 **/
    public String mArtist;

    /** 歌手id **/
    public String mArtistId;

    /** 专辑id **/
    public String mAlbumId;

    /** 音轨号 **/
    public int mAlbumNo;

    /** 专辑标题, 专辑名称 **/
    public String mAlbumTitle;

    /** 语种 **/
    public String mLanguage;

    /** 国籍 **/
    public String mCountry;

    /** 作曲 **/
    public String mCompose;

    /** 歌曲发行时间 **/
    public String mPublishTime;

    /** 歌曲持续时间 **/
    public String mFileDuration;

    /** 版权公司 **/
    public String mCopyType;

    /** 作词 **/
    public String mLyricist;

    /** 地区  （中国大陆，欧美，港台，日韩） **/
    public String mArea;

    /** 版本 **/
    public String mVersion;

    /** 歌曲描述 **/
    public String mDescription;

    /** 歌曲在本系统内的唯一ID,荔枝的auto_id **/
    public String mAutoId;

    /** 数据更新时间 **/
    public String mUpdateDate;

    /** 0 正常, 1 新歌 **/
    public String mIsNew;

    /** 排行榜上升值  0不变, 负值降, 正值升 趋势  **/
    public String mRank;

    /** 1 配发 ,2 未配发 **/
    public String mResourceType;

    /**  物理关联状态 **/
    public String mRelateStatus;

    /**
     * Filled from "havehigh" with optInt, so a missing or non-numeric value gives 0.
     */
    public int mHaveHigh;

    /**
     * Raw "all_rate" string, stored without being split or checked.
     */
    public String mAllRates;

    // for favorites
    public long mFavTime;

    /** 歌曲计费 0-免费歌曲、1-购买公司批量收费的歌曲、2-优先购买的收费歌曲 **/
    public int mCharge;

    /** 歌曲的均衡风格 0-原声 1-动感 2-柔和 3-舞曲摇滚 4-爵士  5-流行 99-非法（此歌曲并发仅提供电台使用） **/
    public int mEqualizerType;

    /**
     * @param file
     */
    public void addItem(MusicFile file) {
        // Appends to whatever list mMusicFiles holds at the moment, which may be one installed by
        // setItems or parse.
        mMusicFiles.add(file);
    }

    public List<MusicFile> getItems() {
        return mMusicFiles;
    }

    /**
     * Replaces the list reference rather than copying it, so later changes through either
     * reference are shared.
     */
    public void setItems(List<MusicFile> items) {
        mMusicFiles = items;
    }

    @Override
    public String toString() {
        return "Music [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription + ", mSongId=" + mId
                + ", mLrcLink=" + mLrcLink + ", mPicBig=" + mPicBig + ", mPicSmall=" + mPicSmall + ", mUid=" + mUid
                + ", mTitle=" + mTitle + ", mArtist=" + mArtist + ", mArtistId=" + mArtistId + ", mAlbumId="
                + mAlbumId + ", mAlbumNo=" + mAlbumNo + ", mAlbumTitle=" + mAlbumTitle + ", mLanguage=" + mLanguage
                + ", mCountry=" + mCountry + ", mCompose=" + mCompose + ", mPublishTime=" + mPublishTime
                + ", mFileDuration=" + mFileDuration + ", mCopyType=" + mCopyType + ", mSongWriting=" + mLyricist
                + ", mArea=" + mArea + ", mVersion=" + mVersion + ", mDescription=" + mDescription + ", mAutoId="
                + mAutoId + ", mUpdateDate=" + mUpdateDate + ", mIsNew=" + mIsNew + ", mRank=" + mRank
                + ", mResouceType=" + mResourceType + ", mRelateStatus=" + mRelateStatus + ", mMusicFiles="
                + mMusicFiles + "]";
    }

    @Override
    public long calculateMemSize() {
        // The estimate counts characters of the strings listed below, not bytes, and a null field
        // adds 0.
        long size = 0;
        size += (mId == null ? 0 : mId.length());
        size += (mLrcLink == null ? 0 : mLrcLink.length());
        size += (mPicBig == null ? 0 : mPicBig.length());
        size += (mPicSmall == null ? 0 : mPicSmall.length());
        size += (mUid == null ? 0 : mUid.length());
        size += (mTitle == null ? 0 : mTitle.length());
        size += (mArtist == null ? 0 : mArtist.length());
        size += (mArtistId == null ? 0 : mArtistId.length());
        size += (mAlbumId == null ? 0 : mAlbumId.length());
        size += (mAlbumTitle == null ? 0 : mAlbumTitle.length());
        size += (mLanguage == null ? 0 : mLanguage.length());
        size += (mCountry == null ? 0 : mCountry.length());
        size += (mCompose == null ? 0 : mCompose.length());
        size += (mPublishTime == null ? 0 : mPublishTime.length());
        size += (mFileDuration == null ? 0 : mFileDuration.length());
        size += (mCopyType == null ? 0 : mCopyType.length());
        size += (mLyricist == null ? 0 : mLyricist.length());
        size += (mArea == null ? 0 : mArea.length());
        size += (mVersion == null ? 0 : mVersion.length());
        size += (mDescription == null ? 0 : mDescription.length());
        size += (mAutoId == null ? 0 : mAutoId.length());
        size += (mUpdateDate == null ? 0 : mUpdateDate.length());
        size += (mIsNew == null ? 0 : mIsNew.length());
        size += (mRank == null ? 0 : mRank.length());
        size += (mResourceType == null ? 0 : mResourceType.length());
        size += (mRelateStatus == null ? 0 : mRelateStatus.length());

        // A null or empty file list adds nothing, and null entries inside the list are skipped.
        if (!CollectionUtil.isEmpty(mMusicFiles)) {
            for (MusicFile file : mMusicFiles) {
                if (file != null) {
                    size += file.calculateMemSize();
                }
            }
        }
        return size;
    }

    @Override
    protected void parse(JSONObject object) {
        if (object != null) {
            // The file list is replaced only when "songurl" exists. Otherwise the files already on
            // this object stay as they are.
            if (object.has("songurl")) {
                JSONObject urlObject = object.optJSONObject("songurl");
                JSONArray array = null;
                if (urlObject != null) {
                    array = urlObject.optJSONArray("url");
                }
                JSONHelper<MusicFile> jsonHelper = new JSONHelper<MusicFile>();
                List<MusicFile> files = jsonHelper.parseJSONArray(array, new MusicFile());
                setItems(files);
            }
            // Falling back to the outer object lets both nested {"songinfo":{...}} payloads and
            // flat song objects fill the same fields.
            JSONObject infoObject = object.optJSONObject("songinfo");
            if (infoObject == null) {
                infoObject = object;
            }

            // With org.json, optString returns an empty string for a missing key, so each fallback
            // below fires on an absent key as well as an empty one. The order of preference is
            // song_id, then songid, then id.
            mId = infoObject.optString("song_id");
            if (TextUtil.isEmpty(mId)) {
                mId = infoObject.optString("songid");
            }

            if (TextUtil.isEmpty(mId)) {
                mId = infoObject.optString("id");
            }

            mTitle = infoObject.optString("title");
            // The title is stripped of em tags before the emptiness check, but a value taken from
            // the "songname" fallback is kept as it is.
            mTitle = filterEmTag(mTitle);
            if (TextUtil.isEmpty(mTitle)) {
                mTitle = infoObject.optString("songname");
            }

            // Keys are tried in the order artist_name, artistname, author, artist. The em-tag
            // filter then runs once on whichever value won.
            mArtist = infoObject.optString("artist_name");

            if (TextUtil.isEmpty(mArtist)) {
                mArtist = infoObject.optString("artistname");
            }

            if (TextUtil.isEmpty(mArtist)) {
                mArtist = infoObject.optString("author");
            }

            if (TextUtil.isEmpty(mArtist)) {
                mArtist = infoObject.optString("artist");
            }
            mArtist = filterEmTag(mArtist);

            mUid = infoObject.optString("ting_uid");
            mArtistId = infoObject.optString("artist_id");

            mAlbumId = infoObject.optString("album_id");
            mLrcLink = infoObject.optString("lrclink");
            // Both album keys go through filterEmTag, so an empty title ends as null rather than
            // "".
            mAlbumTitle = filterEmTag(infoObject.optString("album_title"));
            if (TextUtil.isEmpty(mAlbumTitle)) {
                mAlbumTitle = filterEmTag(infoObject.optString("album"));
            }

            mLanguage = infoObject.optString("language");

            /** 歌曲封面 **/
            mPicBig = infoObject.optString("pic_big");
            // "pic_s500" is used only when "pic_big" is missing or empty.
            if (TextUtil.isEmpty(mPicBig)) {
                mPicBig = infoObject.optString("pic_s500");
            }
            mPicSmall = infoObject.optString("pic_small");

            mPicPremium = infoObject.optString("pic_premium");

            mPicHuge = infoObject.optString("pic_huge");

            mPicRadio = infoObject.optString("pic_radio");
            /**  歌手头像 **/
            mArtistAvatar = infoObject.optString("pic_singer");

            mCountry = infoObject.optString("country");
            mCompose = infoObject.optString("compose");
            mPosition = infoObject.optString("pos");
            mLyricist = infoObject.optString("songwriting");
            mArea = infoObject.optString("area");
            mPublishTime = infoObject.optString("publishtime");
            mFileDuration = infoObject.optString("file_duration");
            // An empty "album_no" leaves mAlbumNo untouched, which is 0 on a fresh object. For
            // example, "7" gives 7, while "7a" throws NumberFormatException and sets
            // ALBUM_NO_NULL.
            try {
                String number = infoObject.optString("album_no");
                if (!StringUtils.isEmpty(number)) {
                    mAlbumNo = Integer.parseInt(infoObject.optString("album_no"));
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                mAlbumNo = ALBUM_NO_NULL;
            }

            // "versions" takes priority over "version".
            mVersion = infoObject.optString("versions");
            if (TextUtil.isEmpty(mVersion)) {
                mVersion = infoObject.optString("version");
            }
            mDescription = infoObject.optString("song_desc");
            mCopyType = infoObject.optString("copy_type");
            mAutoId = infoObject.optString("auto_id");
            mUpdateDate = infoObject.optString("update_date");
            mIsNew = infoObject.optString("is_new");
            mRank = infoObject.optString("rank_change");
            mResourceType = infoObject.optString("resource_type");
            mRelateStatus = infoObject.optString("relate_status");
            mHaveHigh = infoObject.optInt("havehigh");
            mHaveHigh = infoObject.optInt("havehigh");
            mAllRates = infoObject.optString("all_rate");
            mCharge = infoObject.optInt("charge");
            // optLong gives 0 when "createtime" is missing, so a song that was never favourited
            // has mFavTime 0.
            mFavTime = infoObject.optLong("createtime");
            // An absent "play_type" gives 99, the value the field comment lists as invalid. A
            // present but non-numeric value goes through optInt and becomes 0.
            if (infoObject.has("play_type")) {
                mEqualizerType = infoObject.optInt("play_type");
            } else {
                mEqualizerType = 99;
            }
        }
    }

    /**
     * Returns null for empty input; otherwise it removes every "<em>", "</em>" and any "<" plus
     * one character plus "em>". For example, "Love <em>Song</em>" becomes "Love Song".
     */
    private String filterEmTag(String filterString) {
        if (TextUtil.isEmpty(filterString)) {
            return null;
        }
        return filterString.replaceAll("(<.em>)|(<em>)|(</em>)", "");
    }

}
