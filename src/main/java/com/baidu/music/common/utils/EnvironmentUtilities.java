package com.baidu.music.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;

import com.ixderex.mp3.oemc.android.TingApplication;

import java.io.File;
import java.util.ArrayList;

/**
 * The state of the SD card and the folders the player keeps there. Everything lives under one
 * home folder, "ting" at the root of the external storage, e.g. "/sdcard/ting/lyric". The paths
 * are returned without a trailing separator, except the two software-recommend folders, which
 * callers join to a file name directly.
 */
public class EnvironmentUtilities {

    /** The separator callers put between a folder from here and a file name. */
    public static final String SYSTEM_SEPARATOR = File.separator;

    private static final String TING_HOME = "ting";

    private static final String DIR_DOWNLOAD = "download";
    private static final String DIR_DOWNLOAD_CACHE = "downloadcache";
    private static final String DIR_LYRIC = "lyric";
    private static final String DIR_IMAGE = "image";
    private static final String DIR_MUSIC = "music";
    private static final String DIR_MUSIC_CACHE = "musiccache";
    private static final String DIR_MUSIC_ONLINE_CACHE = "musiconlinecache";
    private static final String DIR_OFFLINE_CACHE = "offlinecache";
    private static final String DIR_PCSYNC = "pcsync";
    private static final String DIR_PLUGIN = "plugin";
    private static final String DIR_GOOD_VOICE = "goodvoice";
    private static final String DIR_SOFTWARE_RECOMMEND = "recommend";
    private static final String DIR_SOFTWARE_RECOMMEND_APK = "apk";
    private static final String DIR_SOFTWARE_RECOMMEND_ICON = "icon";

    /**
     * True while the card is mounted for reading and writing.
     */
    public static boolean isSdcardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Same as isSdcardMounted.
     */
    public static boolean isMount() {
        return isSdcardMounted();
    }

    /**
     * True while a card is present and mounted, read-only included.
     */
    public static boolean isSdcardExist() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * True when the card is mounted and its root can be written.
     */
    public static boolean isSdcardWritable() {
        return isSdcardMounted() && Environment.getExternalStorageDirectory().canWrite();
    }

    /**
     * Bytes free for the app on the card; 0 when no card is mounted.
     */
    public static long freeSpace() {
        if (!isSdcardExist()) {
            return 0;
        }
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            return (long) stat.getAvailableBlocks() * stat.getBlockSize();
        } catch (IllegalArgumentException e) {
            // StatFs refuses a path that vanished between the state check and here.
            return 0;
        }
    }

    /**
     * The versionCode of this package, or -1 if the package manager can't tell.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The versionName of this package, e.g. "4.3.0", or "" if the package manager can't tell.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The home folder, e.g. "/sdcard/ting".
     */
    public static String getTingHomePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + SYSTEM_SEPARATOR
                + TING_HOME;
    }

    private static String homeChild(String name) {
        return getTingHomePath() + SYSTEM_SEPARATOR + name;
    }

    /**
     * The folder chosen in the settings under key (PreferencesController's key), else the home's
     * child dir. Read from the store directly: PreferencesController's defaults call back here.
     */
    private static String chosenOr(String key, String dir) {
        Context context = TingApplication.getAppContext();
        String path = context == null ? null
                : PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        return path == null || path.length() == 0 ? homeChild(dir) : path;
    }

    /** Downloaded songs: the folder chosen in the settings, else "download" in the home. */
    public static String getTingDownloadPath() {
        return chosenOr("setting_download_path", DIR_DOWNLOAD);
    }

    /** Downloads of the app's own updates. */
    public static String getTingDownloadCachePath() {
        return homeChild(DIR_DOWNLOAD_CACHE);
    }

    /** Lyric files. */
    public static String getTingLyricPath() {
        return homeChild(DIR_LYRIC);
    }

    /** Album and artist pictures, online and local ones together. */
    public static String getImageMusicPath() {
        return homeChild(DIR_IMAGE);
    }

    /** Songs saved by the player itself. */
    public static String getTingMusicPath() {
        return homeChild(DIR_MUSIC);
    }

    /** Songs kept after they were streamed. */
    public static String getTingMusicCachePath() {
        return chosenOr("setting_cache_path", DIR_MUSIC_CACHE);
    }

    /** Temporary files of the song being streamed. */
    public static String getTingMusicOnlineCachePath() {
        return homeChild(DIR_MUSIC_ONLINE_CACHE);
    }

    /** Songs cached for listening offline. */
    public static String getTingOfflineCachingPath() {
        return getTingDefaultOfflineCachingPath();
    }

    /** The offline cache folder in the home folder. */
    public static String getTingDefaultOfflineCachingPath() {
        return homeChild(DIR_OFFLINE_CACHE);
    }

    /** Songs a computer sends over Wi-Fi. */
    public static File getTingPcsyncDirectory() {
        return new File(homeChild(DIR_PCSYNC));
    }

    /** Downloaded plugins. */
    public static String getTingPluginPath() {
        return homeChild(DIR_PLUGIN);
    }

    /** Recordings and share pictures of the singing feature. */
    public static String getGoodVoiceCachingPath() {
        return homeChild(DIR_GOOD_VOICE);
    }

    /** Downloaded recommended apps, ending with a separator. */
    public static String getSoftwareRecommendApkPath() {
        return homeChild(DIR_SOFTWARE_RECOMMEND) + SYSTEM_SEPARATOR + DIR_SOFTWARE_RECOMMEND_APK
                + SYSTEM_SEPARATOR;
    }

    /** Icons of recommended apps, ending with a separator. */
    public static String getSoftwareRecommendIconPath() {
        return homeChild(DIR_SOFTWARE_RECOMMEND) + SYSTEM_SEPARATOR + DIR_SOFTWARE_RECOMMEND_ICON
                + SYSTEM_SEPARATOR;
    }

    /**
     * Every folder made at start-up, the home folder first.
     */
    public static ArrayList<File> getTingMp3AllDirectory() {
        ArrayList<File> dirs = new ArrayList<File>();
        dirs.add(new File(getTingHomePath()));
        dirs.add(new File(getTingDownloadPath()));
        dirs.add(new File(getTingDownloadCachePath()));
        dirs.add(new File(getTingLyricPath()));
        dirs.add(new File(getImageMusicPath()));
        dirs.add(new File(getTingMusicPath()));
        dirs.add(new File(getTingMusicCachePath()));
        dirs.add(new File(getTingMusicOnlineCachePath()));
        dirs.add(new File(getTingOfflineCachingPath()));
        dirs.add(getTingPcsyncDirectory());
        dirs.add(new File(getTingPluginPath()));
        dirs.add(new File(getSoftwareRecommendApkPath()));
        dirs.add(new File(getSoftwareRecommendIconPath()));
        return dirs;
    }
}
