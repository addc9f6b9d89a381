/*
 * Holds a page of favorite playlists with a total, a has-more flag and the items. It relies on
 * Gson field mapping through SerializedName instead of overriding parse, and both toString methods
 * serialize through Gson.
 */
package com.baidu.music.logic.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class FavoriteLists extends BaseObject {

    private static final long serialVersionUID = 1L;
    @SerializedName("total")
    public int total;
    @SerializedName("havemore")
    public int havemore;
    @SerializedName("play_list")
    public List<FavoriteListsItem> mItems;

    /**
     * As a non-static inner class, each item holds a reference to its enclosing FavoriteLists
     * instance.
     */
    public class FavoriteListsItem implements Serializable {

        private static final long serialVersionUID = 1L;
        @SerializedName("id")
        public String id;
        @SerializedName("title")
        public String title;
        @SerializedName("song_count")
        public String song_count;
        @SerializedName("pic_180")
        public String pic_180;
        @SerializedName("create_time")
        public long create_time;

        public String toString() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }

    /**
     * Builds a new Gson for each call and writes every mapped field, including the item list, as
     * JSON.
     */
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
