package com.baidu.music.logic.model;

import com.baidu.music.common.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Lyric link and picture found for a song by title and artist (read with Gson).
 */
public class LyricPic extends BaseObject {
    private static final long serialVersionUID = 1L;

    /** The picture is the album cover. */
    public static final Integer PIC_TYPE_ALBUM = 1;
    /** The picture is the artist's; 0 means the server matched none. */
    public static final Integer PIC_TYPE_ARTIST = 2;

    @SerializedName("songinfo")
    public SongInfo songInfo;

    /**
     * The artist's picture for an artist match, the cover otherwise; each falls back to the other.
     */
    public String getPicLink() {
        if (songInfo == null) {
            return null;
        }
        String first = songInfo.picLink;
        String second = songInfo.avatarLink;
        if (PIC_TYPE_ARTIST.equals(songInfo.picType)) {
            first = songInfo.avatarLink;
            second = songInfo.picLink;
        }
        return StringUtils.isEmpty(first) ? second : first;
    }

    @Override
    public BaseObject parseCacheData(String cacheJson) {
        return new Gson().fromJson(cacheJson, LyricPic.class);
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public static class SongInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        @SerializedName("song_id")
        public Long songId;
        @SerializedName("title")
        public String title;
        @SerializedName("author")
        public String artistName;
        @SerializedName("album_title")
        public String albumName;
        @SerializedName("lrclink")
        public String lyricLink;
        @SerializedName("pic_type")
        public Integer picType;
        @SerializedName("pic_s500")
        public String picLink;
        @SerializedName("avatar_s500")
        public String avatarLink;
    }
}
