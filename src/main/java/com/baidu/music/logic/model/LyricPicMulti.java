/*
 * Holds every candidate song a lookup returned, each with its lyric link, cover and artist
 * picture, mapped from JSON by Gson through the field annotations. The same JSON form serves the
 * cache, as toString writes it and parseCacheData reads it back.
 */
package com.baidu.music.logic.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Every candidate song found for a title and artist, each with its lyric link and pictures (read
 * with Gson).
 */
public class LyricPicMulti extends BaseObject {
    private static final long serialVersionUID = 1L;

    @SerializedName("songinfo")
    public Song[] songInfo;

    @Override
    public boolean isAvailable() {
        // A missing "songinfo" makes the object unavailable even when the base check passes; an
        // empty array still counts as available.
        return super.isAvailable() && songInfo != null;
    }

    @Override
    public BaseObject parseCacheData(String cacheJson) {
        // Returns a new object built from the cached JSON; this one is left unchanged.
        return new Gson().fromJson(cacheJson, LyricPicMulti.class);
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    /**
     * Serializable, so an entry can go through Java serialization with the array that holds it.
     */
    public static class Song implements Serializable {
        private static final long serialVersionUID = 1L;

        @SerializedName("song_id")
        public Long songId;
        @SerializedName("title")
        public String title;
        @SerializedName("author")
        public String author;
        @SerializedName("lrclink")
        public String lyricLink;
        @SerializedName("pic_s500")
        public String pic_s500;
        @SerializedName("avatar_s500")
        public String avatar_s500;
    }
}
