/*
 * Holds one hot playlist entry (id, 300-pixel picture, listen count, title) read from a JSON
 * object. toString and calculateMemSize return fixed values.
 */
package com.baidu.music.logic.model;

import org.json.JSONObject;

public class OnlineGedanHot extends BaseObject {

    public int listid;

    public String pic_300;

    public String listenum;

    public String title;

    @Override
    public String toString() {
        return "";
    }

    @Override
    public long calculateMemSize() {
        return 0;
    }

    @Override
    protected void parse(JSONObject object) {
        // A missing or non-numeric "listid" becomes 0.
        listid = object.optInt("listid");
        pic_300 = object.optString("pic_300");
        listenum = object.optString("listenum");
        title = object.optString("title");
    }

}
