/*
 * Holds one picture's author, address and size, all as strings read by parse from a flat JSON
 * object; a null object leaves the fields untouched. calculateMemSize sums the lengths of the four
 * strings.
 */
package com.baidu.music.logic.model;

import org.json.JSONObject;

public class Avatar extends BaseObject {
    public String mUrl;
    public String mArtist;
    public String mHeight;
    public String mWidth;

    @Override
    public String toString() {
        return "Avatar [mErrorCode=" + mErrorCode + ", mErrorDescription="
                + mErrorDescription + ", mUrl=" + mUrl + ", mAuthor="
                + mArtist + ", mHeight=" + mHeight + ", mWidth=" + mWidth + "]";
    }

    @Override
    public long calculateMemSize() {
        long size = 0;

        size += (mUrl == null ? 0 : mUrl.length());

        size += (mArtist == null ? 0 : mArtist.length());

        size += (mHeight == null ? 0 : mHeight.length());

        size += (mWidth == null ? 0 : mWidth.length());

        return size;
    }

    @Override
    protected void parse(JSONObject jSon) {
        if (jSon != null) {
            mArtist = jSon.optString("author");
            mUrl = jSon.optString("pic");
            // Width and height stay strings taken from "sizew" and "sizeh", so callers must
            // convert them to use them as numbers.
            mWidth = jSon.optString("sizew");
            mHeight = jSon.optString("sizeh");
        }
    }
}
