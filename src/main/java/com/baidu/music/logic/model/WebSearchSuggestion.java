/*
 * Collects web search suggestions from a JSON array whose second element is an array of strings;
 * for example, ["qu", ["query", "quest"]] yields query and quest. The list is created once in the
 * constructor and parse appends to it, so parsing twice accumulates entries.
 */
package com.baidu.music.logic.model;

import com.baidu.music.common.utils.CollectionUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class WebSearchSuggestion extends BaseObject {

    private ArrayList<String> mWebSug;

    public WebSearchSuggestion() {
        super();
        mWebSug = new ArrayList<String>();
    }

    public ArrayList<String> getSugList() {
        return mWebSug;
    }

    @Override
    public long calculateMemSize() {
        long size = 0;

        if (CollectionUtil.isEmpty(mWebSug)) {
            return size;
        }

        for (String str : mWebSug) {
            if (str != null) {
                size += str.length();
            }
        }
        return size;
    }

    @Override
    protected void parse(JSONArray jsonArray) {
        try {
            // 取第二个数组作为建议列表
            JSONArray bd_suggestion = jsonArray.getJSONArray(1);
            for (int i = 0; i < bd_suggestion.length(); i++) {
                String suggest = bd_suggestion.getString(i);
                mWebSug.add(suggest);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Returns null for a null argument; otherwise it returns the instance's own list, not a copy.
     */
    public static ArrayList<String> getSuggestionString(WebSearchSuggestion sug, boolean onlyArtistSug) {
        if (sug == null) {
            return null;
        }
        return sug.getSugList();
    }
}
