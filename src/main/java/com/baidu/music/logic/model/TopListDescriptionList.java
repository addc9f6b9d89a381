/*
 * Holds the top-list descriptions read from the "desc" array of a JSON object, and estimates their
 * memory as the sum of each non-null item's own estimate. parse builds the list through
 * JSONHelper, handing it a fresh TopListDescription as the element template, and stores the result
 * with setItems.
 */
package com.baidu.music.logic.model;

import com.baidu.music.common.utils.CollectionUtil;
import com.baidu.music.common.utils.JSONHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopListDescriptionList extends BaseObject {

    /* 描述列表, 每个描述是一个榜单描述 */
    public List<TopListDescription> mItems;

    public TopListDescriptionList() {
        super();
    }

    public void setItems(List<TopListDescription> descList) {
        this.mItems = descList;
    }

    /**
     * Appends to the held list directly, so setItems or parse must already have supplied a
     * non-null list.
     */
    public void addItem(TopListDescription desc) {
        mItems.add(desc);
    }

    public List<TopListDescription> getItems() {
        return mItems;
    }

    @Override
    public String toString() {
        return "TopListDescriptionList [mItems=" + mItems + "]";
    }

    @Override
    public long calculateMemSize() {
        long size = 0;

        if (CollectionUtil.isEmpty(mItems)) {
            return size;
        }

        for (TopListDescription desc : mItems) {
            if (desc != null) {
                size += desc.calculateMemSize();
            }
        }
        return size;
    }

    @Override
    protected void parse(JSONObject jsonObject) {
        JSONArray jsonArray = jsonObject.optJSONArray("desc");
        List<TopListDescription> list = new JSONHelper<TopListDescription>()
                .parseJSONArray(jsonArray, new TopListDescription());
        setItems(list);
    }
}
