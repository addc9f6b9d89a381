package com.baidu.music.logic.model;

import org.json.JSONObject;

/**
 * The Class FocusItem.
 */
public class FocusItem extends BaseObject {

    /** The m_image url. */
    public String mImageUrl;

    /** The m_image description. */
    public String mImageDescription;

    /** The is publish flag. */
    public int mIsPublish;

    /** The m_image type. */
    public int mType;

    /** The m_image code. */
    public String mCode;

    /** The m_image link. */
    public String mLink;

    @Override
    public String toString() {
        return "FocusthisData [mImageUrl=" + mImageUrl + ", mImageDescription="
                + mImageDescription + ", mIsPublish=" + mIsPublish + ", mType=" + mType + ", mCode="
                + mCode + ", mLink=" + mLink + "]";
    }

    @Override
    protected void parse(JSONObject json) {
        // Keys map to differently named fields, e.g. "randpic" to mImageUrl; missing keys give ""
        // or 0.
        mImageUrl = json.optString("randpic");
        mImageDescription = json.optString("randpic_desc");
        mIsPublish = json.optInt("is_publish");
        mType = json.optInt("type");
        mCode = json.optString("code");
        mLink = json.optString("link");
    }

}
