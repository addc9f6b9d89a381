/*
 * Holds every ranking list read from the "bill_list" array of a JSON object. The memory estimate
 * adds up each non-null TopList's own estimate and is 0 for a null or empty list. parse converts
 * the array through JSONHelper, using a fresh TopList as the element template, and replaces mItems
 * with the result.
 */
package com.baidu.music.logic.model;

import com.baidu.music.common.utils.CollectionUtil;
import com.baidu.music.common.utils.JSONHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopLists extends BaseObject {

    /* 所有排行榜 */
    public List<TopList> mItems;

    public TopLists() {
        super();
    }

    public void setItems(List<TopList> tempArraytoplist) {
        this.mItems = tempArraytoplist;
    }

    public void addItem(TopList toplist) {
        // With no list set yet, the item is dropped silently and no list is created.
        if (mItems != null) {
            mItems.add(toplist);
        }
    }

    public List<TopList> getItems() {
        return mItems;
    }

    @Override
    public String toString() {
        return "TopLists [mErrorCode=" + mErrorCode + ", mErrorDescription="
                + mErrorDescription + ", mItems=" + mItems + "]";
    }

    @Override
    public long calculateMemSize() {
        long size = 0;

        if (CollectionUtil.isEmpty(mItems)) {
            return size;
        }

        for (TopList item : mItems) {
            if (item != null) {
                size += item.calculateMemSize();
            }
        }
        return size;
    }

    @Override
    protected void parse(JSONObject jsonObject) {
        JSONArray jsonArray = jsonObject.optJSONArray("bill_list");
        List<TopList> topListItems = new JSONHelper<TopList>().parseJSONArray(
                jsonArray, new TopList());
        setItems(topListItems);
    }
}
