/*
 * Holds the home page entries that parse reads from the response's "list" array, passing a fresh
 * HomeDescriptionItem to JSONHelper.
 */
package com.baidu.music.logic.model;

import com.baidu.music.common.utils.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The entries of the online home page, from the "list" array.
 */
public class HomeDescriptionList extends BaseObject {
    private static final long serialVersionUID = 1L;

    private List<HomeDescriptionItem> mItems = new ArrayList<HomeDescriptionItem>();

    /**
     * Returns the held list itself, so a caller's changes alter these items.
     */
    public List<HomeDescriptionItem> getItems() {
        return mItems;
    }

    @Override
    protected void parse(JSONObject json) {
        List<HomeDescriptionItem> items = new JSONHelper<HomeDescriptionItem>().parseJSONArray(
                json.optJSONArray("list"), new HomeDescriptionItem());
        // A missing or unparsable array leaves an empty list, so getItems never returns null.
        mItems = items != null ? items : new ArrayList<HomeDescriptionItem>();
    }

    @Override
    public String toString() {
        return "HomeDescriptionList [mErrorCode=" + mErrorCode + ", mItems=" + mItems + "]";
    }
}
