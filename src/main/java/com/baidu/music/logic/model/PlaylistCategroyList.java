/*
 * Reads the playlist category names from a response's "content" array and keeps each non-empty one
 * in order.
 */
package com.baidu.music.logic.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The names of the playlist categories, from the "content" array (of names, or of objects with a
 * "title").
 */
public class PlaylistCategroyList extends BaseObject {
    private static final long serialVersionUID = 1L;

    public List<String> mList = new ArrayList<String>();

    @Override
    protected void parse(JSONObject json) {
        // Reset on every parse so names do not pile up across calls; without the array the list
        // stays empty.
        mList = new ArrayList<String>();
        JSONArray array = json.optJSONArray("content");
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // An object entry gives its "title" and any other entry its own text; for example
            // ["Pop", {"title": "Rock"}, {}] yields [Pop, Rock], the empty title being dropped
            // below.
            String name = item != null ? item.optString("title") : array.optString(i);
            if (name != null && name.length() > 0) {
                mList.add(name);
            }
        }
    }

    @Override
    public String toString() {
        return "PlaylistCategroyList [mErrorCode=" + mErrorCode + ", mList=" + mList + "]";
    }
}
