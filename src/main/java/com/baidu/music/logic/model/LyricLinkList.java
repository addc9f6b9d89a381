/*
 * Collects, in server order, the non-empty lyric links found in the "songinfo" array of a
 * response; getLinks hands out the same list that parse fills.
 */
package com.baidu.music.logic.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lyric links offered for a song, from the "lrclink" field of each entry of "songinfo".
 */
public class LyricLinkList extends BaseObject {
    private static final long serialVersionUID = 1L;

    private List<String> mLinks = new ArrayList<String>();

    public List<String> getLinks() {
        return mLinks;
    }

    @Override
    protected void parse(JSONObject json) {
        // A fresh list on every parse, so a second parse replaces the links instead of adding to
        // them; a response without the array leaves it empty.
        mLinks = new ArrayList<String>();
        JSONArray array = json.optJSONArray("songinfo");
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                String link = item.optString("lrclink");
                // optString gives "" for an entry without the key, so such entries are skipped;
                // for example [{lrclink: x}, {}] yields [x].
                if (link.length() > 0) {
                    mLinks.add(link);
                }
            }
        }
    }

    @Override
    public String toString() {
        return "LyricLinkList [mErrorCode=" + mErrorCode + ", mLinks=" + mLinks + "]";
    }
}
