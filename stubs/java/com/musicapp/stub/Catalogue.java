/*
 * Stand-in for the music service the app talks to: the catalogue it answers from. The data
 * (songs with lyrics and audio files, artists, albums, lists, rank lists, topics, radio channels,
 * the newest app version) is kept in stubs/resources/catalogue.json beside the audio files.
 */
package com.musicapp.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The catalogue of the stand-in service, read once from its data file.
 */
public class Catalogue {

    final File mDir;
    final JsonObject mRoot;
    final Map<String, JsonObject> mSongs = new LinkedHashMap<String, JsonObject>();
    final Map<String, JsonObject> mArtists = new LinkedHashMap<String, JsonObject>();
    final Map<String, JsonObject> mAlbums = new LinkedHashMap<String, JsonObject>();
    final Map<String, JsonObject> mPlaylists = new LinkedHashMap<String, JsonObject>();
    final Map<String, JsonObject> mBillboards = new LinkedHashMap<String, JsonObject>();
    final Map<String, JsonObject> mTopics = new LinkedHashMap<String, JsonObject>();

    public Catalogue(File dir) throws IOException {
        mDir = dir;
        String text = new String(Files.readAllBytes(new File(dir, "catalogue.json").toPath()),
                StandardCharsets.UTF_8);
        mRoot = JsonParser.parseString(text).getAsJsonObject();
        index("songs", "song_id", mSongs);
        index("artists", "ting_uid", mArtists);
        index("albums", "album_id", mAlbums);
        index("playlists", "listid", mPlaylists);
        index("billboards", "type", mBillboards);
        index("topics", "code", mTopics);
    }

    private void index(String key, String idKey, Map<String, JsonObject> into) {
        for (JsonElement e : mRoot.getAsJsonArray(key)) {
            JsonObject o = e.getAsJsonObject();
            into.put(o.get(idKey).getAsString(), o);
        }
    }

    public JsonArray array(String key) {
        return mRoot.getAsJsonArray(key);
    }

    public JsonObject object(String key) {
        return mRoot.getAsJsonObject(key);
    }

    public File audioFile(JsonObject song) {
        return new File(new File(mDir, "audio"), str(song, "audio"));
    }

    /** The songs whose ids the array names, in its order; unknown ids are skipped. */
    public List<JsonObject> songs(JsonArray ids) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        if (ids != null) {
            for (JsonElement id : ids) {
                JsonObject song = mSongs.get(id.getAsString());
                if (song != null) {
                    list.add(song);
                }
            }
        }
        return list;
    }

    public List<JsonObject> songsOfArtist(String tingUid) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject song : mSongs.values()) {
            if (str(song, "ting_uid").equals(tingUid)) {
                list.add(song);
            }
        }
        return list;
    }

    public List<JsonObject> songsOfAlbum(String albumId) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject song : mSongs.values()) {
            if (str(song, "album_id").equals(albumId)) {
                list.add(song);
            }
        }
        return list;
    }

    public List<JsonObject> albumsOfArtist(String tingUid) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject album : mAlbums.values()) {
            if (str(album, "ting_uid").equals(tingUid)) {
                list.add(album);
            }
        }
        return list;
    }

    public JsonObject artistOf(JsonObject songOrAlbum) {
        return mArtists.get(str(songOrAlbum, "ting_uid"));
    }

    public JsonObject albumOf(JsonObject song) {
        return mAlbums.get(str(song, "album_id"));
    }

    /** Songs whose title, artist or album contains the query, ignoring case. */
    public List<JsonObject> searchSongs(String query) {
        String q = query.toLowerCase(Locale.ROOT);
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject song : mSongs.values()) {
            String text = str(song, "title") + "\n" + str(artistOf(song), "name") + "\n"
                    + str(albumOf(song), "title");
            if (text.toLowerCase(Locale.ROOT).contains(q)) {
                list.add(song);
            }
        }
        return list;
    }

    static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return "";
        }
        return o.get(key).getAsString();
    }
}
