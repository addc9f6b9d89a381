/*
 * Turns UI events (views, tabs, buttons, song plays, app start and leave) into an action name and
 * a detail, and passes both to writeToSdcard. The two tab handlers translate a tab index into a
 * view name and skip repeats by comparing it with the shared lastView. Separately,
 * sendUserBehaviorLog starts a background thread that zips the log file in the app home directory
 * and uploads the zip if it exists. The thread records the upload time in preferences, so the next
 * upload waits at least three days and respects the Wi-Fi-only setting.
 */
package com.baidu.music.logic.log;

import android.content.Context;

import com.baidu.music.common.config.WebConfig;
import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.ZipUtil;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.goodvoice.controller.FileUploadManager;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.io.File;

/**
 * 此类功能：
 * 1、记录用户行为（界面、按钮、歌曲播放等）。
 * 2、将用户的使用日志发送到服务器
 */
public class UserBehaviorLogHelper {

    private static final String TAG = "UserBehaviorLogHelper";

    private static final boolean USER_LOG_ENABLED = false;


    private static final String LOG_FILE = "log_userbehavior";

    private static final String LOG_ZIP_FILE = "log_userbehavior.zip";

    private static final String LOCALSONG_FRAGMENT_NAME = "LocalAllSongsFragment";
    private static final String ALBUM_FRAGMENT_NAME = "LocalAlbumFragment";
    private static final String ARTIST_FRAGMENT_NAME =  "LocalArtistFragment";
    private static final String DIRECTORY_FRAGMENT_NAME = "LocalFolderFragment";
    private static final String FAV_FRAGMENT_NAME = "FavFragment";

    private static final String LOCAL_VIEW_NAME = "LocalView";

    private static final String MYMUSIC_VIEW_NAME = "MyMusicView";
    private static final String ONLINE_VIEW_NAME = "OnlineView";

    private static final String ACTION_VIEW = "view";
    private static final String ACTION_ONLINE_VIEW = "online_view";
    private static final String ACTION_LOCAL_VIEW = "local_view";
    private static final String ACTION_PLAY_VIEW = "PlayerFragmentNew";
    private static final String ACTION_APPSTART = "app_start";
    private static final String ACTION_APPLEAVE = "app_leave";
    private static final String ACTION_BUTTON = "button";
    private static final String ACTION_ONLINE_SONG = "online_song";
    private static final String ACTION_LOCAL_SONG = "local_song";
    
    /**
     * Last tab view name logged. Both tab handlers read and write it, so a local tab and a main
     * tab share one repeat filter.
     */
    public static String lastView = "";

    public UserBehaviorLogHelper() {
    }

    /**
     * Synchronized on the class, like the tab handlers, so their updates to lastView do not
     * interleave.
     */
    public static synchronized void onViewStart(String viewname) {
        if (!StringUtils.isEmpty(viewname)) {
            writeToSdcard(ACTION_VIEW, viewname);
        }
    }

    /**
     * Both the raw log and its zip live directly under the app home path, joined by the system
     * separator.
     */
    public static String getUserLogPath(String fileName) {
        return EnvironmentUtilities.getTingHomePath() + EnvironmentUtilities.SYSTEM_SEPARATOR + fileName;
    }

    /**
     * Indices 0 to 4 map to favorites, all songs, artist, album and folder views; any other index
     * logs nothing. Tapping tab 2 twice in a row logs the artist view once.
     */
    public static synchronized void onLocalTabViewStart(int clickedTabPosition) {

        String detailname = "";
        switch (clickedTabPosition) {
            case 0:
                detailname = FAV_FRAGMENT_NAME;
                break;
            case 1:
                detailname = LOCALSONG_FRAGMENT_NAME;
                break;
            case 2:
                detailname = ARTIST_FRAGMENT_NAME;
                break;
            case 3:
                detailname = ALBUM_FRAGMENT_NAME;
                break;
            case 4:
                detailname = DIRECTORY_FRAGMENT_NAME;
                break;
            default:
                break;
        }
        
        if (StringUtils.isEmpty(detailname)) {
            return;
        }
        
        if (!detailname.equals(lastView)) {
            writeToSdcard(ACTION_LOCAL_VIEW, detailname);
            lastView = detailname;
        }
    }

    /**
     * Indices 0 to 2 map to the my-music, local and online views, which are logged under the plain
     * view action; other indices log nothing.
     */
    public static synchronized void onLocalMainTabViewStart(int clickedTabPosition) {

        String detailname = "";
        switch (clickedTabPosition) {
            case 0:
                detailname = MYMUSIC_VIEW_NAME;
                break;
            case 1:
                detailname = LOCAL_VIEW_NAME;
                break;
            case 2:
                detailname = ONLINE_VIEW_NAME;
                break;
            default:
                break;
        }
        
        if (StringUtils.isEmpty(detailname)) {
            return;
        }
        
        if (!detailname.equals(lastView)) {
            writeToSdcard(ACTION_VIEW, detailname);
            lastView = detailname;
        }
    }

    public static synchronized void onOnlineViewStart(String viewname) {
        if (!StringUtils.isEmpty(viewname)) {
            writeToSdcard(ACTION_ONLINE_VIEW, viewname);
        }
    }

    public static synchronized void onPlayViewStart() {
        // The player screen is logged under the online view action, with the player fragment name
        // as its detail.
        writeToSdcard(ACTION_ONLINE_VIEW, ACTION_PLAY_VIEW);
    }

    public static void onAppStart() {
        writeToSdcard(ACTION_APPSTART, "");
    }

    public static void onAppLeave() {
        writeToSdcard(ACTION_APPLEAVE, "");
    }

    public static void onButtonClick(int id) {
        writeToSdcard(ACTION_BUTTON, String.valueOf(id));
    }

    public static void onSongPlay(String name, boolean isOnline, long songid){
        // Chooses the online or local song action; the song name is the detail.
        if (isOnline) {
           writeToSdcard(ACTION_ONLINE_SONG, name);
        } else {
           writeToSdcard(ACTION_LOCAL_SONG, name);
        }
    }

    public static void writeToSdcard(String action, String viewname) {
    }

    /**
     * Each call creates and starts a new thread, so the zip and upload run off the caller's
     * thread.
     */
    public void sendUserBehaviorLog() {
        UserBehaviorClient client = new UserBehaviorClient();
        client.start();
    }

    /**
     * A non-static inner class, so it can only be created through an UserBehaviorLogHelper
     * instance.
     */
    public class UserBehaviorClient extends Thread {

        /**
         * 3 days is 259,200,000 ms, which fits in an int below 2,147,483,647. It is compared
         * against a long time difference.
         */
        private static final int SEND_INTERVAL = 3 * 24 * 60 * 60 * 1000; // 超过3天发送一次
        // 存放上次发送用户行为日志的时间的key.
        private static final String PREF_LAST_SEND_BEH_TIME = "last_send_userbehavior_ts";

        public UserBehaviorClient() {
        }

        @Override
        public void run() {
            sendBehavior2Server();
        }

        /**
         * Zips first, then uploads. The send time is stored only if uploadFile returns without
         * throwing, so a failed upload leaves the old timestamp and the next call tries again.
         */
        public void sendBehavior2Server() {
            Context context = TingApplication.getAppContext();

            LogUtil.v(TAG, "start sendLocalMusic2Server");

            if (isTimeToSend(context)) {
                // 写入压缩文件
                ZipUtil.zip(getUserLogPath(LOG_FILE), getUserLogPath(LOG_ZIP_FILE));
                // 发送服务器
                String keyUrl = WebConfig.getUserBehaviorLogUrl();
                // The upload is skipped when zipping left no file at the zip path.
                File f = new File(getUserLogPath(LOG_ZIP_FILE));
                if (f.exists()) {
                    try {
                        FileUploadManager.uploadFile(keyUrl, getUserLogPath(LOG_ZIP_FILE));
                        notifySendSuccess(context);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Returns true only when a send is due, either because none has happened yet (stored time
         * <= 0) or because more than three days have passed, and the network allows it: the
         * Wi-Fi-only setting is off, or the device is not on mobile data. A send two days ago
         * gives false on any network.
         */
        private boolean isTimeToSend(Context context) {
            PreferencesController prefs = PreferencesController.getPreferences(context);
            long lastSendTs = prefs.getLong(PREF_LAST_SEND_BEH_TIME);

            // 第一次发送或已超过最小发送间隔，且网络条件允许时发送.
            if ((lastSendTs <= 0 || (System.currentTimeMillis() - lastSendTs) > SEND_INTERVAL)
                    && (!prefs.getOnlyUseWifi() || !NetworkHelpers
                            .isUsingMobileNetwork(TingApplication.getAppContext()))) {
                return true;
            }
            return false;
        }

        private void notifySendSuccess(Context context) {
            PreferencesController prefs = PreferencesController.getPreferences(context);
            // The only place here that writes the last-send timestamp that isTimeToSend reads.
            prefs.setLong(PREF_LAST_SEND_BEH_TIME, System.currentTimeMillis());
            LogUtil.v(TAG, "send localmusic success");
        }
    }

}
