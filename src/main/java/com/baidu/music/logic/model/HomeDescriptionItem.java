package com.baidu.music.logic.model;

import android.graphics.drawable.Drawable;

import org.json.JSONObject;

/**
 * One entry of the online home page: an id naming the section, its title, a line of description
 * and its icon.
 */
public class HomeDescriptionItem extends BaseObject {
    private static final long serialVersionUID = 1L;

    public String mId;
    public String mTitle;
    public String mDes;
    /** Tag sent with the page-view log when the entry is opened. */
    public String mPvTag;
    /** Set locally; not parsed and not serialized. */
    public transient Drawable mIcon;

    @Override
    protected void parse(JSONObject json) {
        mId = json.optString("id");
        mTitle = json.optString("title");
        mDes = json.optString("desc");
        mPvTag = json.optString("pv_tag");
    }

    @Override
    public String toString() {
        return "HomeDescriptionItem [mId=" + mId + ", mTitle=" + mTitle + ", mDes=" + mDes
                + ", mPvTag=" + mPvTag + "]";
    }
}
