/*
 * Holds one daily recommendation item read from a JSON object: a type, a key, a picture, an
 * author, a title, a status and a listen count.
 */
package com.baidu.music.logic.model;

import org.json.JSONObject;

public class OnlineRecmdDaily extends BaseObject {

    public int type;

    public String key;

    public String pic;

    public String author;

    public String title;

    public int status;

    public String listennum;

    @Override
    public String toString() {
        return "";
    }

    @Override
    public long calculateMemSize() {
        // Always reports 0, so lists that sum these estimates count nothing for the items
        // themselves.
        return 0;
    }

    @Override
    protected void parse(JSONObject object) {
        type = object.optInt("type");
        key = object.optString("key");
        pic = object.optString("pic");
        author = object.optString("author");
        title = object.optString("title");
        status = object.optInt("status");
        // The JSON key is spelled "listenum", with one n, unlike the field name.
        listennum = object.optString("listenum");
    }

}
