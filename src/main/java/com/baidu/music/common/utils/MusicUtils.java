package com.baidu.music.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.baidu.music.logic.database.TingMp3DB;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

/**
 * Player-wide helpers: the binding to the play service, the small settings kept by name, song file
 * names, and the flags the screens share while the process lives.
 */
public class MusicUtils {

    private static final String TAG = "MusicUtils";

    /** Set once the main screen has been started in this process. */
    public static boolean sUImainExist = false;

    /** Set once the help screen has opened the main screen. */
    public static boolean mMainActivityExist = false;

    /** The Sina Weibo account name last read, shown on the share screen. */
    public static String mCurrentWeiboName = null;

    /** How playback was last started; 2 when from a radio channel or the mini bar. */
    public static int mPlayIterfaceType = 0;

    /** Online songs played in this process, saved to the preferences after each one. */
    public static int mOnlineMusicPlayTotalNum = 0;

    /** Folder of the pictures of online songs; online and local pictures share one folder. */
    public static final String ONLINE_IMAGE_BASE_PATH = EnvironmentUtilities.getImageMusicPath();

    /** Folder of the pictures of local songs. */
    public static final String LOCAL_IMAGE_BASE_PATH = EnvironmentUtilities.getImageMusicPath();

    /** The preferences file of the values read and written here by name. */
    private static final String PREFERENCES_NAME = "Music";

    /** MusicPlayService, named so that these helpers don't need the service class. */
    private static final String PLAY_SERVICE_CLASS = "com.baidu.music.logic.service.MusicPlayService";

    /** MusicPlayService.REFRESH_WIDGETS_NOTIFY: redraws the widgets and the notification. */
    private static final String ACTION_REFRESH_WIDGETS = "refresh_widgets_notify";

    /** Below this many free bytes on the card, nothing more is cached or downloaded. */
    private static final long MIN_FREE_SPACE = 5 * 1024 * 1024;

    /** Separator between singer, album, title and quality in a song file name. */
    private static final String NAME_SEPARATOR = "-";

    /** File-name tags of the quality levels 0 to 3. */
    private static final String[] QUALITY_NAMES = { "128", "256", "320", "flac" };

    /**
     * A binding made by bindToService, handed back to unbindFromService.
     */
    public static class ServiceToken {
        final ContextWrapper mWrappedContext;
        ServiceConnection mConnection;

        ServiceToken(ContextWrapper context, ServiceConnection connection) {
            mWrappedContext = context;
            mConnection = connection;
        }
    }

    /**
     * Starts the play service, so that it keeps playing after every screen unbinds, and binds to
     * it; the caller's connection receives the binder (IMusicPlayService.Stub.asInterface turns
     * it into the service interface). An activity inside a tab binds through its parent, which
     * outlives it. Null when the service can't be bound.
     */
    public static ServiceToken bindToService(Context context, ServiceConnection callback) {
        Context bindContext = context;
        if (context instanceof Activity && ((Activity) context).getParent() != null) {
            bindContext = ((Activity) context).getParent();
        }
        return bind(bindContext, callback);
    }

    /**
     * bindToService for a service or a widget's context, which binds as it is.
     */
    public static ServiceToken bindToServiceWidget(Context context, ServiceConnection callback) {
        return bind(context, callback);
    }

    private static ServiceToken bind(Context context, ServiceConnection callback) {
        ContextWrapper cw = new ContextWrapper(context);
        Intent intent = new Intent().setClassName(context, PLAY_SERVICE_CLASS);
        cw.startService(intent);
        if (cw.bindService(intent, callback, 0)) {
            return new ServiceToken(cw, callback);
        }
        LogUtil.e(TAG, "Failed to bind to service");
        return null;
    }

    /**
     * Ends a binding made by bindToService; the service itself goes on. A null or already used
     * token does nothing.
     */
    public static void unbindFromService(ServiceToken token) {
        if (token == null || token.mConnection == null) {
            return;
        }
        token.mWrappedContext.unbindService(token.mConnection);
        token.mConnection = null;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static int getIntPref(Context context, String name, int def) {
        return getPreferences(context).getInt(name, def);
    }

    public static void setIntPref(Context context, String name, int value) {
        getPreferences(context).edit().putInt(name, value).commit();
    }

    public static boolean getBooleanPref(Context context, String name, boolean def) {
        return getPreferences(context).getBoolean(name, def);
    }

    public static void setBooleanPref(Context context, String name, boolean value) {
        getPreferences(context).edit().putBoolean(name, value).commit();
    }

    public static String getStringPref(Context context, String name, String def) {
        return getPreferences(context).getString(name, def);
    }

    public static void setStringPref(Context context, String name, String value) {
        getPreferences(context).edit().putString(name, value).commit();
    }

    public static void showToast(Context context, String text) {
        ToastUtils.showShortToast(context, text);
    }

    public static void showToast(Context context, int resId) {
        ToastUtils.showShortToast(context, resId);
    }

    /**
     * The file name of a song without extension, "singer-album-title"; an empty singer or album
     * is left out with its separator, so "", "A", "T" gives "A-T".
     */
    public static String buildSongName(String artist, String album, String title) {
        StringBuilder sb = new StringBuilder();
        if (!StringUtils.isEmpty(artist)) {
            sb.append(artist).append(NAME_SEPARATOR);
        }
        if (!StringUtils.isEmpty(album)) {
            sb.append(album).append(NAME_SEPARATOR);
        }
        if (!StringUtils.isEmpty(title)) {
            sb.append(title);
        } else if (sb.length() > 0) {
            sb.setLength(sb.length() - NAME_SEPARATOR.length());
        }
        return sb.toString();
    }

    /**
     * buildSongName tagged with the quality level 0 to 3: "S-A-T-128", "S-A-T-256", "S-A-T-320",
     * "S-A-T-flac". Any other level adds no tag.
     */
    public static String buildSongNameWithQuality(String artist, String album, String title,
            int quality) {
        String name = buildSongName(artist, album, title);
        if (quality < 0 || quality >= QUALITY_NAMES.length) {
            return name;
        }
        return name + NAME_SEPARATOR + QUALITY_NAMES[quality];
    }

    /**
     * buildSongName tagged with a bitrate in kbit/s: 128 gives "S-A-T-128".
     */
    public static String buildSongNameWithBitrate(String artist, String album, String title,
            int bitrate) {
        return buildSongName(artist, album, title) + NAME_SEPARATOR + bitrate;
    }

    /**
     * A duration in seconds as "mm:ss", or "h:mm:ss" from one hour on: 65 gives "01:05", 3725
     * gives "1:02:05". Negative values count as 0.
     */
    public static String makeTimeString(Context context, long secs) {
        if (secs < 0) {
            secs = 0;
        }
        long hours = secs / 3600;
        long minutes = (secs % 3600) / 60;
        long seconds = secs % 60;
        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours).append(':');
        }
        if (minutes < 10) {
            sb.append('0');
        }
        sb.append(minutes).append(':');
        if (seconds < 10) {
            sb.append('0');
        }
        sb.append(seconds);
        return sb.toString();
    }

    /**
     * A search text as it is stored in the history: trimmed, each run of white space made one
     * space. Null gives "".
     */
    public static String cleanText(String text) {
        if (text == null) {
            return "";
        }
        return text.trim().replaceAll("\\s+", " ");
    }

    /**
     * The songs of the local library, all columns, ordered by title key; where selects rows (null
     * for all). Null when the query fails.
     */
    public static Cursor getSongCursor(String where) {
        try {
            return TingApplication.getAppContext().getContentResolver().query(
                    TingMp3DB.MusicInfoColumns.getContentUri(), null, where, null, "title_key ASC");
        } catch (Exception e) {
            LogUtil.e(TAG, "getSongCursor", e);
            return null;
        }
    }

    /**
     * True while the card has room for more songs and pictures.
     */
    public static boolean isAvaiableSpace() {
        return EnvironmentUtilities.freeSpace() >= MIN_FREE_SPACE;
    }

    /**
     * True when the card is mounted; otherwise says so in a toast.
     */
    public static boolean checkSdCard() {
        if (EnvironmentUtilities.isSdcardMounted()) {
            return true;
        }
        ToastUtils.showShortToast(TingApplication.getAppContext(), R.string.sdcard_unmounted);
        return false;
    }

    /**
     * Asks the play service to redraw the widgets and the notification, e.g. after songs were
     * deleted from the library.
     */
    public static void notifyWidgetUpdate() {
        TingApplication.getAppContext().sendBroadcast(new Intent(ACTION_REFRESH_WIDGETS));
    }
}
