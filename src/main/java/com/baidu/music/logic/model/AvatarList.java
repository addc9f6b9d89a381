/*
 * Copies "pic_radio" from a nested "songinfo" object into mPicBig; if the root or "songinfo" is
 * missing, mPicBig stays unchanged.
 */
package com.baidu.music.logic.model;

import org.json.JSONObject;

public class AvatarList extends BaseObject {
    public String mPicBig;

    @Override
    protected void parse(JSONObject jSon) {
        if (jSon != null) {
            JSONObject songInfo = jSon.optJSONObject("songinfo");
            if (songInfo != null) {
                mPicBig = songInfo.optString("pic_radio");
            }
        }
    }
}
