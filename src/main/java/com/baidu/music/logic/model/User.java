/*
 * Holds a user's profile, mostly as strings, with most fields tagged by the Gson @SerializedName
 * annotation that names their JSON key, such as bdId for mUserId. parse is overridden to do
 * nothing, so nothing in this class reads a JSONObject. Every field keeps its initial value unless
 * Gson fills it or code assigns it directly.
 */
package com.baidu.music.logic.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class User extends BaseObject {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Level values kept as Integer objects, 0 for LEVEL_NORMAL and 1 for LEVEL_VIP, matching the
	 * boxed type of level.
	 */
	public static final Integer LEVEL_NORMAL = Integer.valueOf("0");
	public static final Integer LEVEL_VIP = Integer.valueOf("1");

    public String mErrno = "";
    /**
     * Fields with an empty-string initializer read as "" when never filled. mUserId, mEmail, the
     * birth fields, mProvince, mCity, mIntro and mGeDanNum stay null instead, so callers must
     * handle both cases.
     */
    @SerializedName("bdId")
    public String mUserId;
    @SerializedName("bdName")
    public String mBdName = "";
    @SerializedName("nickName")
    public String mNickName = "";
    @SerializedName("userType")
    public String mUserType = "";
    @SerializedName("gender")
    public String mGender = "";
    @SerializedName("avatarBig")
    public String mAvatarBig = "";
    @SerializedName("avatarMini")
    public String mAvatarMini = "";
    @SerializedName("tingAge")
    public String mTingAge = "";
    @SerializedName("tingLevel")
    public String mTingLevel = "";
    @SerializedName("tingMoney")
    public String mTingMoney = "";
    @SerializedName("tingCount")
    public String mTingCount = "";
    @SerializedName("email")
    public String mEmail;
    @SerializedName("birthYear")
    public String mBirthYear;
    @SerializedName("birthMonth")
    public String mBirthMonth;
    @SerializedName("birthDay")
    public String mBirthDay;
    @SerializedName("province")
    public String mProvince;
    @SerializedName("city")
    public String mCity;
    @SerializedName("intro")
    public String mIntro;
    @SerializedName("noticeCount")
    public String mNoticeCount = "";
    @SerializedName("songFavoriteNum")
    public String mSongfavNum = "";
    @SerializedName("albumFavoriteNum")
    public String mAlbumFavNum = "";
    @SerializedName("diyFavoriteNum")
    public String mDiyFavNum = "";
    /**歌单数量**/
    @SerializedName("geDanNum")
    public String mGeDanNum;
    
    //歌曲收藏量
    @SerializedName("songCollectNum")
    public int mSongCollectNum;
    public Integer level;

    /**
     * Does nothing, so a User parsed from a JSONObject keeps all its initializer values.
     */
    @Override
    protected void parse(JSONObject jsonObject) {

    }

    @Override
    public String toString() {
        return "User [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription + ", mErrno=" + mErrno
                + ", mUserId=" + mUserId + ", mBdName=" + mBdName + ", mNickName=" + mNickName + ", mUserType="
                + mUserType + ", mGender=" + mGender + ", mAvatarBig=" + mAvatarBig + ", mAvatarMini=" + mAvatarMini
                + ", mTingAge=" + mTingAge + ", mTingLevel=" + mTingLevel + ", mTingMoney=" + mTingMoney
                + ", mTingCount=" + mTingCount + ", mEmail=" + mEmail + ", mBirthYear=" + mBirthYear + ", mBirthMonth="
                + mBirthMonth + ", mBirthDay=" + mBirthDay + ", mProvince=" + mProvince + ", mCity=" + mCity
                + ", mIntro=" + mIntro + ", mNoticeCount=" + mNoticeCount + ", mSongfavNum=" + mSongfavNum
                + ", mAlbumFavNum=" + mAlbumFavNum + ", mDiyFavNum=" + mDiyFavNum + ", mGeDanNum=" + mGeDanNum
                + ", level=" + level + "]";
    }
}
