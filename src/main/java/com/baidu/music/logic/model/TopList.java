/*
 * Holds one ranking board entry read from JSON: bill id, name, catalogue flag and the artist-board
 * flag, all kept as strings. calculateMemSize estimates size as the sum of their lengths, and
 * toString prints them together with the inherited error fields.
 */
package com.baidu.music.logic.model;

import org.json.JSONObject;

public class TopList extends BaseObject {

    public String mBillId;
    public String mName;
    public String mInCata;
    public String mIsArtist; // is_artist 是否是歌手榜

    public TopList() {
    }

    @Override
    public String toString() {
        return "TopList [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription + ", mBillId="
                + mBillId + ", mName=" + mName + ", mInCata=" + mInCata + ", mIsArtist=" + mIsArtist + "]";
    }

    @Override
    public long calculateMemSize() {
        // Example: bill id "1", name "Hot" and empty flags give 1 + 3 = 4; null fields add
        // nothing.
        long size = 0;
        size += mBillId == null ? 0 : mBillId.length();
        size += mName == null ? 0 : mName.length();
        size += mInCata == null ? 0 : mInCata.length();
        size += mIsArtist == null ? 0 : mIsArtist.length();
        return size;

    }

    @Override
    protected void parse(JSONObject json) {

        // optString stores an empty string for a missing key, so after parse no field is null.
        mBillId = json.optString("bill_id");
        mName = json.optString("name");
        mInCata = json.optString("in_cata");
        mIsArtist = json.optString("is_artist");

    }
}
