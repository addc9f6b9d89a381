/*
 * Models one topic read from a JSON object: five text fields, a refresh value and a list of
 * MusicList entries. parse copies the fields with org.json's opt getters, which yield an empty
 * string or 0 for missing keys. It replaces the list only when a "list" array is present.
 * calculateMemSize counts the characters of the five strings and adds each non-null MusicList's
 * estimate.
 */
package com.baidu.music.logic.model;

import com.baidu.music.common.utils.CollectionUtil;
import com.baidu.music.common.utils.JSONHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Topic extends BaseObject {

    /* 专辑名字 */
    public String mName;
    /* 专辑封面 */
    public String mPicture;
    /* 专辑描述 */
    public String mDescription;

    public String mCreateTime;

    public String mCode;
    /* 里面有哪些歌曲 */
    public List<MusicList> mItems;
    /* 专辑更新时间 */
    public long mRefreshTime;

    public Topic() {
        super();
    }

    /**
     * Requires mItems to be non-null; it stays null until setItems is called or a parse finds a
     * "list" array.
     */
    public void addMusic(MusicList musicList) {
        mItems.add(musicList);
    }

    public List<MusicList> getMusicLists() {
        return mItems;
    }

    public void setItems(List<MusicList> musicList) {
        mItems = musicList;
    }

    @Override
    public String toString() {
        return "Topic [mErrorCode=" + mErrorCode + ", mErrorDescription="
                + mErrorDescription + ", mAlbumName=" + mName + ", mAlbumPic="
                + mPicture + ", mDesc=" + mDescription + ", mCreateTime="
                + mCreateTime + ", mCode=" + mCode + ", mSongItems=" + mItems
                + ", mRefreshTime=" + mRefreshTime + "]";
    }

    @Override
    public long calculateMemSize() {
        long size = 0;

        // Counts characters, not bytes: for example, a name of "ab", a code of "xyz", the other
        // strings empty and no items give 5.
        size += (mName == null ? 0 : mName.length());
        size += (mPicture == null ? 0 : mPicture.length());
        size += (mDescription == null ? 0 : mDescription.length());
        size += (mCreateTime == null ? 0 : mCreateTime.length());
        size += (mCode == null ? 0 : mCode.length());

        if (CollectionUtil.isEmpty(mItems)) {
            return size;
        }

        for (MusicList music : mItems) {
            if (music != null) {
                size += music.calculateMemSize();
            }
        }
        return size;
    }

    @Override
    protected void parse(JSONObject jsonObject) {
        // 创建时间
        mCreateTime = jsonObject.optString("createTime");

        // 专辑名
        mName = jsonObject.optString("name");

        // 图片
        mPicture = jsonObject.optString("pic_s640");

        // code
        mCode = jsonObject.optString("code");

        // 描述
        mDescription = jsonObject.optString("desc");

        mRefreshTime = jsonObject.optLong("refresh");

        JSONArray jsonArray = jsonObject.optJSONArray("list");
        // A missing or non-array "list" leaves mItems as it was, so a fresh Topic keeps a null
        // list.
        if(jsonArray != null){
            List<MusicList> list = new JSONHelper<MusicList>().parseJSONArray(jsonArray,
                    new MusicList());
            setItems(list);
        }

    }
}
