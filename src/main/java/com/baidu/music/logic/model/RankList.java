/*
 * Holds the list of ranking boards as mapped by Gson. The outer "content" array holds the boards,
 * and each board nests its own "content" array of entries with title and author. toString and
 * parseCacheData convert to and from JSON, so a cached string can be turned back into a new
 * RankList.
 */
package com.baidu.music.logic.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class RankList extends BaseObject {
    private static final long serialVersionUID = -1451680543770315104L;

    @SerializedName("content")
    public List<RankListItem> itemList;

    public String mErrno = "";

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    @Override
    public BaseObject parseCacheData(String cacheJson) {
        Gson gson = new Gson();
        // Builds a fresh instance from the string; this object is left unchanged.
        return gson.fromJson(cacheJson, RankList.class);
    }

    public class RankListItem implements Serializable {
        private static final long serialVersionUID = 4926185707989354394L;

        @SerializedName("name") // String
        public String name;
        /**
         * The JSON "type" key is stored as the board's id.
         */
        @SerializedName("type")
        public Long id;
        @SerializedName("pic_s192") // String
        public String pic;
        /**
         * Same key name as the outer list's "content", but here it maps to the entries inside one
         * board.
         */
        @SerializedName("content") // List<RankListTop4>
        public List<RankListTop4> top4List;

        @Override
        public String toString() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }

        public class RankListTop4 implements Serializable {
            private static final long serialVersionUID = 8019830240955242615L;

            @SerializedName("title") // String
            public String title;
            @SerializedName("author") // String
            public String author;

            @Override
            public String toString() {
                Gson gson = new Gson();
                return gson.toJson(this);
            }
        }
    }

}
