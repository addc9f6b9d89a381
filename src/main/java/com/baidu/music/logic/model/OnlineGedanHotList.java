/*
 * Parses a "content" array into OnlineGedanHot entries and keeps the response's "error_code"
 * string. It passes each array element to JSONHelper with a prototype entry. calculateMemSize adds
 * the code's length to each entry's estimate, and each entry's estimate is always 0.
 */
package com.baidu.music.logic.model;

import com.baidu.music.common.utils.CollectionUtil;
import com.baidu.music.common.utils.JSONHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineGedanHotList extends BaseObject {

    /**
     * Null until parse finds a "content" array or setItems is called, so addItem before that
     * throws NullPointerException.
     */
    public List<OnlineGedanHot> mItems;

    public String code;

    public void addItem(OnlineGedanHot music) {
        mItems.add(music);
    }

    public List<OnlineGedanHot> getLists() {
        return mItems;
    }

    public void setItems(List<OnlineGedanHot> items) {
        mItems = items;
    }

    @Override
    public String toString() {
        return "";
    }

    @Override
    public long calculateMemSize() {
        long size = 0;
        size += (code == null ? 0 : code.length());
        if (!CollectionUtil.isEmpty(mItems)) {
            for (OnlineGedanHot musicList : mItems) {
                if (musicList != null) {
                    size += musicList.calculateMemSize();
                }
            }
        }
        return size;
    }

    @Override
    protected void parse(JSONObject object) {
        code = object.optString("error_code");
        // When "content" is missing or is not an array, mItems keeps its previous value.
        final JSONArray array = object.optJSONArray("content");
        if (array != null) {
            final JSONHelper<OnlineGedanHot> jsonHelper = new JSONHelper<OnlineGedanHot>();
            final List<OnlineGedanHot> signers = jsonHelper.parseJSONArray(array, new OnlineGedanHot());
            setItems(signers);
        }
    }

}
