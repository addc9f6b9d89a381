/*
 * Parses a "content" array into OnlineRecmdDaily items and keeps the response's "error_code"
 * string. The array elements go through JSONHelper with a prototype item. calculateMemSize adds
 * the code's length to each item's estimate, and that estimate is always 0.
 */
package com.baidu.music.logic.model;

import com.baidu.music.common.utils.CollectionUtil;
import com.baidu.music.common.utils.JSONHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineRecmdDailyList extends BaseObject {

    /**
     * Null until parse finds a "content" array or setItems runs, so calling addItem earlier throws
     * NullPointerException.
     */
    public List<OnlineRecmdDaily> mItems;

    public String code;

    public void addItem(OnlineRecmdDaily music) {
        mItems.add(music);
    }

    public List<OnlineRecmdDaily> getLists() {
        return mItems;
    }

    public void setItems(List<OnlineRecmdDaily> items) {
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

            for (OnlineRecmdDaily musicList : mItems) {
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
        // A missing or non-array "content" leaves mItems exactly as it was.
        final JSONArray array = object.optJSONArray("content");
        if (array != null) {
            final JSONHelper<OnlineRecmdDaily> jsonHelper = new JSONHelper<OnlineRecmdDaily>();
            final List<OnlineRecmdDaily> signers = jsonHelper.parseJSONArray(array, new OnlineRecmdDaily());
            setItems(signers);
        }
    }

}
