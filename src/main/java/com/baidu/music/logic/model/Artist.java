/*
 * Holds one artist's profile as strings, read by parse from a flat JSON object with alternative
 * key names for id, name and the big avatar. Avatars come either from a nested "avatar" object or
 * from flat avatar_* keys, depending on whether "avatar" exists. parse also normalizes area,
 * constellation and birthday, turning missing values into a fixed placeholder string or an empty
 * string. calculateMemSize sums the character lengths of the string fields.
 */
package com.baidu.music.logic.model;

import com.baidu.music.common.utils.TextUtil;

import org.json.JSONObject;

public class Artist extends BaseObject {
	public String mId;
	public String mUid;
	public String mName;
	public String mArea;
	public String mCountry;
	public String mAvatarBig;
	public String mAvatarMiddle;
	public String mAvatarSmall;
	public String mAvatarMini;
	public String mAvatar500;
	
	/**
	 * Song and album totals are kept as raw strings and are not converted to numbers.
	 */
	public String mMusicCount;
	public String mAlbumCount;
	public String mCompany;
	/**
	 * 星座
	 */
	public String mConstellation;
	public String mIntro;
	public String mHeight;
	public String mWeight;
	public String mBloodType;
	/** birth **/
	public String mBirthday = "";
	
	/**
	 * Attribute key names; parse uses its own literal keys and does not read these constants.
	 */
	public static final String COMPANY = "company";
	public static final String SONGS_TOTAL = "songs_total";
	public static final String PUBLISH_TIME = "publish_time";
	public static final String AREA = "area";
	public static final String ALBUMS_TOTAL = "albums_total";

    @Override
    public String toString() {
		return "Artist [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription + ", mUid=" + mUid + ", mName=" + mName
				+ ", mArea=" + mArea + ", mCountry=" + mCountry
				+ ", mAvatarBig=" + mAvatarBig + ", mAvatarMiddle="
				+ mAvatarMiddle + ", mAvatarSmall="
				+ mAvatarSmall + ", mAvatarMini="
				+ mAvatarMini + ", mAvatar500="
				+ mAvatar500 + ", mCompany="
				+ mCompany + ", mAlbumCount="
				+ mAlbumCount + ", mMusicCount="
				+ mMusicCount  + ", mBirth=" + mBirthday
				+ ", mConstellation=" + mConstellation + ", mIntro="
				+ mIntro + ", mHeight=" + mHeight + ", mWeight="
				+ mWeight + ", mBloodType=" + mBloodType
				+ ", mArtistId=" + mId + "]";
	}

    /**
	 * Calculate the memory size
	 */
	@Override
	public long calculateMemSize() {
		// Sums the character lengths of all non-null string fields and adds nothing for numbers;
		// for example, mName "Ann", mId "7" and every other field null or empty gives 4.
		long size = 0;
		//mUid
		size += (mUid == null ? 0 : mUid.length());
		//mName
		size += (mName == null ? 0 : mName.length());
		//mArea
		size += (mArea == null ? 0 : mArea.length());
		//mCountry
		size += (mCountry == null ? 0 : mCountry.length());
		//mId
		size += (mId == null ? 0 : mId.length());				
		//mAvatarBig
		size += (mAvatarBig == null ? 0 : mAvatarBig.length());
		//mAvatarMiddle
		size += (mAvatarMiddle == null ? 0 : mAvatarMiddle.length());
		//mAvatarSmall
		size += (mAvatarSmall == null ? 0 : mAvatarSmall.length());
		//mAvatarMini
		size += (mAvatarMini == null ? 0 : mAvatarMini.length());
		//mAvatar500
		size += (mAvatar500 == null ? 0 : mAvatar500.length());
		//mCompany
		size += (mCompany == null ? 0 : mCompany.length());
		//mAlbumCount
		size += (mAlbumCount == null ? 0 : mAlbumCount.length());
		//mMusicCount
		size += (mMusicCount == null ? 0 : mMusicCount.length());	
		//mBirth
		size += (mBirthday == null ? 0 : mBirthday.length());
		//mConstellation
		size += (mConstellation == null ? 0 : mConstellation.length());
		//mIntro
		size += (mIntro == null ? 0 : mIntro.length());
		//mHeight
		size += (mHeight == null ? 0 : mHeight.length());
		//mWeight
		size += (mWeight == null ? 0 : mWeight.length());
		//mBloodType
		size += (mBloodType == null ? 0 : mBloodType.length());
		return size;
	}
    
	@Override
	protected void parse(JSONObject jSon) {
		// The id comes from "artist_id", or from "artistid" when that is empty or missing; the
		// name falls back from "name" to "artistname" the same way.
		mId = jSon.optString("artist_id");
		if (TextUtil.isEmpty(mId)) {
			mId = jSon.optString("artistid");
		}
		mUid = jSon.optString("ting_uid");
		mName = jSon.optString("name");
		if (TextUtil.isEmpty(mName)) {
			mName = jSon.optString("artistname");
		}
		mMusicCount = jSon.optString("songs_total");
		mAlbumCount = jSon.optString("albums_total");
		// A present "avatar" key selects the nested form, which supplies only small and big, so
		// the middle, mini and 500 sizes stay unset. If "avatar" exists but is not an object, no
		// avatar field is filled.
		if (jSon.has("avatar")) {
			JSONObject jSonAvatar = jSon.optJSONObject("avatar");
			if (jSonAvatar != null) {
				mAvatarSmall = jSonAvatar.optString("small");
				mAvatarBig = jSonAvatar.optString("big");
			}
		} else {
			// In the flat form, "artistpic" stands in for the big avatar when "avatar_big" is
			// empty.
			mAvatarBig = jSon.optString("avatar_big");
			if (TextUtil.isEmpty(mAvatarBig)) {
				mAvatarBig = jSon.optString("artistpic");
			}
			mAvatarMiddle = jSon.optString("avatar_middle");
			mAvatarSmall = jSon.optString("avatar_small");
            mAvatarMini = jSon.optString("avatar_mini");
            mAvatar500 = jSon.optString("avatar_s500");
		}
		mArea = jSon.optString("area");
	    // An empty area is replaced by a fixed placeholder string, so mArea is never empty after
	    // parse.
	    if (TextUtil.isEmpty(mArea)) {
	    	mArea = "\u672a\u77e5";
	    }
		mCountry = jSon.optString("country");
		mCompany = jSon.optString("company");
		mAlbumCount = jSon.optString("albums_total");
		mConstellation = jSon.optString("constellation");
	    // Constellation is handled the other way round: an empty value or one equal to that same
	    // placeholder becomes an empty string.
	    if (TextUtil.isEmpty(mConstellation)
	            || "\u672a\u77e5".equals(mConstellation)) {
	    	mConstellation = "";
	    }
		mBirthday = jSon.optString("birth");
	    // A missing birth date or the all-zero date "0000-00-00" becomes the placeholder, so
	    // mBirthday is never empty after parse.
	    if (TextUtil.isEmpty(mBirthday)
	            || "0000-00-00".equals(mBirthday)) {
	    	mBirthday = "\u672a\u77e5";
	    }
		mIntro = jSon.optString("intro");
		// Height is read from the "stature" key.
		mHeight = jSon.optString("stature");
		mWeight = jSon.optString("weight");
		mBloodType = jSon.optString("bloodtype");		
	}
}
