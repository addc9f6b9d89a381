/*
 * Runs on its own thread and, at most once per three-day interval, uploads a JSON snapshot of the
 * device's local music. Songs are grouped by the value of their save_path column, and each
 * playlist is listed with its tracks. Gating comes first (interval and wifi-only setting), then
 * the payload is built, URL-encoded and posted. A send counts as done only on HTTP 200, which
 * stores the send time in preferences. Any failure leaves that time unchanged, so the next run
 * tries again.
 */
package com.baidu.music.logic.qatest;

import android.content.Context;
import android.database.Cursor;

import com.baidu.android.common.util.DeviceId;
import com.baidu.music.common.config.WebConfig;
import com.baidu.music.common.http.HttpHelper;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.TextUtil;
import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.local.LocalPlaylistController;
import com.baidu.music.logic.log.DeviceInfo;
import com.baidu.music.logic.preference.PreferencesController;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalMusicAnalyzerClient extends Thread {

    // 两次之间上报的时间间隔
    private static final int SEND_INTERVAL = 1000 * 60 * 60 * 24 * 3;

    /**
     * Preference key for the time of the last successful send, in epoch milliseconds. A value of 0
     * means nothing has been sent yet.
     */
    private static final String PREF_LAST_SEND_TIME = "last_send_musics_ts";

    @Override
    public void run() {
        sendLocalMusic2Server();
    }

    /**
     * Every Throwable is caught and printed, so a failure ends the thread quietly without
     * recording a send.
     */
    public void sendLocalMusic2Server() {
        Context context = TingApplication.getAppContext();
        LogUtil.v("LocalMusicAnalyzerClient", "start sendLocalMusic2Server");

        if (!isTimeToSend(context)) {
            return;
        }

        try {
            String musicInfos = this.getLocalMusicLogStr(context);
            // The payload is null when there are neither song groups nor playlists, and then no
            // request is made.
            if (TextUtil.isEmpty(musicInfos)) {
                return;
            }
            LogUtil.v("LocalMusicAnalyzerClient", "musicInfos: " + musicInfos);

            ArrayList<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
            args.add(new BasicNameValuePair("from", "android"));
            args.add(new BasicNameValuePair("version", TingApplication
                    .getVersionName()));
            // The JSON text is URL-encoded as UTF-8 before it is placed in the "content" field.
            args.add(new BasicNameValuePair("content", URLEncoder.encode(
                    musicInfos, "utf-8")));
            String url = WebConfig.getLocalMusicAnalyzerUrl();

            // If the URL is empty, nothing is sent and the last-send time stays unchanged, so the
            // next run tries again.
            if (!TextUtil.isEmpty(url)) {
                HttpResponse response = HttpHelper.post(context, url, args,
                        true);
                int statusCode = response.getStatusLine().getStatusCode();
                LogUtil.v("LocalMusicAnalyzerClient", "send localmusic, statusCode: " + statusCode);

                // Only HTTP 200 records the send. Any other status leaves the timestamp alone.
                if (statusCode == 200) {
                    this.notifySendSuccess(context);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    /**
     * Reads every playlist's id and name, oldest first by date_added. It returns null on a null
     * cursor or any exception, and an empty list when there are no rows. The cursor is always
     * closed in finally.
     */
    private List<PlayListInfo> getPlayList(Context context) {
        Cursor musicListCursor = null;
        try {
            LocalController localController = new LocalController(context);
            musicListCursor = localController.query(
                    TingMp3DB.PlaylistColumns.getContentUri(), null,
                    null, null, "date_added ASC ", 0);

            if (musicListCursor == null) {
                return null;
            }

            List<PlayListInfo> results = new ArrayList<PlayListInfo>();
            while (musicListCursor.moveToNext()) {
                PlayListInfo info = new PlayListInfo();
                long id = musicListCursor.getLong(musicListCursor.getColumnIndexOrThrow("_id"));
                String title = musicListCursor.getString(musicListCursor.getColumnIndexOrThrow("name"));
                info.mId = id;
                info.mTitle = title;
                results.add(info);
            }

            return results;
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (musicListCursor != null) {
                try {
                    musicListCursor.close();
                } catch (Exception ex) {
                }
            }
        }
        return null;
    }

    /**
     * Each track here carries only its song id, read from music_id. Title and artist are filled in
     * later by fillMusicInfo. Returns null on a null cursor or any exception.
     */
    private List<LogMusicInfo> getMusicInPlayList(Context context, long listId) {
        Cursor cursor = null;
        try {
            LocalPlaylistController plController = new LocalPlaylistController(
                    context);
            cursor = plController.getPlaylistTracksCursor(null, null, listId);
            if (cursor == null) {
                return null;
            }
            List<LogMusicInfo> musicList = new ArrayList<LogMusicInfo>();
            while (cursor.moveToNext()) {

                int resId = cursor
                        .getInt(cursor
                                .getColumnIndexOrThrow("music_id"));
                LogMusicInfo info = new LogMusicInfo();
                info.mSongId = resId;
                musicList.add(info);
            }

            return musicList;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * Copies title and artist from the local song with the same id. Tracks with no match keep null
     * fields, which become "unknown" in the JSON.
     */
    private void fillMusicInfo(List<LogMusicInfo> musicList,
            HashMap<String, List<LogMusicInfo>> musicDirMap) {
        if (musicList == null || musicList.size() <= 0) {
            return;
        }
        for (LogMusicInfo music : musicList) {
            LogMusicInfo musicFromDir = this.getMusicInfoByMusicId(music.mSongId,
                    musicDirMap);
            if (musicFromDir != null) {
                music.mArtist = musicFromDir.mArtist;
                music.mTitle = musicFromDir.mTitle;
            }
        }
    }

    /**
     * Linear scan over every group's list, returning the first song whose id matches. Its cost
     * grows with tracks multiplied by local songs.
     */
    private LogMusicInfo getMusicInfoByMusicId(int musicId,
            HashMap<String, List<LogMusicInfo>> musicDirMap) {
        if (musicDirMap == null || musicDirMap.size() <= 0) {
            return null;
        }

        Set<String> pathSet = musicDirMap.keySet();
        for (String path : pathSet) {
            List<LogMusicInfo> musicInDir = musicDirMap.get(path);
            for (LogMusicInfo music : musicInDir) {
                if (music.mSongId.intValue() == musicId) {
                    return music;
                }
            }
        }

        return null;
    }

    /**
     * Builds {"data":[...], "ct":..., "uid":...}. Each data entry holds a "list" of songs, a
     * "listname", and a "type" of "path" or "playlist". Returns null when data would be empty.
     */
    private String getLocalMusicLogStr(Context context) throws JSONException {

        String logStr = null;

        // 收集本地歌曲，按照目录
        HashMap<String, List<LogMusicInfo>> musicDirMap = this.gatherLocalMusic();

        // 所有本地音乐列表（文件夹、播放列表等）
        JSONArray dataArry = new JSONArray();

        // 按照文件夹分类
        if (musicDirMap != null && musicDirMap.size() > 0) {
            Set<String> dirSet = musicDirMap.keySet();
            for (String dirName : dirSet) {
                List<LogMusicInfo> musics = musicDirMap.get(dirName);
                JSONObject dirObj = this.buildMusicDirJsonObject(dirName, musics,
                        "path");
                dataArry.put(dirObj);
            }
        }

        List<PlayListInfo> playLists = this.getPlayList(context);
        if (playLists != null) {
            for (PlayListInfo playList : playLists) {
                // A playlist whose tracks could not be read is skipped. An empty playlist still
                // adds an entry with an empty list.
                List<LogMusicInfo> musicList = this.getMusicInPlayList(context,
                        playList.mId);
                if (musicList == null) {
                    continue;
                }
                this.fillMusicInfo(musicList, musicDirMap);
                JSONObject dirObj = this.buildMusicDirJsonObject(playList.mTitle,
                        musicList, "playlist");
                dataArry.put(dirObj);
            }
        }

        if (dataArry.length() > 0) {
            JSONObject dataObj = new JSONObject();
            dataObj.put("data", dataArry);
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss",
                    Locale.getDefault());
            // ct is a 14-digit timestamp in the device's default time zone.
            dataObj.put("ct", format.format(new Date()));
            String imei = getStringValue(DeviceInfo.getIMEI(context));
            String deviceId = getStringValue(DeviceId
                    .getDeviceID(context));
            // uid joins the IMEI and device id with "-", and either part becomes "unknown" when
            // empty.
            dataObj.put("uid", imei + "-" + deviceId);
            logStr = dataObj.toString();
        }

        return logStr;
    }

    // 每三天上报一次
    private boolean isTimeToSend(Context context) {
        // The existing comment says every three days: SEND_INTERVAL is 1000*60*60*24*3 =
        // 259,200,000 ms, which still fits in an int.
        PreferencesController preferencesController = PreferencesController
                .getPreferences(context);

        // A stored value of 0 skips the interval check. For example, a send two days ago
        // (172,800,000 ms ≤ 259,200,000) returns false.
        long last = preferencesController
                .getLong(PREF_LAST_SEND_TIME);

        // 非第一次且距上次上报未超过间隔则不发送
        if (last > 0 && System.currentTimeMillis() - last <= SEND_INTERVAL) {
            return false;
        }

        // only wifi
        if ((preferencesController.getOnlyUseWifi() && NetworkHelpers
                .isUsingMobileNetwork(TingApplication.getAppContext()))) {
            // When the wifi-only preference is on and the device is on a mobile network, the
            // upload is postponed.
            return false;
        }
        return true;
    }

    /**
     * Called only after an HTTP 200, so its timestamp starts the next three-day wait.
     */
    private void notifySendSuccess(Context context) {
        PreferencesController preferencesController = PreferencesController
                .getPreferences(context);

        preferencesController.setLong(PREF_LAST_SEND_TIME, System.currentTimeMillis());

        LogUtil.v("LocalMusicAnalyzerClient", "send localmusic success");
    }

    /**
     * The path argument is either a save_path group key or a playlist title. The type string tells
     * the two kinds apart in the payload.
     */
    private JSONObject buildMusicDirJsonObject(String path,
            List<LogMusicInfo> musicList, String type) throws JSONException {
        JSONArray musicArry = new JSONArray();
        for (int i = 0; i < musicList.size(); i++) {
            LogMusicInfo music = musicList.get(i);
            musicArry.put(this.buildMusicJsonObject(music));
        }

        JSONObject dirObj = new JSONObject();
        dirObj.put("list", musicArry);
        dirObj.put("listname", path);
        dirObj.put("type", type);
        return dirObj;
    }

    private JSONObject buildMusicJsonObject(LogMusicInfo music)
            throws JSONException {
        JSONObject musicObj = new JSONObject();
        musicObj.put("title", getStringValue(music.mTitle));
        musicObj.put("artist", getStringValue(music.mArtist));
        // A null song id is written as 0.
        musicObj.put("songid", music.mSongId == null ? 0 : music.mSongId.intValue());
        return musicObj;
    }

    private String getStringValue(String source) {
        // Null or empty strings become "unknown", so the JSON never carries an empty field.
        return TextUtil.isEmpty(source) ? "unknown" : source;
    }

    // 收集本地音乐
    private HashMap<String, List<LogMusicInfo>> gatherLocalMusic() {
        // The returned map is never null. It is empty on a null cursor, and on an exception it
        // holds the rows read so far.
        HashMap<String, List<LogMusicInfo>> dirMap = new HashMap<String, List<LogMusicInfo>>();

        Cursor cursor = null;
        try {
            cursor = MusicUtils.getSongCursor(null);
            if (cursor == null) {
                return dirMap;
            }
            while (cursor.moveToNext()) {
                LogMusicInfo log = new LogMusicInfo();

                String filePath = cursor.getString(cursor
                        .getColumnIndexOrThrow("save_path"));
                String title = cursor.getString(cursor
                        .getColumnIndexOrThrow("title"));
                String author = cursor.getString(cursor
                        .getColumnIndexOrThrow("artist"));
                // The _id value stored here is the id that playlist tracks' music_id values are
                // matched against in getMusicInfoByMusicId.
                Integer resId = cursor.getInt(cursor
                        .getColumnIndexOrThrow("_id"));
                log.mTitle = title;
                log.mArtist = author;
                log.mSongId = resId;

                // Rows with an empty save_path are skipped after being read, so they appear in no
                // group.
                if (TextUtil.isEmpty(filePath)) {
                    continue;
                }
                // Each distinct save_path value gets its own list, and songs keep the cursor's
                // order within it.
                List<LogMusicInfo> musicList = dirMap.get(filePath);
                if (musicList == null) {
                    musicList = new ArrayList<LogMusicInfo>();
                    musicList.add(log);
                    dirMap.put(filePath, musicList);
                } else {
                    musicList.add(log);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return dirMap;
    }

    // 播放列表
    private class PlayListInfo {
        /**
         * Playlist row: its database id and display name.
         */
        public long mId;
        public String mTitle;
    }

    /**
     * mSongId is a boxed Integer. buildMusicJsonObject writes 0 when it is null.
     */
    private class LogMusicInfo {
        public String mTitle;
        public String mArtist;
        public Integer mSongId;
    }
}
