/*
 * Holds one track's identity and image-lookup state for the loader. The constructor copies artist,
 * album, track, path and id from a music file record, and imageUrl, localPath and picType can be
 * set afterwards. Tags built from artist, album and track key the loader's cache, futures and
 * callbacks, and getQueryParam joins artist and album into one request string.
 */
package com.baidu.music.logic.loader.image;

import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.model.BaiduMp3MusicFile;

import java.io.Serializable;

public final class MusicImageInfo implements Serializable{
    
    private static final long serialVersionUID = 1L;
    
    private static final long NULL_ID = -1;

    private String artistName;
    
    private String albumName;
    
    private final String trackName;
    
    private final String trackPath;
    
    private long audioId;
    
    private long songId;
    
    private String imageUrl;
    
    private String localPath;
    
    private Integer picType;
    
    private final boolean isOnline; // if the music is online ?
    
    private String originImageTag;

    public MusicImageInfo(BaiduMp3MusicFile info , boolean isOnline) {
        super();
        this.isOnline = isOnline;
        this.artistName = info.mArtistName;
        this.albumName = info.mAlbumName;
        // An empty album becomes the literal placeholder, so hasAlbumInfo is true after
        // construction and getQueryParam appends it; only setAlbumName can make the album empty
        // again.
        if(StringUtils.isEmpty(albumName)) {
            albumName = "<unknown>";
        }
        this.trackName = info.mTrackName;
        this.trackPath = info.mPath;
        // Both ids start from info.mId_1; setAudioId and setSongId can later make them differ.
        this.audioId = info.mId_1;
        this.songId = info.mId_1;
        // An empty image string is stored as null, so a missing URL is always null here and never
        // an empty string.
        if(!StringUtils.isEmpty(info.mAlbumImage)) {
            imageUrl = info.mAlbumImage;
        } else {
            imageUrl = null;
        }
        localPath = null;
        MusicImageLoader.debuginfo("init "+toString());
        // Computed once here. The loader registers and looks up callbacks under this tag, so a
        // later change of songId, artist or album does not lose the callback.
        originImageTag = MusicImageHelper.createSongTag(songId, artistName, albumName, trackName);
    }

    public boolean isOnline() {
        return isOnline;
    }
    
    /**
     * Depends on the artist alone: a record with album and track but no artist still counts as
     * null info.
     */
    public boolean isNullInfo() {
        return StringUtils.isEmpty(artistName);
    }
    
    public boolean hasAlbumInfo() {
        return !StringUtils.isEmpty(albumName);
    }
    
    /**
     * Example: artist "A" and album "B" give "A$$B"; an empty album gives "A". A null artist is
     * appended as the text "null".
     */
    public String getQueryParam() {
        StringBuilder sb = new StringBuilder();
        sb.append(artistName);
        if(hasAlbumInfo()) {
            sb.append("$$").append(albumName);
        }
        return sb.toString();
    }
    
    /**
     * Recomputed from the current fields on every call, unlike originImageTag, so the setters
     * change it. The loader keys pending futures by this value.
     */
    public String getImageTag() {
        return MusicImageHelper.createFullImageTag(artistName, albumName, trackName);
    }
    
    public String getSongTag() {
        return MusicImageHelper.createSongTag(songId, artistName, albumName, trackName);
    }

    public long getAudioId() {
        return audioId;
    }

    public void setAudioId(long audioId) {
        this.audioId = audioId;
    }

    public long getSongId() {
        return songId;
    }

    public void setSongId(long songId) {
        this.songId = songId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackPath() {
        return trackPath;
    }

    public Integer getPicType() {
        return picType;
    }

    public void setPicType(Integer picType) {
        this.picType = picType;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }
    
    public String getOriginImageTag() {
        return originImageTag;
    }

    public void setOriginImageTag(String originImageTag) {
        this.originImageTag = originImageTag;
    }

    @Override
    public String toString() {
        // Leaves out isOnline and originImageTag.
        return "MusicImageInfo [artistName=" + artistName + ", albumName=" + albumName + ", trackName="
                + trackName + ", trackPath=" + trackPath + ", audioId=" + audioId + ", songId=" + songId
                + ", imageUrl=" + imageUrl + ", localPath=" + localPath + ", picType=" + picType + "]";
    }
    
}
