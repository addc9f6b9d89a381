/*
 * Holds a list of artists plus a total count and a more-pages flag, parsed from one JSON object.
 * parse reads "nums" and "havemore", then hands the "artist" array to JSONHelper with Artist as
 * the element type. calculateMemSize adds 4 for the count to the sum of each artist's estimate.
 */
package com.baidu.music.logic.model;

import com.baidu.music.common.utils.CollectionUtil;
import com.baidu.music.common.utils.JSONHelper;
import com.baidu.music.common.utils.LogUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArtistList extends BaseObject {

    public int mCount;

    public List<Artist> mItems;

    public boolean mFlippable;

    public void addItem(Artist item) {
        mItems.add(item);
    }

    public List<Artist> getItems() {
        return mItems;
    }

    public int getCount() {
        return mCount;
    }

    public void setItems(List<Artist> lstItems) {
        mItems = lstItems;
    }

    @Override
    public String toString() {
        return "ArtistList [mErrorCode=" + mErrorCode + ", mErrorDescription="
                + mErrorDescription + ", mNum=" + mCount + ", mItems=" + mItems
                + "]";
    }

    @Override
    public long calculateMemSize() {
        long size = 0;
        // Integer
        size += 4;
        // Items
        if (!CollectionUtil.isEmpty(mItems)) {
            for (Artist temp : mItems) {
                if (temp != null) {
                    size += temp.calculateMemSize();
                }
            }
        }
        return size;
    }

    @Override
    protected void parse(JSONObject jSon) {
        // optInt gives 0 when "nums" is missing or not numeric; unlike the album list, the count
        // is not replaced by the list size.
        mCount = jSon.optInt("nums");
        // The flag is true only when "havemore" is positive; a missing key gives 0 and so false.
        mFlippable = (jSon.optInt("havemore") > 0) ? true : false;
        LogUtil.e("ArtistList", ">>" + jSon.optInt("havemore"));
        // Only the "artist" key is tried, with no fallback array key, and the parsed list replaces
        // mItems.
        JSONArray jSonArray = jSon.optJSONArray("artist");
        List<Artist> lstTrial = new JSONHelper<Artist>().parseJSONArray(
                jSonArray, new Artist());
        setItems(lstTrial);
    }

    public boolean isFlippable() {
        return mFlippable;
    }
}
