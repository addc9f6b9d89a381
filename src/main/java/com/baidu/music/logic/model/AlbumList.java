/*
 * Holds a page of albums and a count, parsed from responses that put the album array under one of
 * several keys or inside nested wrapper objects. parse sets the count from a string field and
 * fills mItems through JSONHelper with Album as the element type. When no positive count was
 * given, it uses the list size instead. calculateMemSize adds 4 for the count to the sum of each
 * album's estimate.
 */
package com.baidu.music.logic.model;

import com.baidu.music.common.utils.CollectionUtil;
import com.baidu.music.common.utils.JSONHelper;
import com.baidu.music.common.utils.TextUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumList extends BaseObject {
    private int mCount;
    private List<Album> mItems;
    public boolean mFlippable;
    public boolean mIsFirstPublish;
	public boolean mIsRecommended;

    public void addItem(Album item) {
        mItems.add(item);
    }

    public List<Album> getItems() {
        return mItems;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int num) {
        this.mCount = num;
    }

    public void setItems(List<Album> lstItems) {
        mItems = lstItems;
    }

    @Override
    public String toString() {
        return "AlbumList [mErrorCode=" + mErrorCode + ", mErrorDescription="
                + mErrorDescription + ", mCount=" + mCount + ", mItems="
                + mItems + "]";
    }

    @Override
    public long calculateMemSize() {
        long size = 0;
        // Integer
        size += 4;
        // Items
        if (!CollectionUtil.isEmpty(mItems)) {
            for (Album temp : mItems) {
                if (temp != null) {
                    size += temp.calculateMemSize();
                }
            }
        }
        return size;
    }

    @Override
    protected void parse(JSONObject jSon) {
    	// The count arrives as a string under "nums" or "albumnums". An empty value means 0, and a
    	// non-numeric value makes Integer.parseInt throw NumberFormatException.
    	String tempNum = jSon.optString("nums");
        if (TextUtil.isEmpty(tempNum)) {
        	tempNum = jSon.optString("albumnums");
        }
        if (TextUtil.isEmpty(tempNum)) {
            setCount(0);
        } else {
            setCount(Integer.parseInt(tempNum));
        }
        // Each flag is true only for a positive int; a missing key gives 0 and so false.
        mIsFirstPublish = (jSon.optInt("is_first_publish")>0)?true:false;
        mIsRecommended = (jSon.optInt("is_recommend_mis")>0)?true:false;
        JSONArray jSonArray = jSon.optJSONArray("albumList");
        if (jSonArray == null) {
        	jSonArray = jSon.optJSONArray("albumlist");
        }
        if (jSonArray == null) {
        	jSonArray = jSon.optJSONArray("play_list");
        }
        // As a last resort, parse steps into each wrapper object that is present, in the order
        // "plaze_album_list", "RM", "album_list", then reads the "list" array of wherever it ended
        // up; absent wrappers are skipped.
        if (jSonArray == null) {
        	if (jSon.has("plaze_album_list")) {
        		jSon = jSon.optJSONObject("plaze_album_list");
        	}
        	if (jSon.has("RM")) {
        		jSon = jSon.optJSONObject("RM");
        	}
        	if (jSon.has("album_list")) {
        		jSon = jSon.optJSONObject("album_list");
        	}
        	jSonArray = jSon.optJSONArray("list");
        }
        List<Album> lstAlbum = new JSONHelper<Album>().parseJSONArray(
                jSonArray, new Album());
        setItems(lstAlbum);
        // A count of 0 or less is replaced by the parsed list length; for example, no "nums" and
        // 20 albums gives 20.
        if ((getCount()<=0) && (lstAlbum!=null)) {
            setCount(lstAlbum.size());
        }
    }

    public boolean isFlippable() {
        return mFlippable;
    }
}
