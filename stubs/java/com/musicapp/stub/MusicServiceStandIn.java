/*
 * Stand-in for the music service the app talks to. The real service (its REST API under
 * api.musicapp.example, the song, lyric and picture files, the app downloads and the update server)
 * can't be had, so this small HTTP server answers the same requests from the catalogue in
 * stubs/resources/catalogue.json. The hosts the app names are pointed at it by the JVM setting
 * -Djdk.net.hosts.file=stubs/resources/hosts (every host to 127.0.0.1); it listens on port 80,
 * the port those URLs use. Start it with ensureStarted() or run main(); -Dmusicapp.standin.log=true
 * prints each request.
 */
package com.musicapp.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The stand-in music service: routes by path (every mapped host reaches the same server), and on
 * the REST path by the method parameter.
 */
public class MusicServiceStandIn implements HttpHandler {

    /** The port the app's URLs use. */
    public static final int PORT = 80;

    /** Where song, lyric and picture links in replies point: back at this server. */
    public static final String FILES = "http://music.example";

    /** Set once a server of this JVM runs, so that every class loader sees it. */
    private static final String RUNNING = "musicapp.standin.running";

    private static final int OK = 22000;
    private static final int FAIL = 22001;
    private static final int ERROR_PARAM = 22005;
    private static final int UNLOGIN = 22452;
    private static final int CHARGED = 22465;

    private final Catalogue mCatalogue;
    /**
     * Each account's favourite songs and lists, by the uid its bduss (or session_key) carries, or
     * by the token itself when it carries none.
     */
    private final Map<String, Account> mAccounts = new ConcurrentHashMap<String, Account>();
    /** The users (uid) the web-pushed songs have been handed to. */
    private final java.util.Set<String> mPushed = ConcurrentHashMap.newKeySet();

    private static final class Account {
        final List<String> songs = new ArrayList<String>();
        /** When each favourite song was added (ms), sent back as its createtime. */
        final Map<String, Long> songTimes = new ConcurrentHashMap<String, Long>();
        final Map<String, JsonObject> lists = new LinkedHashMap<String, JsonObject>();
        int nextListId = 7001;
        /** The holder's name, as the newest token of the account gave it; null if none did. */
        volatile String name;
    }

    public MusicServiceStandIn(Catalogue catalogue) {
        mCatalogue = catalogue;
    }

    /**
     * Starts the stand-in on port 80 unless this JVM already runs one. The data folder is the
     * musicapp.standin.dir property, else stubs/resources under the working folder.
     */
    public static synchronized void ensureStarted() throws IOException {
        if (System.getProperty(RUNNING) != null) {
            return;
        }
        File dir = new File(System.getProperty("musicapp.standin.dir", "stubs/resources"));
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(PORT), 50);
        } catch (BindException e) {
            // another JVM of this machine may run the stand-in already (a second test run)
            if (answers()) {
                System.setProperty(RUNNING, "elsewhere");
                return;
            }
            throw new IOException("port " + PORT + " is taken: " + e.getMessage(), e);
        }
        server.createContext("/", new MusicServiceStandIn(new Catalogue(dir)));
        server.createContext("/echo.fcgi", new RecognitionStandIn(new Catalogue(dir)));
        server.createContext("/restserver.do", new RenrenStandIn());
        server.createContext("/oauth/", new RenrenStandIn());
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "music-service-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        System.setProperty(RUNNING, "true");
    }

    /** Whether a stand-in answers on port 80 of this machine. */
    private static boolean answers() {
        try {
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(
                    "http://127.0.0.1:" + PORT + "/v1/restserver/ting?method=baidu.ting.billboard.catalog")
                    .openConnection();
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(2000);
            String body = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            conn.disconnect();
            return body.contains("\"bill_list\"");
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs the stand-in on its own until the process is ended; args[0] may name the data folder. */
    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length > 0) {
            System.setProperty("musicapp.standin.dir", args[0]);
        }
        ensureStarted();
        System.out.println("music service stand-in on port " + PORT);
        // the server's threads are daemons
        Thread.currentThread().join();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            if (Boolean.getBoolean("musicapp.standin.log")) {
                System.out.println("stand-in: " + ex.getRequestMethod() + " " + ex.getRequestURI());
            }
            if (path.startsWith("/v1/restserver/")) {
                reply(ex, 200, "application/json; charset=utf-8",
                        api(p.get("method"), p).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/file/")) {
                sendSong(ex, id(path));
            } else if (path.startsWith("/lrc/")) {
                JsonObject song = mCatalogue.mSongs.get(id(path));
                if (song == null) {
                    reply(ex, 404, "text/plain", new byte[0]);
                } else {
                    reply(ex, 200, "text/plain; charset=utf-8",
                            Catalogue.str(song, "lyric").getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/pic/")) {
                reply(ex, 200, "image/png", png(path));
            } else if (path.equals("/kirinsdk/updatequery")) {
                reply(ex, 200, "application/json; charset=utf-8",
                        updateQuery(p.get("body")).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/kirinsdk/")) {
                reply(ex, 200, "application/json; charset=utf-8", "{\"ret\":0}".getBytes(StandardCharsets.UTF_8));
            } else if (path.contains(".apk")) {
                reply(ex, 200, "application/vnd.android.package-archive", apk(path));
            } else if (path.equals("/su")) {
                reply(ex, 200, "application/json; charset=utf-8",
                        webSuggestion(p.getOrDefault("wd", "")).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/s")) {
                reply(ex, 200, "text/html; charset=utf-8",
                        webResults(p.getOrDefault("word", "")).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/song/") || path.startsWith("/songlist/") || path.startsWith("/active/")) {
                reply(ex, 200, "text/html; charset=utf-8", page(path).getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith(".gif")) {
                reply(ex, 204, "image/gif", null);
            } else {
                reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---- the REST methods ----

    JsonObject api(String method, Map<String, String> p) {
        if (method == null) {
            return error(ERROR_PARAM, "no method");
        }
        switch (method) {
            case "baidu.ting.plaza.getFocusPic":
                return focus(intParam(p, "limit", 5));
            case "ting.baidu.plaza.recdaily":
                return daily(intParam(p, "num", 6));
            case "baidu.ting.diy.gedanHot":
                return hotLists(intParam(p, "num", 9));
            case "baidu.ting.plaza.getRecommendAlbum":
                return recommendAlbums(p);
            case "baidu.ting.plaza.getPartDesc":
                return ok().add("list", mCatalogue.array("home_parts").deepCopy()).build();
            case "baidu.ting.plaza.getNewSongs":
                return newSongs(intParam(p, "limit", 20));
            case "baidu.ting.billboard.billCategory":
                return billCategory();
            case "baidu.ting.billboard.billList":
                return billList(p);
            case "baidu.ting.billboard.catalog":
                return billCatalog();
            case "baidu.ting.artist.get72HotArtist":
                return artistList(p, true);
            case "baidu.ting.artist.getList":
                return artistList(p, false);
            case "baidu.ting.artist.getinfo":
                return artistInfo(p.get("tinguid"));
            case "baidu.ting.artist.getSongList":
                return artistSongs(p);
            case "baidu.ting.artist.getAlbumList":
                return artistAlbums(p);
            case "baidu.ting.album.getAlbumInfo":
                return albumInfo(p.get("album_id"));
            case "baidu.ting.diy.category":
                return playlistCategories();
            case "baidu.ting.diy.gedan":
                return playlists(p, null);
            case "baidu.ting.diy.search":
                return playlists(p, p.get("query"));
            case "baidu.ting.diy.gedanInfo":
                return playlistInfo(p.get("listid"));
            case "baidu.ting.diy.getOfficialDiyList":
                return topics(p);
            case "baidu.ting.diy.getSongFromOfficalList":
                return topic(p.get("code"));
            case "baidu.ting.song.getInfos":
                return songInfo(p.get("songid"));
            case "baidu.ting.song.down":
            case "baidu.ting.song.cloud":
            case "baidu.ting.user.down":
                return download(p.containsKey("songid") ? p.get("songid") : p.get("songId"), p.get("dt"));
            case "baidu.ting.search.common":
                return search(p);
            case "baidu.ting.search.catalogSug":
                return suggestion(p.getOrDefault("query", ""));
            case "baidu.ting.search.lrcys":
                return lyricLinks(p.getOrDefault("query", ""));
            case "baidu.ting.search.lrcpic":
                return lyricPic(p);
            case "baidu.ting.search.getPhotoInfos":
                return photo(p.getOrDefault("query", ""));
            case "baidu.ting.radio.getCategoryList":
                return radios();
            case "baidu.ting.radio.getChannelSong":
                return channel(p);
            case "baidu.ting.radio.getArtistChannelSong":
                return artistChannel(p);
            case "baidu.ting.active.start":
                return splash();
            case "baidu.ting.plaza.active":
                return active();
            case "baidu.ting.plaza.recommend":
                return ok().add("recommend", mCatalogue.array("software").deepCopy()).build();
            case "baidu.ting.user.getUserBaseInfo":
                return userInfo(account(p));
            case "baidu.ting.favorite.addSongFavorites":
                return addFavorite(p);
            case "baidu.ting.favorite.getCollectSong":
                return favoriteSongs(p);
            case "baidu.ting.favorite.delCollectSong":
                return removeFavorite(p);
            case "baidu.ting.diy.saveList":
                return saveList(p);
            case "baidu.ting.diy.delList":
                return deleteList(p);
            case "baidu.ting.diy.delListSong":
                return deleteListSongs(p);
            case "ting.baidu.diy.getPlaylists":
                return favoriteLists(p);
            case "ting.baidu.diy.getPlaylist":
                return favoriteList(p);
            case "baidu.ting.user.getMessage":
                return pushMessages(p);
            case "baidu.ting.search.playback":
                return playback(p.getOrDefault("songid", p.getOrDefault("song_id", "")));
            case "baidu.ting.radio.getFavoriteSong":
                return favoriteChannel(p);
            case "baidu.ting.radio.serv":
                return personalChannel(p);
            case "baidu.ting.game.gamelist":
                return plugins();
            case "baidu.ting.game.catalog":
                // no sing-along game runs on the stand-in
                return ok().add("activity_off", 1).add("title", "").add("game_no", 0)
                        .add("game_task", new JsonArray()).build();
            case "baidu.ting.game.gamedetail":
                // the current phase has no songs yet; its entry hands out the first plugin (attach)
                return ok().add("activity_off", 0).add("title", "").add("game_no", 0)
                        .add("game_task", new JsonArray())
                        .add("attach", plugins().getAsJsonArray("result").get(0)).build();
            case "baidu.ting.user.config":
                return appConfig();
            case "baidu.ting.diy.addListenCount":
            case "baidu.ting.radio.playAction":
            case "baidu.ting.user.listenAge":
            case "baidu.ting.log.userbehavior_api":
            case "baidu.ting.feedback.info":
            case "baidu.ting.feedback.crash":
            case "baidu.ting.feedback.song":
            case "baidu.ting.user.registToUC":
            case "feedback.info":
            case "baidu.ting.game.gameplay":
            case "baidu.ting.user.checkSuggestVersion":
                return ok().build();
            default:
                return error(ERROR_PARAM, "unknown method " + method);
        }
    }

    private JsonObject focus(int limit) {
        JsonArray pics = new JsonArray();
        for (JsonElement e : first(mCatalogue.array("focus"), limit)) {
            JsonObject f = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.addProperty("randpic", pic("focus_" + Catalogue.str(f, "code")));
            item.addProperty("randpic_desc", Catalogue.str(f, "desc"));
            item.addProperty("is_publish", 1);
            item.addProperty("type", f.get("type").getAsInt());
            item.addProperty("code", Catalogue.str(f, "code"));
            item.addProperty("link", "");
            pics.add(item);
        }
        return ok().add("pic", pics).build();
    }

    /** Each daily entry's title, author and picture come from the list, album, artist or rank list its key names. */
    private JsonObject daily(int num) {
        JsonArray content = new JsonArray();
        for (JsonElement e : first(mCatalogue.array("daily"), num)) {
            JsonObject d = e.getAsJsonObject();
            int type = d.get("type").getAsInt();
            String key = Catalogue.str(d, "key");
            JsonObject item = new JsonObject();
            item.addProperty("type", type);
            item.addProperty("key", key);
            item.addProperty("status", 0);
            if (type == 1) {
                JsonObject list = mCatalogue.mPlaylists.get(key);
                item.addProperty("title", Catalogue.str(list, "title"));
                item.addProperty("author", "");
                item.addProperty("listenum", Catalogue.str(list, "listenum"));
                item.addProperty("pic", pic("list_" + key));
            } else if (type == 2) {
                JsonObject album = mCatalogue.mAlbums.get(key);
                item.addProperty("title", Catalogue.str(album, "title"));
                item.addProperty("author", Catalogue.str(mCatalogue.artistOf(album), "name"));
                item.addProperty("pic", pic("album_" + key));
            } else if (type == 3) {
                JsonObject artist = mCatalogue.mArtists.get(key);
                item.addProperty("title", Catalogue.str(artist, "name"));
                item.addProperty("author", Catalogue.str(artist, "name"));
                item.addProperty("pic", pic("artist_" + key));
            } else {
                JsonObject bill = mCatalogue.mBillboards.get(key);
                item.addProperty("title", Catalogue.str(bill, "name"));
                item.addProperty("author", "");
                item.addProperty("pic", pic("bill_" + key));
            }
            content.add(item);
        }
        return ok().add("content", content).build();
    }

    private JsonObject hotLists(int num) {
        JsonArray content = new JsonArray();
        for (JsonObject list : first(new ArrayList<JsonObject>(mCatalogue.mPlaylists.values()), num)) {
            JsonObject item = new JsonObject();
            item.addProperty("listid", Integer.parseInt(Catalogue.str(list, "listid")));
            item.addProperty("pic_300", pic("list_" + Catalogue.str(list, "listid")));
            item.addProperty("listenum", Catalogue.str(list, "listenum"));
            item.addProperty("title", Catalogue.str(list, "title"));
            content.add(item);
        }
        return ok().add("content", content).build();
    }

    private JsonObject recommendAlbums(Map<String, String> p) {
        List<JsonObject> albums = new ArrayList<JsonObject>();
        for (JsonObject album : mCatalogue.mAlbums.values()) {
            if (album.has("recommend") && album.get("recommend").getAsInt() > 0) {
                albums.add(album);
            }
        }
        int offset = intParam(p, "offset", 0);
        List<JsonObject> page = page(albums, offset, intParam(p, "limit", albums.size()));
        JsonObject list = new JsonObject();
        list.add("list", albumArray(page));
        list.addProperty("total", albums.size());
        list.addProperty("havemore", offset + page.size() < albums.size() ? 1 : 0);
        JsonObject rm = new JsonObject();
        rm.add("album_list", list);
        JsonObject plaze = new JsonObject();
        plaze.add("RM", rm);
        return ok().add("plaze_album_list", plaze).build();
    }

    private JsonObject newSongs(int limit) {
        JsonObject bill = mCatalogue.mBillboards.get("1");
        List<JsonObject> songs = first(mCatalogue.songs(bill.getAsJsonArray("songs")), limit);
        return ok().add("songnums", String.valueOf(songs.size())).add("havemore", 0)
                .add("songlist", songArray(songs)).build();
    }

    private JsonObject billCategory() {
        JsonArray content = new JsonArray();
        for (JsonObject bill : mCatalogue.mBillboards.values()) {
            JsonObject item = new JsonObject();
            item.addProperty("name", Catalogue.str(bill, "name"));
            item.addProperty("type", bill.get("type").getAsInt());
            item.addProperty("comment", Catalogue.str(bill, "comment"));
            item.addProperty("pic_s192", pic("bill_" + Catalogue.str(bill, "type")));
            JsonArray top = new JsonArray();
            for (JsonObject song : first(mCatalogue.songs(bill.getAsJsonArray("songs")), 3)) {
                JsonObject t = new JsonObject();
                t.addProperty("title", Catalogue.str(song, "title"));
                t.addProperty("author", Catalogue.str(mCatalogue.artistOf(song), "name"));
                t.addProperty("song_id", Catalogue.str(song, "song_id"));
                top.add(t);
            }
            item.add("content", top);
            content.add(item);
        }
        return ok().add("content", content).build();
    }

    private JsonObject billList(Map<String, String> p) {
        JsonObject bill = mCatalogue.mBillboards.get(p.getOrDefault("type", ""));
        if (bill == null) {
            return error(FAIL, "no such billboard");
        }
        List<JsonObject> songs = mCatalogue.songs(bill.getAsJsonArray("songs"));
        int offset = intParam(p, "offset", 0);
        List<JsonObject> page = page(songs, offset, intParam(p, "size", songs.size()));
        JsonObject desc = new JsonObject();
        desc.addProperty("billboard_type", Catalogue.str(bill, "type"));
        desc.addProperty("billboard_no", "1");
        desc.addProperty("update_date", "2013-12-01");
        desc.addProperty("billboard_songnum", String.valueOf(songs.size()));
        desc.addProperty("havemore", offset + page.size() < songs.size() ? 1 : 0);
        desc.addProperty("name", Catalogue.str(bill, "name"));
        desc.addProperty("comment", Catalogue.str(bill, "comment"));
        desc.addProperty("pic_s640", pic("bill_" + Catalogue.str(bill, "type")));
        return ok().add("billboard", desc).add("song_list", songArray(page)).build();
    }

    private JsonObject billCatalog() {
        JsonArray bills = new JsonArray();
        for (JsonObject bill : mCatalogue.mBillboards.values()) {
            JsonObject item = new JsonObject();
            item.addProperty("bill_id", Catalogue.str(bill, "type"));
            item.addProperty("name", Catalogue.str(bill, "name"));
            item.addProperty("in_cata", "1");
            item.addProperty("is_artist", "0");
            bills.add(item);
        }
        return ok().add("bill_list", bills).build();
    }

    /** Filters by area, sex and first letter (abc); hot lists keep only the hot singers. */
    private JsonObject artistList(Map<String, String> p, boolean hotOnly) {
        int area = intParam(p, "area", 0);
        int sex = intParam(p, "sex", 0);
        String abc = p.getOrDefault("abc", "");
        List<JsonObject> artists = new ArrayList<JsonObject>();
        for (JsonObject a : mCatalogue.mArtists.values()) {
            if ((hotOnly || intParam(p, "order", 0) == 1) && a.get("hot").getAsInt() == 0) {
                continue;
            }
            if (area != 0 && a.get("area_code").getAsInt() != area) {
                continue;
            }
            if (sex != 0 && a.get("sex").getAsInt() != sex) {
                continue;
            }
            if (!abc.isEmpty() && !Catalogue.str(a, "abc").equalsIgnoreCase(abc)) {
                continue;
            }
            artists.add(a);
        }
        int offset = intParam(p, "offset", 0);
        List<JsonObject> page = page(artists, offset, intParam(p, "limit", artists.size()));
        JsonArray array = new JsonArray();
        for (JsonObject a : page) {
            array.add(artist(a));
        }
        return ok().add("nums", artists.size())
                .add("havemore", offset + page.size() < artists.size() ? 1 : 0)
                .add("artist", array).build();
    }

    private JsonObject artistInfo(String tingUid) {
        JsonObject a = mCatalogue.mArtists.get(tingUid == null ? "" : tingUid);
        if (a == null) {
            return error(FAIL, "no such artist");
        }
        JsonObject reply = artist(a);
        reply.addProperty("error_code", OK);
        return reply;
    }

    private JsonObject artistSongs(Map<String, String> p) {
        String uid = p.getOrDefault("tinguid", "");
        if (!mCatalogue.mArtists.containsKey(uid)) {
            return error(FAIL, "no such artist");
        }
        List<JsonObject> songs = mCatalogue.songsOfArtist(uid);
        int offset = intParam(p, "offset", 0);
        List<JsonObject> page = page(songs, offset, intParam(p, "limits", songs.size()));
        return ok().add("songnums", String.valueOf(songs.size()))
                .add("havemore", offset + page.size() < songs.size() ? 1 : 0)
                .add("songlist", songArray(page)).build();
    }

    private JsonObject artistAlbums(Map<String, String> p) {
        String uid = p.getOrDefault("tinguid", "");
        if (!mCatalogue.mArtists.containsKey(uid)) {
            return error(FAIL, "no such artist");
        }
        List<JsonObject> albums = mCatalogue.albumsOfArtist(uid);
        int offset = intParam(p, "offset", 0);
        List<JsonObject> page = page(albums, offset, intParam(p, "limits", albums.size()));
        return ok().add("albumnums", String.valueOf(albums.size()))
                .add("havemore", offset + page.size() < albums.size() ? 1 : 0)
                .add("albumlist", albumArray(page)).build();
    }

    private JsonObject albumInfo(String albumId) {
        JsonObject album = mCatalogue.mAlbums.get(albumId == null ? "" : albumId);
        if (album == null) {
            return error(FAIL, "no such album");
        }
        return ok().add("albumInfo", album(album))
                .add("songlist", songArray(mCatalogue.songsOfAlbum(albumId))).build();
    }

    private JsonObject playlistCategories() {
        JsonArray content = new JsonArray();
        for (JsonElement e : mCatalogue.array("playlist_categories")) {
            JsonObject c = new JsonObject();
            c.addProperty("title", e.getAsString());
            content.add(c);
        }
        return ok().add("content", content).build();
    }

    /** All lists, or those whose tags hold the query; page_no counts from 1. */
    private JsonObject playlists(Map<String, String> p, String tag) {
        List<JsonObject> lists = new ArrayList<JsonObject>();
        for (JsonObject list : mCatalogue.mPlaylists.values()) {
            if (tag == null || Catalogue.str(list, "tag").toLowerCase(Locale.ROOT)
                    .contains(tag.toLowerCase(Locale.ROOT))) {
                lists.add(list);
            }
        }
        int size = Math.max(1, intParam(p, "page_size", 20));
        int offset = (Math.max(1, intParam(p, "page_no", 1)) - 1) * size;
        List<JsonObject> page = page(lists, offset, size);
        JsonArray content = new JsonArray();
        for (JsonObject list : page) {
            content.add(playlist(list));
        }
        return ok().add("content", content).add("total", String.valueOf(lists.size()))
                .add("havemore", offset + page.size() < lists.size() ? "1" : "0").build();
    }

    private JsonObject playlistInfo(String listId) {
        JsonObject list = mCatalogue.mPlaylists.get(listId == null ? "" : listId);
        if (list == null) {
            return error(FAIL, "no such list");
        }
        JsonObject reply = playlist(list);
        reply.addProperty("error_code", OK);
        reply.addProperty("desc", Catalogue.str(list, "desc"));
        reply.addProperty("pic_500", pic("list_" + listId));
        reply.addProperty("share", FILES + "/songlist/" + listId);
        reply.add("content", songArray(mCatalogue.songs(list.getAsJsonArray("songs"))));
        return reply;
    }

    /** pn is the offset and rn the count. */
    private JsonObject topics(Map<String, String> p) {
        List<JsonObject> topics = new ArrayList<JsonObject>(mCatalogue.mTopics.values());
        List<JsonObject> page = page(topics, intParam(p, "pn", 0), intParam(p, "rn", topics.size()));
        JsonArray array = new JsonArray();
        for (JsonObject t : page) {
            array.add(topicHead(t));
        }
        return ok().add("albumList", array).add("total", String.valueOf(topics.size())).build();
    }

    private JsonObject topic(String code) {
        JsonObject t = mCatalogue.mTopics.get(code == null ? "" : code);
        if (t == null) {
            return error(FAIL, "no such topic");
        }
        JsonObject reply = topicHead(t);
        reply.addProperty("error_code", OK);
        JsonArray lists = new JsonArray();
        for (JsonElement e : t.getAsJsonArray("lists")) {
            JsonObject l = e.getAsJsonObject();
            List<JsonObject> songs = mCatalogue.songs(l.getAsJsonArray("songs"));
            JsonObject list = new JsonObject();
            list.addProperty("name", Catalogue.str(l, "name"));
            list.addProperty("songnums", String.valueOf(songs.size()));
            list.add("songlist", songArray(songs));
            lists.add(list);
        }
        reply.add("list", lists);
        return reply;
    }

    private JsonObject topicHead(JsonObject t) {
        JsonObject o = new JsonObject();
        o.addProperty("code", Catalogue.str(t, "code"));
        o.addProperty("name", Catalogue.str(t, "name"));
        o.addProperty("desc", Catalogue.str(t, "desc"));
        o.addProperty("createTime", Catalogue.str(t, "createTime"));
        o.addProperty("pic_s640", pic("topic_" + Catalogue.str(t, "code")));
        o.addProperty("refresh", 0);
        return o;
    }

    private JsonObject songInfo(String songId) {
        if (songId == null || songId.isEmpty()) {
            return error(ERROR_PARAM, "songid missing");
        }
        JsonObject song = mCatalogue.mSongs.get(songId);
        if (song == null) {
            return error(FAIL, "no such song");
        }
        JsonArray urls = new JsonArray();
        urls.add(file(song, "128", 1));
        if (song.get("havehigh").getAsInt() > 0) {
            urls.add(file(song, "320", 2));
        }
        JsonObject songurl = new JsonObject();
        songurl.add("url", urls);
        return ok().add("songinfo", song(song)).add("songurl", songurl).build();
    }

    /** A song to download; a song for sale answers the charge code with where to buy it. */
    private JsonObject download(String songId, String dt) {
        if (songId == null || songId.isEmpty()) {
            return error(ERROR_PARAM, "songid missing");
        }
        JsonObject song = mCatalogue.mSongs.get(songId);
        if (song == null) {
            return error(FAIL, "no such song");
        }
        if (song.get("charge").getAsInt() > 0) {
            return new Reply(CHARGED, "song is for sale").add("msg", "This song is for sale.")
                    .add("url", FILES + "/song/" + songId).build();
        }
        boolean high = ("256".equals(dt) || "320".equals(dt)) && song.get("havehigh").getAsInt() > 0;
        return ok().add("songinfo", song(song))
                .add("bitrate", file(song, high ? "320" : "128", high ? 2 : 1)).build();
    }

    /** A search of song titles, artists and albums; page_no counts from 1. */
    private JsonObject search(Map<String, String> p) {
        String query = p.getOrDefault("query", "").trim();
        if (query.isEmpty()) {
            return error(ERROR_PARAM, "query missing");
        }
        List<JsonObject> found = mCatalogue.searchSongs(query);
        int size = Math.max(1, intParam(p, "page_size", 20));
        int offset = (Math.max(1, intParam(p, "page_no", 1)) - 1) * size;
        JsonObject pages = new JsonObject();
        pages.addProperty("total", String.valueOf(found.size()));
        pages.addProperty("rn_num", String.valueOf(size));
        Reply reply = ok().add("query", query).add("rs_words", "")
                .add("song_list", songArray(page(found, offset, size))).add("pages", pages);
        for (JsonObject a : mCatalogue.mArtists.values()) {
            if (Catalogue.str(a, "name").equalsIgnoreCase(query)) {
                reply.add("artist", artist(a));
            }
        }
        for (JsonObject al : mCatalogue.mAlbums.values()) {
            if (Catalogue.str(al, "title").equalsIgnoreCase(query)) {
                reply.add("album", album(al));
            }
        }
        return reply.build();
    }

    private JsonObject suggestion(String query) {
        String q = query.toLowerCase(Locale.ROOT);
        JsonArray songs = new JsonArray();
        JsonArray artists = new JsonArray();
        JsonArray albums = new JsonArray();
        if (!q.isEmpty()) {
            for (JsonObject s : mCatalogue.mSongs.values()) {
                if (Catalogue.str(s, "title").toLowerCase(Locale.ROOT).contains(q)) {
                    songs.add(song(s));
                }
            }
            for (JsonObject a : mCatalogue.mArtists.values()) {
                if (Catalogue.str(a, "name").toLowerCase(Locale.ROOT).contains(q)) {
                    artists.add(artist(a));
                }
            }
            for (JsonObject al : mCatalogue.mAlbums.values()) {
                if (Catalogue.str(al, "title").toLowerCase(Locale.ROOT).contains(q)) {
                    albums.add(album(al));
                }
            }
        }
        return ok().add("order", "song,artist,album").add("song", songs).add("artist", artists)
                .add("album", albums).build();
    }

    private String webSuggestion(String query) {
        JsonArray words = new JsonArray();
        for (JsonObject s : mCatalogue.searchSongs(query)) {
            words.add(Catalogue.str(s, "title"));
        }
        JsonArray reply = new JsonArray();
        reply.add(query);
        reply.add(words);
        return reply.toString();
    }

    /** The query is "title$$artist" (or a title alone). */
    private List<JsonObject> songsByTitleArtist(String query) {
        String[] parts = query.split("\\$\\$", 2);
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject s : mCatalogue.mSongs.values()) {
            if (Catalogue.str(s, "title").equalsIgnoreCase(parts[0].trim()) && (parts.length < 2
                    || Catalogue.str(mCatalogue.artistOf(s), "name").equalsIgnoreCase(parts[1].trim()))) {
                list.add(s);
            }
        }
        return list;
    }

    private JsonObject lyricLinks(String query) {
        JsonArray infos = new JsonArray();
        for (JsonObject s : songsByTitleArtist(query)) {
            JsonObject o = new JsonObject();
            o.addProperty("lrclink", FILES + "/lrc/" + Catalogue.str(s, "song_id") + ".lrc");
            infos.add(o);
        }
        return ok().add("songinfo", infos).build();
    }

    private JsonObject lyricPic(Map<String, String> p) {
        List<JsonObject> found = songsByTitleArtist(p.getOrDefault("query", ""));
        JsonArray infos = new JsonArray();
        for (JsonObject s : found) {
            JsonObject o = new JsonObject();
            String id = Catalogue.str(s, "song_id");
            o.addProperty("song_id", id);
            o.addProperty("title", Catalogue.str(s, "title"));
            o.addProperty("author", Catalogue.str(mCatalogue.artistOf(s), "name"));
            o.addProperty("album_title", Catalogue.str(mCatalogue.albumOf(s), "title"));
            o.addProperty("lrclink", FILES + "/lrc/" + id + ".lrc");
            o.addProperty("pic_type", "1");
            o.addProperty("pic_s500", pic("album_" + Catalogue.str(s, "album_id")));
            o.addProperty("avatar_s500", pic("artist_" + Catalogue.str(s, "ting_uid")));
            infos.add(o);
        }
        if ("2".equals(p.get("type"))) {
            return ok().add("songinfo", infos).build();
        }
        return found.isEmpty() ? error(FAIL, "no lyric or picture")
                : ok().add("songinfo", infos.get(0)).build();
    }

    private JsonObject photo(String query) {
        for (JsonObject a : mCatalogue.mArtists.values()) {
            if (query.toLowerCase(Locale.ROOT).contains(Catalogue.str(a, "name").toLowerCase(Locale.ROOT))) {
                JsonObject info = new JsonObject();
                info.addProperty("pic_radio", pic("artist_" + Catalogue.str(a, "ting_uid")));
                return ok().add("songinfo", info).build();
            }
        }
        return error(FAIL, "no picture");
    }

    private JsonObject radios() {
        JsonArray result = new JsonArray();
        for (JsonElement e : mCatalogue.array("radios")) {
            JsonObject r = e.getAsJsonObject();
            JsonObject radio = new JsonObject();
            radio.addProperty("cid", Catalogue.str(r, "cid"));
            radio.addProperty("title", Catalogue.str(r, "title"));
            JsonArray channels = new JsonArray();
            if (r.has("channels")) {
                for (JsonElement c : r.getAsJsonArray("channels")) {
                    JsonObject ch = c.getAsJsonObject();
                    JsonObject o = new JsonObject();
                    o.addProperty("name", Catalogue.str(ch, "name"));
                    o.addProperty("channelid", Catalogue.str(ch, "channelid"));
                    o.addProperty("ch_name", Catalogue.str(ch, "ch_name"));
                    o.addProperty("value", Catalogue.str(ch, "value"));
                    o.addProperty("thumb", pic("channel_" + Catalogue.str(ch, "channelid")));
                    channels.add(o);
                }
            } else {
                for (JsonElement uid : r.getAsJsonArray("artist_channels")) {
                    JsonObject a = mCatalogue.mArtists.get(uid.getAsString());
                    JsonObject o = new JsonObject();
                    o.addProperty("artistid", Catalogue.str(a, "ting_uid"));
                    o.addProperty("name", Catalogue.str(a, "name"));
                    o.addProperty("avatar", pic("artist_" + Catalogue.str(a, "ting_uid")));
                    channels.add(o);
                }
            }
            radio.add("channellist", channels);
            result.add(radio);
        }
        return ok().add("result", result).build();
    }

    /** A public channel by channelname or channelid; pn is the offset, rn the count. */
    private JsonObject channel(Map<String, String> p) {
        String name = p.getOrDefault("channelname", "");
        String id = p.getOrDefault("channelid", "");
        for (JsonElement e : mCatalogue.array("radios")) {
            JsonObject r = e.getAsJsonObject();
            if (!r.has("channels")) {
                continue;
            }
            for (JsonElement c : r.getAsJsonArray("channels")) {
                JsonObject ch = c.getAsJsonObject();
                if (Catalogue.str(ch, "ch_name").equals(name) || Catalogue.str(ch, "channelid").equals(id)) {
                    List<JsonObject> songs = mCatalogue.songs(ch.getAsJsonArray("songs"));
                    JsonObject result = new JsonObject();
                    result.addProperty("channel", Catalogue.str(ch, "name"));
                    result.addProperty("channelid", Catalogue.str(ch, "channelid"));
                    result.addProperty("ch_name", Catalogue.str(ch, "ch_name"));
                    result.addProperty("count", String.valueOf(songs.size()));
                    result.add("songlist", songArray(page(songs, intParam(p, "pn", 0),
                            intParam(p, "rn", songs.size()))));
                    return ok().add("result", result).build();
                }
            }
        }
        return error(FAIL, "no such channel");
    }

    /** An artist's channel, by artistid (ting uid) or artistname. */
    private JsonObject artistChannel(Map<String, String> p) {
        JsonObject artist = mCatalogue.mArtists.get(p.getOrDefault("artistid", ""));
        if (artist == null) {
            for (JsonObject a : mCatalogue.mArtists.values()) {
                if (Catalogue.str(a, "name").equalsIgnoreCase(p.getOrDefault("artistname", ""))) {
                    artist = a;
                }
            }
        }
        if (artist == null) {
            return error(FAIL, "no such artist");
        }
        String uid = Catalogue.str(artist, "ting_uid");
        List<JsonObject> songs = mCatalogue.songsOfArtist(uid);
        JsonObject result = new JsonObject();
        result.addProperty("name", Catalogue.str(artist, "name"));
        result.addProperty("artistid", uid);
        result.addProperty("avatar", pic("artist_" + uid));
        result.addProperty("count", String.valueOf(songs.size()));
        result.add("songlist", songArray(page(songs, intParam(p, "pn", 0), intParam(p, "rn", songs.size()))));
        return ok().add("result", result).build();
    }

    /** The replay gain of the songs asked for (songid may list several, comma-separated). */
    private JsonObject playback(String songIds) {
        JsonArray infos = new JsonArray();
        for (String id : songIds.split(",")) {
            if (mCatalogue.mSongs.containsKey(id)) {
                JsonObject o = new JsonObject();
                o.addProperty("song_id", Long.parseLong(id));
                o.addProperty("play_type", 0);
                o.addProperty("play_gain", "0.0");
                infos.add(o);
            }
        }
        return ok().add("songinfo", infos).build();
    }

    /** The favourite channel: the account's favourite songs. */
    private JsonObject favoriteChannel(Map<String, String> p) {
        Account account = account(p);
        if (account == null) {
            return error(UNLOGIN, "not signed in");
        }
        List<JsonObject> songs = favouriteSongsOf(account);
        JsonObject result = new JsonObject();
        result.addProperty("channel", "favourites");
        result.addProperty("count", String.valueOf(songs.size()));
        result.add("songlist", songArray(songs));
        return ok().add("result", result).build();
    }

    /** The personal channel: the hot rank list, tcount songs of it. */
    private JsonObject personalChannel(Map<String, String> p) {
        List<JsonObject> songs = mCatalogue.songs(mCatalogue.mBillboards.get("2").getAsJsonArray("songs"));
        JsonObject result = new JsonObject();
        result.addProperty("channel", p.getOrDefault("title", "personal"));
        result.addProperty("count", String.valueOf(songs.size()));
        result.add("songlist", songArray(first(songs, intParam(p, "tcount", songs.size()))));
        return ok().add("result", result).build();
    }

    private JsonObject plugins() {
        JsonArray result = new JsonArray();
        for (JsonElement e : mCatalogue.array("plugins")) {
            JsonObject plugin = e.getAsJsonObject().deepCopy();
            plugin.addProperty("size", "1024");
            plugin.addProperty("imageurl", pic("plugin_" + Catalogue.str(plugin, "package")));
            plugin.addProperty("download", "http://downloads.example/apk/" + Catalogue.str(plugin, "file"));
            result.add(plugin);
        }
        return ok().add("result", result).build();
    }

    private JsonObject appConfig() {
        JsonObject result = new JsonObject();
        result.add("net", mCatalogue.array("cdn_test_urls").deepCopy());
        return ok().add("result", result).build();
    }

    /** The promo of the catalogue, if it holds one, with the address of its page. */
    private JsonObject active() {
        JsonObject active = mCatalogue.object("active");
        if (active == null) {
            return ok().add("active", 0).add("status", 0).build();
        }
        return ok().add("active", 1).add("status", active.get("status").getAsInt())
                .add("tips", active.get("tips").getAsInt())
                .add("url", FILES + "/active/" + Catalogue.str(active, "code")).build();
    }

    private JsonObject splash() {
        JsonObject img = new JsonObject();
        img.addProperty("status", 0);
        img.addProperty("pic_480_800", pic("splash_480_800"));
        img.addProperty("pic_720_1280", pic("splash_720_1280"));
        JsonArray content = new JsonArray();
        content.add(img);
        return ok().add("content", content).build();
    }

    // ---- accounts: favourites and lists they keep ----

    private static String accountKey(Map<String, String> p) {
        String key = p.get("bduss");
        if (key == null || key.isEmpty() || "null".equals(key)) {
            key = p.get("session_key");
        }
        return key == null || key.isEmpty() || "null".equals(key) ? null : key;
    }

    /**
     * The "uid:name" that a bduss of the sign-in stand-in carries in hex before its "-", or null
     * for a token that carries none.
     */
    private static String[] holder(String bduss) {
        int dash = bduss.indexOf('-');
        String text = dash < 0 ? null : unhex(bduss.substring(0, dash));
        String[] holder = text == null ? null : text.split(":", 2);
        return holder != null && holder.length == 2 ? holder : null;
    }

    /** The UTF-8 text of a string of hex digits, or null if it is none. */
    static String unhex(String hex) {
        if (hex.isEmpty() || hex.length() % 2 != 0 || !hex.matches("[0-9a-f]+")) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** The account of the request's token: by its holder's uid, else by the token itself. */
    private Account account(Map<String, String> p) {
        String key = accountKey(p);
        if (key == null) {
            return null;
        }
        String[] holder = holder(key);
        if (holder != null) {
            key = "uid:" + holder[0];
        }
        Account account = mAccounts.get(key);
        if (account == null) {
            account = new Account();
            mAccounts.put(key, account);
        }
        if (holder != null) {
            account.name = holder[1];
        }
        return account;
    }

    private JsonObject userInfo(Account account) {
        if (account == null || account.name == null) {
            return error(UNLOGIN, "not signed in");
        }
        return ok().add("bdName", account.name).add("nickName", account.name).add("userType", 0)
                .add("songFavoriteNum", account.songs.size()).add("diyFavoriteNum", account.lists.size())
                .add("songCollectNum", account.songs.size()).build();
    }

    private JsonObject addFavorite(Map<String, String> p) {
        Account account = account(p);
        if (account == null) {
            return error(UNLOGIN, "not signed in");
        }
        synchronized (account) {
            for (String id : p.getOrDefault("songId", "").split(",")) {
                if (mCatalogue.mSongs.containsKey(id) && !account.songs.contains(id)) {
                    account.songs.add(0, id);
                    account.songTimes.put(id, System.currentTimeMillis());
                }
            }
        }
        return ok().build();
    }

    private JsonObject removeFavorite(Map<String, String> p) {
        Account account = account(p);
        if (account == null) {
            return error(UNLOGIN, "not signed in");
        }
        synchronized (account) {
            for (String id : p.getOrDefault("songId", "").split(",")) {
                account.songs.remove(id);
            }
        }
        return ok().build();
    }

    /** The account's favourite songs, newest first, as the catalogue holds them. */
    private List<JsonObject> favouriteSongsOf(Account account) {
        List<JsonObject> songs = new ArrayList<JsonObject>();
        synchronized (account) {
            for (String id : account.songs) {
                songs.add(mCatalogue.mSongs.get(id));
            }
        }
        return songs;
    }

    private JsonObject favoriteSongs(Map<String, String> p) {
        Account account = account(p);
        if (account == null) {
            return error(UNLOGIN, "not signed in");
        }
        List<JsonObject> songs = favouriteSongsOf(account);
        int offset = intParam(p, "pn", 0);
        List<JsonObject> page = page(songs, offset, intParam(p, "rn", songs.size()));
        return ok().add("songnums", String.valueOf(songs.size()))
                .add("havemore", offset + page.size() < songs.size() ? 1 : 0)
                .add("result", stamped(songArray(page), account)).build();
    }

    /** Each favourite song with the time it was favoured. */
    private static JsonArray stamped(JsonArray songs, Account account) {
        for (JsonElement e : songs) {
            Long time = account.songTimes.get(Catalogue.str(e.getAsJsonObject(), "song_id"));
            e.getAsJsonObject().addProperty("createtime", time == null ? 0L : time);
        }
        return songs;
    }

    private JsonObject saveList(Map<String, String> p) {
        Account account = account(p);
        if (account == null) {
            return error(UNLOGIN, "not signed in");
        }
        String title = p.getOrDefault("title", "");
        if (title.isEmpty()) {
            return error(ERROR_PARAM, "title missing");
        }
        JsonArray ids = new JsonArray();
        for (String id : p.getOrDefault("songId", "").split(",")) {
            if (mCatalogue.mSongs.containsKey(id)) {
                ids.add(Integer.parseInt(id));
            }
        }
        String listId;
        synchronized (account) {
            listId = p.containsKey("listId") && account.lists.containsKey(p.get("listId"))
                    ? p.get("listId") : String.valueOf(account.nextListId++);
            JsonObject list = account.lists.get(listId);
            if (list == null) {
                list = new JsonObject();
                list.addProperty("id", listId);
                list.addProperty("create_time", System.currentTimeMillis() / 1000);
                list.add("songs", new JsonArray());
                account.lists.put(listId, list);
            }
            list.addProperty("title", title);
            JsonArray songs = list.getAsJsonArray("songs");
            for (JsonElement id : ids) {
                if (!songs.contains(id)) {
                    songs.add(id);
                }
            }
            ids = songs.deepCopy();
        }
        JsonObject data = new JsonObject();
        data.addProperty("list_id", listId);
        data.addProperty("song_count", ids.size());
        data.add("songs", ids);
        return ok().add("data", data).build();
    }

    private JsonObject deleteList(Map<String, String> p) {
        Account account = account(p);
        if (account == null) {
            return error(UNLOGIN, "not signed in");
        }
        synchronized (account) {
            if (account.lists.remove(p.getOrDefault("listId", "")) == null) {
                return error(22679, "no such list");
            }
        }
        return ok().build();
    }

    private JsonObject deleteListSongs(Map<String, String> p) {
        Account account = account(p);
        if (account == null) {
            return error(UNLOGIN, "not signed in");
        }
        synchronized (account) {
            JsonObject list = account.lists.get(p.getOrDefault("listId", ""));
            if (list == null) {
                return error(FAIL, "no such list");
            }
            for (String id : p.getOrDefault("songId", "").split(",")) {
                if (!id.isEmpty()) {
                    list.getAsJsonArray("songs").remove(new com.google.gson.JsonPrimitive(Integer.parseInt(id)));
                }
            }
        }
        return ok().build();
    }

    private JsonObject favoriteLists(Map<String, String> p) {
        Account account = account(p);
        if (account == null) {
            return error(UNLOGIN, "not signed in");
        }
        JsonArray lists = new JsonArray();
        synchronized (account) {
            for (JsonObject list : account.lists.values()) {
                JsonObject o = new JsonObject();
                o.addProperty("id", Catalogue.str(list, "id"));
                o.addProperty("title", Catalogue.str(list, "title"));
                o.addProperty("song_count", list.getAsJsonArray("songs").size());
                o.addProperty("pic_180", pic("favlist_" + Catalogue.str(list, "id")));
                o.addProperty("create_time", Catalogue.str(list, "create_time"));
                lists.add(o);
            }
        }
        return ok().add("total", lists.size()).add("havemore", 0).add("play_list", lists).build();
    }

    private JsonObject favoriteList(Map<String, String> p) {
        Account account = account(p);
        if (account == null) {
            return error(UNLOGIN, "not signed in");
        }
        JsonObject list;
        List<JsonObject> songs;
        synchronized (account) {
            list = account.lists.get(p.getOrDefault("id", ""));
            if (list == null) {
                return error(FAIL, "no such list");
            }
            songs = mCatalogue.songs(list.getAsJsonArray("songs"));
        }
        return ok().add("name", Catalogue.str(list, "title")).add("songnums", String.valueOf(songs.size()))
                .add("songlist", songArray(songs)).build();
    }

    /**
     * Songs pushed from the web site to the user (by uid): the catalogue's web_push songs, each
     * handed out once.
     */
    private JsonObject pushMessages(Map<String, String> p) {
        String uid = p.getOrDefault("uid", "");
        if (uid.isEmpty() || "null".equals(uid)) {
            return error(UNLOGIN, "not signed in");
        }
        JsonArray result = new JsonArray();
        if (mPushed.add(uid)) {
            for (JsonObject s : mCatalogue.songs(mCatalogue.array("web_push"))) {
                JsonObject o = new JsonObject();
                o.addProperty("song_id", Catalogue.str(s, "song_id"));
                o.addProperty("title", Catalogue.str(s, "title"));
                o.addProperty("album_title", Catalogue.str(mCatalogue.albumOf(s), "title"));
                o.addProperty("author", Catalogue.str(mCatalogue.artistOf(s), "name"));
                result.add(o);
            }
        }
        return ok().add("result", result).build();
    }

    // ---- the update server ----

    /** need_update is 1 when the buildid sent is older than the version this stand-in holds. */
    private JsonObject updateQuery(String body) {
        JsonObject update = mCatalogue.object("update");
        int sent = 0;
        try {
            JsonObject header = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("header");
            sent = Integer.parseInt(Catalogue.str(header, "buildid"));
        } catch (RuntimeException e) {
            sent = 0;
        }
        JsonObject reply = new JsonObject();
        boolean newer = Integer.parseInt(Catalogue.str(update, "buildid")) > sent;
        reply.addProperty("need_update", newer ? "1" : "0");
        reply.addProperty("buildid", Catalogue.str(update, "buildid"));
        if (newer) {
            reply.addProperty("version", Catalogue.str(update, "version"));
            reply.addProperty("appname", Catalogue.str(update, "appname"));
            reply.addProperty("updatetype", Catalogue.str(update, "updatetype"));
            reply.addProperty("note", Catalogue.str(update, "note"));
            reply.addProperty("time", Catalogue.str(update, "time"));
            reply.addProperty("appurl", "http://downloads.example/apk/" + Catalogue.str(update, "file"));
            reply.add("attach", new JsonArray());
        }
        return reply;
    }

    // ---- shapes shared by the replies ----

    private JsonObject song(JsonObject s) {
        String id = Catalogue.str(s, "song_id");
        JsonObject artist = mCatalogue.artistOf(s);
        JsonObject album = mCatalogue.albumOf(s);
        JsonObject o = new JsonObject();
        o.addProperty("song_id", id);
        o.addProperty("title", Catalogue.str(s, "title"));
        o.addProperty("author", Catalogue.str(artist, "name"));
        o.addProperty("ting_uid", Catalogue.str(s, "ting_uid"));
        o.addProperty("artist_id", Catalogue.str(artist, "artist_id"));
        o.addProperty("album_id", Catalogue.str(s, "album_id"));
        o.addProperty("album_title", Catalogue.str(album, "title"));
        o.addProperty("album_no", Catalogue.str(s, "album_no"));
        o.addProperty("language", Catalogue.str(s, "language"));
        o.addProperty("country", Catalogue.str(artist, "country"));
        o.addProperty("area", Catalogue.str(artist, "area"));
        o.addProperty("publishtime", Catalogue.str(album, "publishtime"));
        o.addProperty("lrclink", FILES + "/lrc/" + id + ".lrc");
        o.addProperty("pic_small", pic("album_" + Catalogue.str(s, "album_id") + "_90"));
        o.addProperty("pic_big", pic("album_" + Catalogue.str(s, "album_id") + "_150"));
        o.addProperty("pic_radio", pic("album_" + Catalogue.str(s, "album_id") + "_300"));
        o.addProperty("pic_singer", pic("artist_" + Catalogue.str(s, "ting_uid")));
        o.addProperty("file_duration", Catalogue.str(s, "file_duration"));
        o.addProperty("charge", s.get("charge").getAsInt());
        o.addProperty("havehigh", s.get("havehigh").getAsInt());
        o.addProperty("all_rate", s.get("havehigh").getAsInt() > 0 ? "128,320" : "128");
        o.addProperty("relate_status", "0");
        o.addProperty("resource_type", "0");
        o.addProperty("copy_type", "1");
        return o;
    }

    private JsonArray songArray(List<JsonObject> songs) {
        JsonArray array = new JsonArray();
        for (JsonObject s : songs) {
            array.add(song(s));
        }
        return array;
    }

    private JsonObject file(JsonObject s, String bitrate, int quality) {
        File audio = mCatalogue.audioFile(s);
        String id = Catalogue.str(s, "song_id");
        JsonObject f = new JsonObject();
        f.addProperty("file_bitrate", bitrate);
        f.addProperty("file_link", FILES + "/file/" + id + ".mp3");
        f.addProperty("show_link", FILES + "/file/" + id + ".mp3");
        f.addProperty("file_extension", "mp3");
        f.addProperty("file_size", String.valueOf(audio.length()));
        f.addProperty("file_duration", Catalogue.str(s, "file_duration"));
        f.addProperty("is_udition_url", "0");
        f.addProperty("down_type", quality);
        f.addProperty("preload", 40);
        f.addProperty("replay_gain", "0.0");
        return f;
    }

    private JsonObject artist(JsonObject a) {
        String uid = Catalogue.str(a, "ting_uid");
        JsonObject o = new JsonObject();
        o.addProperty("ting_uid", uid);
        o.addProperty("artist_id", Catalogue.str(a, "artist_id"));
        o.addProperty("name", Catalogue.str(a, "name"));
        o.addProperty("area", Catalogue.str(a, "area"));
        o.addProperty("country", Catalogue.str(a, "country"));
        o.addProperty("company", Catalogue.str(a, "company"));
        o.addProperty("constellation", Catalogue.str(a, "constellation"));
        o.addProperty("birth", Catalogue.str(a, "birth"));
        o.addProperty("intro", Catalogue.str(a, "intro"));
        o.addProperty("songs_total", String.valueOf(mCatalogue.songsOfArtist(uid).size()));
        o.addProperty("albums_total", String.valueOf(mCatalogue.albumsOfArtist(uid).size()));
        o.addProperty("avatar_big", pic("artist_" + uid + "_150"));
        o.addProperty("avatar_middle", pic("artist_" + uid + "_120"));
        o.addProperty("avatar_small", pic("artist_" + uid + "_48"));
        o.addProperty("avatar_mini", pic("artist_" + uid + "_20"));
        o.addProperty("avatar_s500", pic("artist_" + uid + "_500"));
        return o;
    }

    private JsonObject album(JsonObject al) {
        String id = Catalogue.str(al, "album_id");
        JsonObject artist = mCatalogue.artistOf(al);
        JsonObject o = new JsonObject();
        o.addProperty("album_id", id);
        o.addProperty("title", Catalogue.str(al, "title"));
        o.addProperty("author", Catalogue.str(artist, "name"));
        o.addProperty("artist_ting_uid", Catalogue.str(al, "ting_uid"));
        o.addProperty("artist_id", Catalogue.str(artist, "artist_id"));
        o.addProperty("publishtime", Catalogue.str(al, "publishtime"));
        o.addProperty("publishcompany", Catalogue.str(al, "publishcompany"));
        o.addProperty("info", Catalogue.str(al, "info"));
        o.addProperty("songs_total", String.valueOf(mCatalogue.songsOfAlbum(id).size()));
        o.addProperty("pic_small", pic("album_" + id + "_90"));
        o.addProperty("pic_big", pic("album_" + id + "_150"));
        o.addProperty("pic_radio", pic("album_" + id + "_300"));
        o.addProperty("pic_s500", pic("album_" + id + "_500"));
        o.addProperty("type", "1");
        return o;
    }

    private JsonArray albumArray(List<JsonObject> albums) {
        JsonArray array = new JsonArray();
        for (JsonObject al : albums) {
            array.add(album(al));
        }
        return array;
    }

    private JsonObject playlist(JsonObject list) {
        String id = Catalogue.str(list, "listid");
        JsonObject o = new JsonObject();
        o.addProperty("listid", id);
        o.addProperty("title", Catalogue.str(list, "title"));
        o.addProperty("tag", Catalogue.str(list, "tag"));
        o.addProperty("listenum", Catalogue.str(list, "listenum"));
        o.addProperty("collectnum", Catalogue.str(list, "collectnum"));
        o.addProperty("pic_300", pic("list_" + id));
        o.addProperty("pic_w300", pic("list_" + id));
        o.addProperty("width", 300);
        o.addProperty("height", 300);
        return o;
    }

    private static String pic(String name) {
        return FILES + "/pic/" + name + ".png";
    }

    // ---- files ----

    /** The song's audio, whole or the byte range asked for (players stream with ranges). */
    private void sendSong(HttpExchange ex, String songId) throws IOException {
        JsonObject song = mCatalogue.mSongs.get(songId);
        if (song == null) {
            reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] data = Files.readAllBytes(mCatalogue.audioFile(song).toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", 2);
            int start = se[0].isEmpty() ? 0 : Integer.parseInt(se[0]);
            int end = se.length < 2 || se[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(se[1]), data.length - 1);
            if (start >= data.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                reply(ex, 416, "audio/mpeg", null);
                return;
            }
            byte[] part = new byte[end - start + 1];
            System.arraycopy(data, start, part, 0, part.length);
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            reply(ex, 206, "audio/mpeg", part);
            return;
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        reply(ex, 200, "audio/mpeg", data);
    }

    /** The web page of a song or a list (the share and purchase links point here), or the promo. */
    private String page(String path) {
        JsonObject active = mCatalogue.object("active");
        JsonObject item = path.startsWith("/song/") ? mCatalogue.mSongs.get(id(path))
                : path.startsWith("/songlist/") ? mCatalogue.mPlaylists.get(id(path))
                : active != null && Catalogue.str(active, "code").equals(id(path)) ? active : null;
        String title = item == null ? "Not found" : Catalogue.str(item, "title");
        StringBuilder body = new StringBuilder();
        if (item != null && item == active) {
            body.append("<p>").append(Catalogue.str(active, "desc")).append("</p>");
            for (JsonObject song : mCatalogue.songs(active.getAsJsonArray("songs"))) {
                body.append("<p><a href=\"").append(FILES).append("/song/").append(Catalogue.str(song, "song_id"))
                        .append("\">").append(Catalogue.str(song, "title")).append("</a></p>");
            }
        }
        return "<html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1>" + body + "</body></html>";
    }

    /** The web search's page for the words: a link to each catalogue song that any of them finds. */
    private String webResults(String word) {
        StringBuilder html = new StringBuilder("<html><head><title>")
                .append(word.replace("&", "&amp;").replace("<", "&lt;"))
                .append("</title></head><body>");
        java.util.Set<JsonObject> found = new java.util.LinkedHashSet<JsonObject>();
        for (String w : word.trim().split("\\s+")) {
            if (!w.isEmpty()) {
                found.addAll(mCatalogue.searchSongs(w));
            }
        }
        for (JsonObject song : found) {
            html.append("<p><a href=\"").append(FILES).append("/song/").append(Catalogue.str(song, "song_id"))
                    .append("\">").append(Catalogue.str(song, "title")).append(" - ")
                    .append(Catalogue.str(mCatalogue.artistOf(song), "name")).append("</a></p>");
        }
        return html.append("</body></html>").toString();
    }

    /** A small placeholder package: a zip holding a note of what it stands for. */
    private static byte[] apk(String path) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // The archive holds only this one text entry, with no AndroidManifest.xml, compiled code
        // or signature, so Android's package installer rejects it, unlike an installable Android
        // package, which must carry all of these.
        zip.putNextEntry(new ZipEntry("standin.txt"));
        zip.write(("stand-in package for " + path).getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    /** A 16x16 PNG of one colour taken from the picture's name. */
    static byte[] png(String name) throws IOException {
        int rgb = name.hashCode() & 0xffffff;
        int size = 16;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0, i = 0; y < size; y++) {
            raw[i++] = 0;
            for (int x = 0; x < size; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        out.write(int32(data.length));
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(int32((int) crc.getValue()));
    }

    private static byte[] int32(int v) {
        return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    // ---- plumbing ----

    /** Query and form parameters, the first value of each name; a JSON body is kept as "body". */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        parseQuery(ex.getRequestURI().getRawQuery(), p);
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            InputStream in = ex.getRequestBody();
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(body, p);
            } else {
                p.put("body", body);
            }
        }
        return p;
    }

    static void parseQuery(String query, Map<String, String> into) {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!into.containsKey(name)) {
                into.put(name, value);
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return s;
        }
    }

    private static String id(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.indexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    private static int intParam(Map<String, String> p, String name, int def) {
        try {
            return Integer.parseInt(p.get(name).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static <T> List<T> page(List<T> list, int offset, int size) {
        int from = Math.max(0, Math.min(offset, list.size()));
        int to = Math.max(from, Math.min(list.size(), from + Math.max(0, size)));
        return new ArrayList<T>(list.subList(from, to));
    }

    private static <T> List<T> first(List<T> list, int n) {
        return page(list, 0, n);
    }

    private static List<JsonElement> first(JsonArray array, int n) {
        List<JsonElement> list = new ArrayList<JsonElement>();
        for (JsonElement e : array) {
            list.add(e);
        }
        return first(list, n);
    }

    static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (body == null || status == 204) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static Reply ok() {
        return new Reply(OK, null);
    }

    private static JsonObject error(int code, String message) {
        return new Reply(code, message).build();
    }

    /** A reply object: error_code (and error_msg) first, then the fields added. */
    private static final class Reply {
        private final JsonObject mObject = new JsonObject();

        Reply(int code, String message) {
            mObject.addProperty("error_code", code);
            if (message != null) {
                mObject.addProperty("error_msg", message);
            }
        }

        Reply add(String key, JsonElement value) {
            mObject.add(key, value);
            return this;
        }

        Reply add(String key, String value) {
            mObject.addProperty(key, value);
            return this;
        }

        Reply add(String key, Number value) {
            mObject.addProperty(key, value);
            return this;
        }

        JsonObject build() {
            return mObject;
        }
    }
}
