package com.baidu.music.logic.model;

import com.baidu.music.common.utils.CollectionUtil;
import com.baidu.music.common.utils.JSONHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Class EqualizerValueList.
 */
public class EqualizerValueList extends BaseObject {

    /** The m_list of item. */
    public List<EqualizerValue> mItems;

    /**
     * Adds the item.
     * @param artist the equalizer value to add
     */
    public void addItem(EqualizerValue artist) {
        // Requires mItems to be set first; there is no default list.
        mItems.add(artist);
    }

    /**
     * Gets the m_list of item.
     * @return the m_list of item
     */
    public List<EqualizerValue> getItems() {
        return mItems;
    }

    /**
     * Sets the item.
     * @param radios the equalizer values
     */
    public void setItems(List<EqualizerValue> radios) {
        mItems = radios;
    }

    @Override
    public String toString() {
        return "RadioList [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription
                + ", mItems=" + mItems + "]";
    }

    @Override
    public long calculateMemSize() {
        long size = 0;
        if (!CollectionUtil.isEmpty(mItems)) {
            for (EqualizerValue data : mItems) {
                if (data != null) {
                    size += data.calculateMemSize();
                }
            }
        }
        return size;
    }

    @Override
    protected void parse(JSONObject radiolist) {
        // Reads the "songinfo" array and replaces any previous list through setItems.
        JSONArray catalogs = radiolist.optJSONArray("songinfo");
        JSONHelper<EqualizerValue> helper = new JSONHelper<EqualizerValue>();
        List<EqualizerValue> items = helper.parseJSONArray(catalogs, new EqualizerValue());
        this.setItems(items);
    }

}
