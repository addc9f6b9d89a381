/*
 * Holds the items parsed from a response's "pic" array, each one a FocusItem. parse replaces the
 * list each time it runs, and size() reports 0 when the list is null.
 */
package com.baidu.music.logic.model;

import com.baidu.music.common.utils.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Class FocusList.
 */
public class FocusList extends BaseObject {

    /** The m_list of item. */
    public List<FocusItem> mItems = new ArrayList<FocusItem>();

    public void addItem(FocusItem artist) {
        mItems.add(artist);
    }

    /**
     * Sets the item.
     */
    public void setItems(List<FocusItem> channels) {
        mItems = channels;
    }

    public List<FocusItem> getItems() {
        return mItems;
    }

    /**
     * Null-tolerant, since setItems or parse may store null.
     */
    public int size() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    protected void parse(JSONObject json) {
        JSONArray list = json.optJSONArray("pic");
        JSONHelper<FocusItem> helper = new JSONHelper<FocusItem>();
        List<FocusItem> items = helper.parseJSONArray(list, new FocusItem());
        this.setItems(items);
    }

}
