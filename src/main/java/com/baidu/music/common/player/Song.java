package com.baidu.music.common.player;

import android.database.Cursor;

import com.baidu.music.logic.database.TingMp3DB.MusicInfoColumns;
import com.baidu.music.logic.model.BaiduMp3MusicFile;

import java.io.Serializable;

/**
 * One entry of the playing list. An online song (type 1) is known by its songId, a local one
 * (type 2) by its row id in the local music table (dbId). The playing list is saved with Java
 * serialization, so every field is a primitive or a String.
 */
public class Song implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int TYPE_ONLINE = 1;
    public static final int TYPE_LOCAL = 2;

    /** The replay gain used when a song carries none. */
    private static final double DEFAULT_REPLAY_GAIN_LEVEL = 1.77;

    /** 1 online, 2 local, 0 not set. */
    public int type;
    /** Online song id. */
    public long songId;
    /** Row id in the local music table. */
    public long dbId = -1;
    public String songName;
    public String artistName;
    public String albumName;
    /** Local file of the song, or its cache file. */
    public String path;
    /** In seconds. */
    public long duration;
    /** The list the song was played from, for the play statistics. */
    public String from;
    public String songVersion;
    public String resourceType;
    public String showUrl;
    /** Online address of the file being played. */
    public String fileLink;
    /** In kbps. */
    public int bitrate;
    public String lyricLink;
    public String lyricPath;
    public String albumImageLink;
    public String albumImagePath;
    /** 2 when a high quality version exists. */
    public int haveHigh;
    /** The bitrates on offer, comma separated. */
    public String allRates;
    public int equalizerType = 1;
    public double replayGainLevel = DEFAULT_REPLAY_GAIN_LEVEL;

    /**
     * Takes over what the music file knows about the song. Values the file does not hold (an
     * empty path, lyric or list name) leave the song's own ones in place.
     */
    public void updateInfoFrom(BaiduMp3MusicFile file) {
        if (file == null) {
            return;
        }
        if (file.mId_1 > 0) {
            songId = file.mId_1;
        }
        if (file.mIdInMusicInfo > 0) {
            dbId = file.mIdInMusicInfo;
        }
        songName = file.mTrackName;
        artistName = file.mArtistName;
        albumName = file.mAlbumName;
        if (!isEmpty(file.mPath)) {
            path = file.mPath;
        }
        if (file.mDuration > 0) {
            duration = file.mDuration;
        }
        if (!isEmpty(file.mFrom)) {
            from = file.mFrom;
        }
        songVersion = file.mSongVersion;
        resourceType = file.mResourceType;
        showUrl = file.mShowUrl;
        if (!isEmpty(file.mLyricLink)) {
            lyricLink = file.mLyricLink;
        }
        if (!isEmpty(file.mLyricPath)) {
            lyricPath = file.mLyricPath;
        }
        if (!isEmpty(file.mAlbumImage)) {
            albumImageLink = file.mAlbumImage;
        }
        if (!isEmpty(file.mImagePath)) {
            albumImagePath = file.mImagePath;
        }
        if (file.mBitRate > 0) {
            bitrate = file.mBitRate;
        }
        haveHigh = file.mHaveHigh;
        allRates = file.mAllRates;
        equalizerType = file.mEqualizerType;
        replayGainLevel = file.mReplayGainLevel;
    }

    /**
     * Reads a row of the local music table. Only the columns the cursor holds are read, so any
     * projection of that table will do; the song becomes a local one (type 2). The list name
     * (from) is left as the caller set it.
     */
    public void updateSongInfoFromLoaclCursor(Cursor c) {
        if (c == null) {
            return;
        }
        type = TYPE_LOCAL;
        int i = c.getColumnIndex(MusicInfoColumns._ID);
        if (i >= 0) {
            dbId = c.getLong(i);
        }
        i = c.getColumnIndex(MusicInfoColumns.SONG_ID);
        if (i >= 0) {
            songId = c.getLong(i);
        }
        i = c.getColumnIndex(MusicInfoColumns.DATA);
        if (i >= 0) {
            path = c.getString(i);
        }
        i = c.getColumnIndex(MusicInfoColumns.TITLE);
        if (i >= 0) {
            songName = c.getString(i);
        }
        i = c.getColumnIndex(MusicInfoColumns.ARTIST);
        if (i >= 0) {
            artistName = c.getString(i);
        }
        i = c.getColumnIndex(MusicInfoColumns.ALBUM);
        if (i >= 0) {
            albumName = c.getString(i);
        }
        i = c.getColumnIndex(MusicInfoColumns.DURATION);
        if (i >= 0) {
            duration = c.getLong(i);
        }
        i = c.getColumnIndex(MusicInfoColumns.LYRIC_PATH);
        if (i >= 0) {
            lyricPath = c.getString(i);
        }
        i = c.getColumnIndex(MusicInfoColumns.ALBUM_IMAGE);
        if (i >= 0) {
            albumImagePath = c.getString(i);
        }
        i = c.getColumnIndex(MusicInfoColumns.BITRATE);
        if (i >= 0) {
            bitrate = c.getInt(i);
        }
        i = c.getColumnIndex(MusicInfoColumns.HAVE_HIGH);
        if (i >= 0) {
            haveHigh = c.getInt(i);
        }
        i = c.getColumnIndex(MusicInfoColumns.ALL_RATES);
        if (i >= 0) {
            allRates = c.getString(i);
        }
        i = c.getColumnIndex(MusicInfoColumns.EQULIZER_LEVEL);
        if (i >= 0) {
            equalizerType = c.getInt(i);
        }
        i = c.getColumnIndex(MusicInfoColumns.REPLAY_GAIN_LEVEL);
        if (i >= 0) {
            replayGainLevel = parseReplayGain(c.getString(i));
        }
    }

    /** A music file that describes this song, e.g. for adding it to the favorites. */
    public BaiduMp3MusicFile generateBaiduMp3MusicFile() {
        BaiduMp3MusicFile file = new BaiduMp3MusicFile();
        file.mId_1 = songId;
        file.mIdInMusicInfo = dbId;
        file.mMusicInfoDbId = dbId;
        file.mMusicType = type == TYPE_LOCAL ? BaiduMp3MusicFile.MUSIC_TYPE_LOCAL
                : BaiduMp3MusicFile.MUSIC_TYPE_ONLINE;
        file.mTrackName = songName;
        file.mArtistName = artistName;
        file.mAlbumName = albumName;
        file.mPath = path;
        file.mDuration = duration;
        file.mFrom = from;
        file.mSongVersion = songVersion;
        file.mResourceType = resourceType;
        file.mShowUrl = showUrl;
        file.mLyricLink = lyricLink;
        file.mLyricPath = lyricPath;
        file.mAlbumImage = albumImageLink;
        file.mImagePath = albumImagePath;
        file.mBitRate = bitrate;
        file.mHaveHigh = haveHigh;
        file.mAllRates = allRates;
        file.mEqualizerType = equalizerType;
        file.mReplayGainLevel = replayGainLevel;
        return file;
    }

    /** Empty or unparsable text gives the default gain. */
    private static double parseReplayGain(String text) {
        if (isEmpty(text)) {
            return DEFAULT_REPLAY_GAIN_LEVEL;
        }
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return DEFAULT_REPLAY_GAIN_LEVEL;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Two songs are the same when they have the same type and, for a local song, the same dbId,
     * for any other the same songId.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Song)) {
            return false;
        }
        Song other = (Song) o;
        if (type != other.type) {
            return false;
        }
        if (type == TYPE_LOCAL) {
            return dbId == other.dbId;
        }
        return songId == other.songId;
    }

    @Override
    public int hashCode() {
        long id = type == TYPE_LOCAL ? dbId : songId;
        return 31 * type + (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return "Song [type=" + type + ", songId=" + songId + ", dbId=" + dbId + ", songName="
                + songName + ", artistName=" + artistName + ", albumName=" + albumName
                + ", path=" + path + ", from=" + from + "]";
    }
}
