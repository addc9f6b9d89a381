/*
 * Holds one album's metadata and an optional song list, filled by parse from a JSON response whose
 * album fields sit either under an "albumInfo" object or at the top level. parse tries several
 * alternative key names for some fields, so one class can read differently shaped responses. It
 * replaces mItems with the parsed songs only when a "songlist" key is present. calculateMemSize
 * then estimates the footprint from string lengths plus each song's own estimate.
 */
package com.baidu.music.logic.model;

import com.baidu.music.common.utils.CollectionUtil;
import com.baidu.music.common.utils.JSONHelper;
import com.baidu.music.common.utils.TextUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Album extends BaseObject {
    public String mId;
    public String mArtistUid;
    public String mArtist;// 专辑艺术家名称
    public String mTitle;
    public String mArtistId;
    public int mMusicCount;
    public String mDescription;// 专辑介绍
    public String mPicSmall;
    public String mPicBig;
    public String mPic500;
    public String mPicLarge;
    public String mPublishTime;
    public String mPublisher;// 发行公司
    public String mType;
    /**
     * Null until setItems or parse assigns a list; addItem appends to whatever list is held here.
     */
    public List<Music> mItems;
	public boolean mIsFirstPublish;
	public boolean mIsRecmMis;
	/**
	 * Key names for album attributes; parse does not read these constants and uses its own literal
	 * keys.
	 */
	public static final String ALBUM_AUTHOR = "album_author";//专辑作者名
	public static final String ALBUM_TITLE = "album_title";//专辑标题
	public static final String ALBUM_ID = "album_id";//专辑ID
	public static final String ALBUM_SONGS_TOTAL = "songs_total";//专辑中歌曲数量
	public static final String ALBUM_IMAGE = "album_image";//专辑图片名称
	public static final String ALBUM_PUBLISHTIME = "publishtime";//专辑发布时间
	public static final String ALBUM_HEADER_TITLE = "header_title";//头部标题

    /**
     * Appends to the list held in mItems, so a list must have been set first.
     */
    public void addItem(Music item) {
        mItems.add(item);
    }

    public List<Music> getItems() {
        return mItems;
    }

    /**
     * Returns the count parsed from the response, which is read independently of the song list and
     * need not equal mItems.size().
     */
    public int getTotalCount() {
        return mMusicCount;
    }

    public void setItems(List<Music> mItems) {
        this.mItems = mItems;
    }

    @Override
    public String toString() {
        // Omits mPic500, mPicLarge and mType, so the output shows only part of the parsed state.
        return "Album [mErrorCode=" + mErrorCode + ", mErrorDescription="
                + mErrorDescription + ", mAlbumId=" + mId
                + ", mArtistUid=" + mArtistUid + ", mArtist=" + mArtist
                + ", mTitle=" + mTitle + ", mArtistId=" + mArtistId
                + ", mMusicCount=" + mMusicCount + ", mDescription="
                + mDescription + ", mPublishTime=" + mPublishTime
                + ", mPicSmall=" + mPicSmall + ", mPicBig=" + mPicBig
                + ", mPublisher=" + mPublisher + ", mItems=" + mItems + "]";
    }

    /**
     * Calculate the memory size
     */
    @Override
    public long calculateMemSize() {
        // Counts the characters of each non-null string field plus 4 for the int count; for
        // example, mId "123", mTitle "Hello", every other field null and no items gives 3+5+4 =
        // 12. mPic500 and mType are not counted.
        long size = 0;
        // mAlbumId
        size += (mId == null ? 0 : mId.length());
        // mArtistUid
        size += (mArtistUid == null ? 0 : mArtistUid.length());
        // mArtist
        size += (mArtist == null ? 0 : mArtist.length());
        // mTitle
        size += (mTitle == null ? 0 : mTitle.length());
        // mArtistId
        size += (mArtistId == null ? 0 : mArtistId.length());
        // Integer
        size += 4;
        // mDescription
        size += (mDescription == null ? 0 : mDescription.length());
        // mPublishTime
        size += (mPublishTime == null ? 0 : mPublishTime.length());
        // mPicSmall
        size += (mPicSmall == null ? 0 : mPicSmall.length());
        // mPicBig
        size += (mPicBig == null ? 0 : mPicBig.length());
        // mPicLarge
        size += (mPicLarge == null ? 0 : mPicLarge.length());
        // mPublisher
        size += (mPublisher == null ? 0 : mPublisher.length());
        // Music
        if (!CollectionUtil.isEmpty(mItems)) {
            // Null entries are skipped, and each song adds its own estimate, so the album total
            // grows with the song list.
            for (Music temp : mItems) {
                if (temp != null) {
                    size += temp.calculateMemSize();
                }
            }
        }
        return size;
    }

    @Override
    protected void parse(JSONObject jSon) {
    	// parse Album Info
    	JSONObject jSonAlbumInfo = jSon.optJSONObject("albumInfo");
    	// When there is no "albumInfo" object, the album fields are read straight from the root.
    	if (jSonAlbumInfo == null) {
    		jSonAlbumInfo = jSon;
    	}
    	// optString yields an empty string for a missing key, so each later key is tried only when
    	// the earlier ones gave nothing: "album_id", then "albumid", then "id".
    	mId = jSonAlbumInfo.optString("album_id");
        if (TextUtil.isEmpty(mId)) {
        	mId = jSonAlbumInfo.optString("albumid");
        }
        if (TextUtil.isEmpty(mId)) {
        	mId = jSonAlbumInfo.optString("id");
        }
        mTitle = jSonAlbumInfo.optString("title");
        if (TextUtil.isEmpty(mTitle)) {
        	mTitle = jSonAlbumInfo.optString("albumname");
        }
        mArtist = jSonAlbumInfo.optString("author");
        if (TextUtil.isEmpty(mArtist)) {
        	mArtist = jSonAlbumInfo.optString("artistname");
        }
        // optInt gives 0 for a missing or non-numeric key, so a count of 0 or less falls back to
        // "song_count"; for example, no "songs_total" and "song_count": 12 gives 12.
        mMusicCount = jSonAlbumInfo.optInt("songs_total");
        if (mMusicCount<=0) {
        	mMusicCount = jSonAlbumInfo.optInt("song_count");
        }
        mPublishTime = jSonAlbumInfo.optString("publishtime");
        mPicSmall = jSonAlbumInfo.optString("pic_small");
        mPicBig = jSonAlbumInfo.optString("pic_big");
        mPic500 = jSonAlbumInfo.optString("pic_s500");
        // Only the big picture has a fallback: "artistpic" fills it when "pic_big" is empty.
        if (TextUtil.isEmpty(mPicBig)) {
        	mPicBig = jSonAlbumInfo.optString("artistpic");
        }
        mPicLarge = jSonAlbumInfo.optString("pic_radio");
        mDescription = jSonAlbumInfo.optString("info");
        mPublisher = jSonAlbumInfo.optString("publishcompany");
        mArtistUid = jSonAlbumInfo.optString("artist_ting_uid");
        mArtistId = jSonAlbumInfo.optString("artist_id");
        mType = jSonAlbumInfo.optString("type");
        
        // Songs are looked up on the root object, not on albumInfo, and only when a "songlist" key
        // exists; otherwise mItems keeps its previous value.
        if (jSon.has("songlist")) {
	        // parse Music items
	        JSONArray jSonArray = jSon.optJSONArray("songlist");
	        // If "songlist" is present but is not an array, the "result" array is used instead.
	        if (jSonArray == null) {
	        	jSonArray = jSon.optJSONArray("result");
	        }
	        // Passes a fresh Music instance together with the array to JSONHelper; the returned
	        // list replaces mItems entirely.
	        List<Music> lstMusic = new JSONHelper<Music>().parseJSONArray(
	                jSonArray, new Music());
	        setItems(lstMusic);
        }
    }
}
