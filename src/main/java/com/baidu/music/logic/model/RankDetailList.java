/*
 * Holds one ranking board's detail as mapped by Gson: "billboard" fills the descriptive header and
 * "song_list" the songs. toString writes the whole object as JSON, and parseCacheData reads such a
 * string into a new instance. Together the pair lets the object round-trip through a cached
 * string.
 */
package com.baidu.music.logic.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class RankDetailList extends BaseObject {
    private static final long serialVersionUID = -1451680543770315104L;

    @SerializedName("billboard")
    public RankDetailListDesc desc;
    @SerializedName("song_list")
    public List<RankSongList> list;

    /**
     * Has no SerializedName, so Gson reads and writes it under its field name; it starts as an
     * empty string rather than null.
     */
    public String mErrno = "";

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Returns a new object instead of filling this one, so callers must use the return value.
     */
    @Override
    public BaseObject parseCacheData(String cacheJson) {
        Gson gson = new Gson();
        return gson.fromJson(cacheJson, RankDetailList.class);
    }

    public class RankDetailListDesc implements Serializable {
        private static final long serialVersionUID = 4926185707989354394L;

        @SerializedName("billboard_no") // String
        public String billboardNo;
        @SerializedName("update_date") // String
        public String updateDate;
        /**
         * The boxed Integer and Long fields stay null when their key is absent, where primitives
         * would silently become zero.
         */
        @SerializedName("havemore") // Integer
        public Integer hasMore;
        @SerializedName("billboard_type")
        public Long billboardType;
        @SerializedName("pic_s640") // String
        public String pic;

        @Override
        public String toString() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }

    /**
     * One song row of the board; charge and haveHigh are boxed, so a missing key stays null.
     */
    public class RankSongList implements Serializable {
        @SerializedName("title") // String
        public String title;
        @SerializedName("album_title") // String
        public String album;
        @SerializedName("author") // String
        public String author;
        @SerializedName("song_id") // String
        public String songId;
        @SerializedName("charge") // Integer
        public Integer charge;
        @SerializedName("havehigh") // Integer
        public Integer haveHigh;
        @SerializedName("all_rate") // String
        public String bitrate;
        @SerializedName("pic_small") // String
        public String picSmall;
        @SerializedName("pic_big") // String
        public String picBig;

        @Override
        public String toString() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }

    }

}
