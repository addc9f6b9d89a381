/*
 * Parses a channel response into name, ids, thumbnail and count strings, plus a list of Music
 * items. The channel fields may sit at the top level, under "result" or under "channelinfo". The
 * song array is looked up in several places in a fixed order. calculateMemSize sums string lengths
 * and item sizes for the cache.
 */
package com.baidu.music.logic.model;

import com.baidu.music.common.utils.CollectionUtil;
import com.baidu.music.common.utils.JSONHelper;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.TextUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Class Channel.
 */
public class Channel extends BaseObject {

    /** The m_list of item. */
    public List<Music> mItems;
    public String mName;
    public String mArtistId;
    public String mThumb;
    public String mMusicCount;
    public String mId;
    public String mTag;

    /**
     * Adds the item.
     * @param artist the music to add
     */
    public void addItem(Music artist) {
        // mItems has no initializer, so it stays null until setItems or parse assigns it.
        mItems.add(artist);
    }

    /**
     * Gets the m_list of item.
     * @return the m_list of item
     */
    public List<Music> getItems() {
        return mItems;
    }

    /**
     * Sets the item.
     * @param channels the music list
     */
    public void setItems(List<Music> channels) {
        mItems = channels;
    }

    public String toString() {
        return "Channel [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription
                + ", mName=" + mName + ", mChannelId=" + mId + ", mArtistId=" + mArtistId
                + ", mThumb=" + mThumb + ", mCount=" + mMusicCount + ", mItems=" + mItems + "]";
    }

    /**
     * Estimates size as character counts of the string fields plus each non-null item's own
     * estimate.
     */
    public long calculateMemSize() {
        long size = 0;
        size += mName == null ? 0 : mName.length();
        size += mId == null ? 0 : mId.length();
        size += mArtistId == null ? 0 : mArtistId.length();
        size += mThumb == null ? 0 : mThumb.length();
        size += mMusicCount == null ? 0 : mMusicCount.length();

        if (!CollectionUtil.isEmpty(mItems)) {
            for (Music music : mItems) {
                LogUtil.d("caculateMemSize in Channel...music : " + music);
                if (music != null) {
                    size += music.calculateMemSize();
                }
            }
        }

        return size;
    }

    @Override
    protected void parse(JSONObject obj) {
        JSONObject channel = obj;
        // "channelinfo" is checked second, so it wins when both keys exist; if "result" holds an
        // array, optJSONObject returns null and channel becomes null.
        if (obj.has("result")) {
            channel = obj.optJSONObject("result");
        }
        if (obj.has("channelinfo")) {
            channel = obj.optJSONObject("channelinfo");
        }
        if (channel != null) {
            mName = channel.optString("name");
            mArtistId = channel.optString("artistid");
            mThumb = channel.optString("thumb");
            // Falls back to "avatar" when "thumb" is absent or empty, because optString returns an
            // empty string for a missing key.
            if (TextUtil.isEmpty(mThumb)) {
                mThumb = channel.optString("avatar");
            }
            mMusicCount = channel.optString("count");
            mId = channel.optString("channelid");
            mTag = channel.optString("ch_name");
            // Falls back to the "channel" key when "name" is missing.
            if (TextUtil.isEmpty(mName)) {
                mName = channel.optString("channel");
            }
        }
        JSONArray list = null;
        // Lookup order is the channel's "songlist", then the top-level "songinfo", then a
        // top-level "result" array; for example, {"result":[...]} skips the first two and uses the
        // array.
        if (channel != null && channel.has("songlist")) {
            list = channel.optJSONArray("songlist");
        }
        if (list == null && obj.has("songinfo")) {
            list = obj.optJSONArray("songinfo");
        }
        if (list == null && obj.has("result")) {
            list = obj.optJSONArray("result");
        }
        // JSONHelper builds the Music list from the array, given a fresh Music instance, and the
        // result replaces any earlier items.
        JSONHelper<Music> helper = new JSONHelper<Music>();
        List<Music> items = helper.parseJSONArray(list, new Music());
        this.setItems(items);

    }
}
