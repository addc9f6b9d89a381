/*
 * Holds a page of topics parsed from the "albumList" array, together with the "total" value kept
 * as text. getCount turns that text into an int. calculateMemSize adds the text's length to each
 * non-null Topic's estimate.
 */
package com.baidu.music.logic.model;

import com.baidu.music.common.utils.CollectionUtil;
import com.baidu.music.common.utils.JSONHelper;
import com.baidu.music.common.utils.TextUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicList extends BaseObject {

    /* 返回的 topic 总数 */
    public String mCount;

    /* 所有 topic */
    public List<Topic> mItems;

    public TopicList() {
        super();
    }

    public void addItem(Topic topic) {
        mItems.add(topic);
    }

    public List<Topic> getItems() {
        return mItems;
    }

    public int getCount() {
        // Null or empty text counts as 0. Any other text goes to Integer.parseInt, which throws
        // NumberFormatException for a value such as "12a".
        return TextUtil.isEmpty(mCount) ? 0 : Integer.parseInt(mCount);
    }

    public void setItems(List<Topic> topicList) {
        this.mItems = topicList;
    }

    @Override
    public String toString() {
        return "TopicList [mErrorCode=" + mErrorCode + ", mErrorDescription="
                + mErrorDescription + ", mTotalCount=" + mCount + ", mItems="
                + mItems + "]";
    }

    @Override
    public long calculateMemSize() {
        long size = 0;
        // mCount contributes its character count; for example, "120" adds 3.
        size += (mCount == null ? 0 : mCount.length());

        if (CollectionUtil.isEmpty(mItems)) {
            return size;
        }

        for (Topic topic : mItems) {
            if (topic != null) {
                size += topic.calculateMemSize();
            }
        }
        return size;
    }

    @Override
    protected void parse(JSONObject jsonObject) {
        JSONArray jsonArray = jsonObject.optJSONArray("albumList");
        List<Topic> list = new JSONHelper<Topic>().parseJSONArray(jsonArray,
                new Topic());
        setItems(list);

        // optString gives an empty string when "total" is absent.
        mCount = jsonObject.optString("total");
    }
}
