/*
 * Keeps the program's settings and remembered states in the default shared preferences of the
 * application context, each value under its own key, with typed getters that supply a default for
 * a key never written. Every setter writes through an editor and commits at once, so a read right
 * after a setter sees the new value, and listeners added with addListener are told the key of each
 * value that changes. Lists are stored as JSON array strings. The sleep timer also keeps a minute
 * countdown in static fields shared by all instances, which the constructor and setAutoClosetime
 * start or restart.
 */
package com.baidu.music.logic.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.logic.model.OPActivity;
import com.ixderex.mp3.oemc.android.TingApplication;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The program's settings and remembered states, kept in the application's default shared
 * preferences. Every value has one key; the screens that follow a setting register a listener
 * and compare the key they get with the names below.
 */
public class PreferencesController {

    /** Minutes left on the sleep timer, shown by the setting screen while the timer is armed. */
    public static long SLEEP_TIME_LEFT = 0;

    /** Lowers SLEEP_TIME_LEFT by one each minute on the main looper until it reaches 0. */
    private static final Handler SLEEP_COUNTDOWN = new Handler(Looper.getMainLooper());
    /**
     * Lowers the count before testing it and reposts itself only while the count is still above 0;
     * from 3 the value goes 2, 1, 0 over three minutes and then stops.
     */
    private static final Runnable SLEEP_MINUTE = new Runnable() {
        @Override
        public void run() {
            // With SLEEP_TIME_LEFT at 1 the count reaches 0 here and no further minute is posted,
            // so at most one run is ever pending.
            if (--SLEEP_TIME_LEFT > 0) {
                SLEEP_COUNTDOWN.postDelayed(this, 60 * 1000);
            }
        }
    };

    // Keys that listeners of other classes compare by value.
    public static final String KEY_AUTO_CLOSE_TIME = "music_autoclose_filter";
    /**
     * Public so listeners can react to changes of the combined lyric and image switch.
     */
    public static final String KEY_SYNC_LYRIC_IMAGE = "auto_sync_lyric_image";
    public static final String KEY_AUDIO_QUALITY_STRATEGY = "audio_quality_strategy";
    /**
     * Written by both setUserBduss overloads, so a listener on this key sees logins and logouts
     * alike.
     */
    public static final String KEY_USER_BDUSS = "user_login_bduss";
    public static final String KEY_FILTER_PATHS = "music_directory_filter";
    public static final String KEY_FILTER_SIZE = "music_size_filter";
    public static final String KEY_SHAKE_MUSIC = "auto_shake_music_new";
    public static final String KEY_DOWNLOAD_PATH = "setting_download_path";

    /**
     * Holds the last armed sleep time; disarming the timer does not touch it.
     */
    private static final String KEY_LAST_SLEEP_TIME = "music_last_sleep_time";
    private static final String KEY_CACHE_PATH = "setting_cache_path";
    private static final String KEY_ONLY_USE_WIFI = "online_only_use_wifi";
    private static final String KEY_ONLY_PLAY_CACHE = "online_only_play_cache";
    private static final String KEY_DOWNLOAD_LYRIC = "auto_download_lyric";
    private static final String KEY_DOWNLOAD_IMAGE = "auto_download_image";
    private static final String KEY_HIGH_QUALITY_STRATEGY = "high_quality_strategy";
    private static final String KEY_BATCH_DOWNLOAD_HIGH_QUALITY = "batch_download_high_quality";
    /**
     * Holds the quality index read by getChooseBitRate.
     */
    private static final String KEY_CHOOSE_BITRATE = "download_choose_bitrate";
    private static final String KEY_PUSH_ENABLE = "push_enable";
    private static final String KEY_PUSH_USER_ID = "push_user_id";
    private static final String KEY_LOCK_SCREEN = "lock_screen_enable";
    private static final String KEY_OPEN_HEADSET = "headset_control_enable";
    private static final String KEY_PROMPT_HEADSET = "headset_prompted";
    private static final String KEY_RECENT_LIST_CACHE = "recent_list_cache_enable";
    /**
     * The limit and its switch are stored apart, so the limit is kept while the reminder is off.
     */
    private static final String KEY_TRAFFIC_REMIND = "traffic_remind_limit";
    private static final String KEY_TRAFFIC_REMIND_CHECK = "traffic_remind_enable";
    private static final String KEY_NEED_FLOW_TIP = "need_flow_tip";

    private static final String KEY_USER_PTOKEN = "user_login_ptoken";
    private static final String KEY_USER_STOKEN = "user_login_stoken";
    private static final String KEY_TEMP_USER_BDUSS = "user_temp_bduss";
    private static final String KEY_USER_NAME = "user_login_name";
    private static final String KEY_USER_ID = "user_login_id";
    private static final String KEY_USER_VIP = "user_vip_level";

    private static final String KEY_EQUALIZER_ENABLE = "equalizer_enable";
    private static final String KEY_EQUALIZER_AUTO_SET = "equalizer_auto_set";
    private static final String KEY_EQUALIZER_LEVEL = "equalizer_level";
    /**
     * Holds a JSON array string written by setStringList.
     */
    private static final String KEY_CUSTOM_EQ_LIST = "equalizer_custom_levels";
    private static final String KEY_REPLAY_GAIN_ENABLE = "replay_gain_enable";
    private static final String KEY_SURROUND_LEVEL = "surround_effect_level";
    private static final String KEY_SURROUND_ANGLE = "surround_effect_angle";
    private static final String KEY_EQ_SETTING_TIPS = "eq_setting_tips_show";
    private static final String KEY_FLING_TIPS = "eq_fling_tips_show";
    private static final String KEY_SLIDE_EQ_TIPS = "slide_eq_tips_show";

    private static final String KEY_DESK_LYRIC_OPEN = "desk_lyric_open";
    private static final String KEY_DESK_LYRIC_LOCK = "desk_lyric_lock";
    private static final String KEY_DESK_LYRIC_COLOR = "desk_lyric_color";
    private static final String KEY_DESK_LYRIC_FONT_SIZE = "desk_lyric_font_size";
    private static final String KEY_DESK_LYRIC_Y = "desk_lyric_y_position";
    private static final String KEY_DESK_LYRIC_TIP = "desk_lyric_tip";

    private static final String KEY_SEARCH_HISTORY = "search_history";
    private static final String KEY_WEB_SEARCH_HISTORY = "web_search_history";
    private static final String KEY_SEARCH_HOTLIST = "search_hotlist";

    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_FIRST_SCAN = "first_scan";
    private static final String KEY_FILE_SCANNED_ONCE = "file_scanned_successed_once";
    private static final String KEY_SCAN_USER_GUIDE = "scan_user_guide";
    private static final String KEY_FIRST_FAV_STATUS = "first_fav_status";
    private static final String KEY_FIRST_FAV_BATCH = "first_fav_batch";
    private static final String KEY_FIRST_OFFLINE_CACHED = "first_offline_cached";
    private static final String KEY_FIRST_WIFI_ONLY = "first_wifi_only_setting";
    private static final String KEY_SONG_RECOGNITION_FIRST = "song_recognition_first_launch";
    private static final String KEY_OPTION_GUIDE_SHOWN = "player_option_guide_shown";
    private static final String KEY_GOOD_VOICE_ACTIVE = "good_voice_active";
    private static final String KEY_OFFLINE_CACHE_MIGRATED = "offline_cache_migrated";
    private static final String KEY_FAV_LIST_DELETE_CHECK = "fav_list_delete_check";
    private static final String KEY_FILE_DELETE_CHECK = "local_file_delete_check";
    /**
     * Joined with the caller's key, so each list keeps its own sort type; the key "album" is
     * stored as "local_sort_type_album".
     */
    private static final String KEY_LOCAL_SORT_PREFIX = "local_sort_type_";
    private static final String KEY_LAST_CLEAN_TIME = "recent_add_last_clean_time";
    private static final String KEY_WIDGET_4_1 = "widget_4_1_exist";
    private static final String KEY_WIDGET_4_4 = "widget_4_4_exist";
    private static final String KEY_PLUGIN_CACHES = "plugin_caches";
    private static final String KEY_TOTAL_LISTENED_NUM = "total_music_listened_num";

    private static final String KEY_HAS_NEW_VERSION = "update_has_new_version";
    private static final String KEY_NO_MORE_SHOW_UPDATE = "update_no_more_show";
    private static final String KEY_UPDATE_DOWNLOAD_URL = "update_download_url";

    private static final String KEY_OP_ACTIVITY_ACTIVE = "op_activity_active";
    private static final String KEY_OP_ACTIVITY_STATUS = "op_activity_status";
    private static final String KEY_OP_ACTIVITY_URL = "op_activity_url";

    /** Scan filter: files below this size in KB are left out. */
    private static final int DEFAULT_FILTER_SIZE = 500;
    /** Same as MainFragment.TAB_LOCALMUSIC. */
    private static final int DEFAULT_FIRST_SHOW_PAGE = 1;
    /** -1 is the automatic preset, -2 the custom one. */
    private static final int DEFAULT_EQUALIZER_LEVEL = -1;
    /**
     * Default surround level, used until setSurroundEffectLevel has stored one.
     */
    private static final int DEFAULT_SURROUND_LEVEL = 19;
    /**
     * Default surround angle, used until setSurroundEffectAngle has stored one.
     */
    private static final int DEFAULT_SURROUND_ANGLE = 135;
    private static final String DEFAULT_DESK_LYRIC_COLOR = "pink";
    /**
     * In dip, like the value setDeskLyricFontSize stores.
     */
    private static final int DEFAULT_DESK_LYRIC_FONT_SIZE = 17;

    /**
     * Used by covertArraysToString when it is given no separator.
     */
    private static final String SEPARATOR_DISPLAY = ";";

    /**
     * The one controller handed out by getPreferences, replaced only when a different application
     * context asks.
     */
    private static PreferencesController sInstance;

    /**
     * The application context where there is one, as this object is held in a static field and
     * outlives any single screen.
     */
    private final Context mContext;
    private final SharedPreferences mPreferences;

    /**
     * Reads the stored sleep time and, if the timer is armed and no countdown is running, starts
     * the minute countdown from it.
     */
    public PreferencesController(Context context) {
        // Falls back to the given context itself when it has no application context.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext()
                : context;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The default -1 marks a disarmed timer; any value above 0 is minutes.
        long armed = mPreferences.getLong(KEY_AUTO_CLOSE_TIME, -1);
        // A countdown that is running is not set back to the whole time.
        if (armed > 0 && SLEEP_TIME_LEFT == 0) {
            // Once the countdown has reached 0 while the stored time is still above 0, a new
            // controller starts it again from the stored minutes.
            SLEEP_TIME_LEFT = armed;
            // Drops any pending run first, so only one minute tick is ever queued.
            SLEEP_COUNTDOWN.removeCallbacks(SLEEP_MINUTE);
            SLEEP_COUNTDOWN.postDelayed(SLEEP_MINUTE, 60 * 1000);
        }
    }

    /** The controller of the application that context belongs to. */
    public static synchronized PreferencesController getPreferences(Context context) {
        // The same fallback as the constructor, so the context compared below is the one the
        // instance keeps.
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        // Compared by reference: any other application context gets a new controller, and later
        // callers get that one.
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new PreferencesController(appContext);
        }
        return sInstance;
    }

    public static PreferencesController getInstance() {
        // Depends on the application class providing its context before the first call.
        return getPreferences(TingApplication.getAppContext());
    }

    public void addListener(OnSharedPreferenceChangeListener listener) {
        // The listener gets the key of each value that changes; callers pair this with
        // removeListener.
        mPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void removeListener(OnSharedPreferenceChangeListener listener) {
        mPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    // ---------------------------------------------------------------- typed values

    public long getLong(String key) {
        // A missing key reads as 0; a key holding another type makes SharedPreferences throw
        // ClassCastException.
        return mPreferences.getLong(key, 0);
    }

    public void setLong(String key, long value) {
        // commit writes synchronously on the calling thread; the result it returns is not checked.
        mPreferences.edit().putLong(key, value).commit();
    }

    public int getIntValue(String key) {
        // A missing key reads as 0.
        return mPreferences.getInt(key, 0);
    }

    public void setIntValue(String key, int value) {
        mPreferences.edit().putInt(key, value).commit();
    }

    /** A missing key reads as "". */
    public String getString(String key) {
        return mPreferences.getString(key, "");
    }

    public void setString(String key, String value) {
        mPreferences.edit().putString(key, value).commit();
    }

    private boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    private void setBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).commit();
    }

    /** A list is stored as a JSON array of strings; a missing or broken value reads as empty. */
    private ArrayList<String> getStringList(String key) {
        ArrayList<String> list = new ArrayList<String>();
        // A null default tells a missing key apart from a stored value.
        String json = mPreferences.getString(key, null);
        if (json == null || json.length() == 0) {
            return list;
        }
        // A broken value leaves the list empty; an error part way keeps the items read before it.
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    private void setStringList(String key, List<String> list) {
        // A null list is stored as "[]", which reads back as an empty list; [a, b] is stored as
        // ["a","b"].
        JSONArray array = new JSONArray();
        if (list != null) {
            for (String s : list) {
                array.put(s);
            }
        }
        mPreferences.edit().putString(key, array.toString()).commit();
    }

    // ---------------------------------------------------------------- play and network

    public boolean getOnlyUseWifi() {
        // Off by default.
        return getBoolean(KEY_ONLY_USE_WIFI, false);
    }

    public void setOnlyUseWifi(boolean onlyWifi) {
        setBoolean(KEY_ONLY_USE_WIFI, onlyWifi);
    }

    /** On a mobile network with only-WiFi on: play cached songs only. */
    public boolean getOnlyPlayCache() {
        return getBoolean(KEY_ONLY_PLAY_CACHE, false);
    }

    public void setOnlyPlayCache(boolean onlyCache) {
        setBoolean(KEY_ONLY_PLAY_CACHE, onlyCache);
    }

    /** Index into the audio quality strategy titles: 0 auto, 1 low, 2 high. */
    public int getAudioQualityStrategy() {
        // 0, automatic, until a strategy is stored.
        return mPreferences.getInt(KEY_AUDIO_QUALITY_STRATEGY, 0);
    }

    public void setAudioQualityStrategy(int strategy) {
        mPreferences.edit().putInt(KEY_AUDIO_QUALITY_STRATEGY, strategy).commit();
    }

    /** Sleep timer in minutes; -1 (or any value not above 0) means off. */
    public long getAutoClosetime() {
        // -1 until the timer has been armed once.
        return mPreferences.getLong(KEY_AUTO_CLOSE_TIME, -1);
    }

    /**
     * Arms (minutes above 0) or disarms the sleep timer. An armed time is also kept as the last
     * used one, which the setting screen offers when the timer is turned on again.
     */
    public void setAutoClosetime(long minutes) {
        // One editor for both keys, so they are committed together and listeners read them
        // consistently.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(KEY_AUTO_CLOSE_TIME, minutes);
        if (minutes > 0) {
            // Disarming leaves the last sleep time as it was.
            editor.putLong(KEY_LAST_SLEEP_TIME, minutes);
        }
        editor.commit();
        // A disarmed timer sets the count to 0, never to a negative value.
        SLEEP_TIME_LEFT = minutes > 0 ? minutes : 0;
        // Counted from now, as the play service sets its alarm when the time is stored.
        SLEEP_COUNTDOWN.removeCallbacks(SLEEP_MINUTE);
        // Disarming only clears the pending tick, which stops the countdown.
        if (minutes > 0) {
            SLEEP_COUNTDOWN.postDelayed(SLEEP_MINUTE, 60 * 1000);
        }
    }

    public long getLastSleepTime() {
        // 0 until the timer has been armed once.
        return mPreferences.getLong(KEY_LAST_SLEEP_TIME, 0);
    }

    public boolean getShakeMusicStatus() {
        return getBoolean(KEY_SHAKE_MUSIC, false);
    }

    public void setShakeMusicStatus(boolean enable) {
        setBoolean(KEY_SHAKE_MUSIC, enable);
    }

    public boolean getLockScreenStatus() {
        // Off by default.
        return getBoolean(KEY_LOCK_SCREEN, false);
    }

    public void setLockScreenStatus(boolean enable) {
        setBoolean(KEY_LOCK_SCREEN, enable);
    }

    /** Whether the headset buttons control the player. */
    public boolean hasOpenHeadSet() {
        // On by default.
        return getBoolean(KEY_OPEN_HEADSET, true);
    }

    public void setOpenHeadset(boolean open) {
        setBoolean(KEY_OPEN_HEADSET, open);
    }

    /** Whether the headset prompt has been shown already. */
    public boolean hasPromptHeadset() {
        // false until setPromptHeadset(true) has been called.
        return getBoolean(KEY_PROMPT_HEADSET, false);
    }

    public void setPromptHeadset(boolean prompted) {
        setBoolean(KEY_PROMPT_HEADSET, prompted);
    }

    public boolean isRecentListCacheEnable() {
        // Off by default, and no setter for this key is offered here.
        return getBoolean(KEY_RECENT_LIST_CACHE, false);
    }

    public void setTotalMusicListenedNum(long num) {
        // Stored under its own key; no getter for it is offered here.
        mPreferences.edit().putLong(KEY_TOTAL_LISTENED_NUM, num).commit();
    }

    /** Monthly mobile traffic limit in MB. */
    public long getTraficRemind() {
        // 0 until a limit is stored.
        return mPreferences.getLong(KEY_TRAFFIC_REMIND, 0);
    }

    public void setTraficRemind(long limitMB) {
        mPreferences.edit().putLong(KEY_TRAFFIC_REMIND, limitMB).commit();
    }

    public boolean getTraficRemindCkeck() {
        // Off by default, whatever limit is stored.
        return getBoolean(KEY_TRAFFIC_REMIND_CHECK, false);
    }

    public void setTraficRemindCkeck(boolean check) {
        setBoolean(KEY_TRAFFIC_REMIND_CHECK, check);
    }

    /** Whether the mobile data notice is shown at start. */
    public void setNeedFlowTip(boolean need) {
        setBoolean(KEY_NEED_FLOW_TIP, need);
    }

    public boolean isPushEnable() {
        // On by default.
        return getBoolean(KEY_PUSH_ENABLE, true);
    }

    public void setPushEnable(boolean enable) {
        setBoolean(KEY_PUSH_ENABLE, enable);
    }

    public String getPushUserid() {
        // "" until a push user id has been stored under its key.
        return mPreferences.getString(KEY_PUSH_USER_ID, "");
    }

    // ---------------------------------------------------------------- lyrics and images

    /** The combined switch; the screen copies it to the lyric and image flags. */
    public boolean getSyncLyrAndIma() {
        // On by default, like the lyric and image flags it is copied to.
        return getBoolean(KEY_SYNC_LYRIC_IMAGE, true);
    }

    public void setSyncLyrAndIma(boolean sync) {
        setBoolean(KEY_SYNC_LYRIC_IMAGE, sync);
    }

    public boolean getDownLoadLyric() {
        // On by default.
        return getBoolean(KEY_DOWNLOAD_LYRIC, true);
    }

    public void setDownLoadLyric(boolean download) {
        setBoolean(KEY_DOWNLOAD_LYRIC, download);
    }

    public boolean getDownLoadImage() {
        // On by default.
        return getBoolean(KEY_DOWNLOAD_IMAGE, true);
    }

    public void setDownLoadImage(boolean download) {
        setBoolean(KEY_DOWNLOAD_IMAGE, download);
    }

    public boolean isOpenDeskLyric() {
        // Off by default.
        return getBoolean(KEY_DESK_LYRIC_OPEN, false);
    }

    public void setOpenDeskLyric(boolean open) {
        setBoolean(KEY_DESK_LYRIC_OPEN, open);
    }

    public boolean isLockDeskLyric() {
        // Off by default.
        return getBoolean(KEY_DESK_LYRIC_LOCK, false);
    }

    public void setLockDeskLyric(boolean lock) {
        setBoolean(KEY_DESK_LYRIC_LOCK, lock);
    }

    /** One of "pink", "orange", "green", "blue", "pruple". */
    public String getDeskLyricColor() {
        // "pink" until a color is stored.
        return mPreferences.getString(KEY_DESK_LYRIC_COLOR, DEFAULT_DESK_LYRIC_COLOR);
    }

    public void setDeskLyricColor(String color) {
        mPreferences.edit().putString(KEY_DESK_LYRIC_COLOR, color).commit();
    }

    /** In dip. */
    public int getDeskLyricFontSize() {
        // 17 until a size is stored.
        return mPreferences.getInt(KEY_DESK_LYRIC_FONT_SIZE, DEFAULT_DESK_LYRIC_FONT_SIZE);
    }

    public void setDeskLyricFontSize(int size) {
        mPreferences.edit().putInt(KEY_DESK_LYRIC_FONT_SIZE, size).commit();
    }

    public int getDeskLyricYPosition() {
        // 0 until a position has been saved.
        return mPreferences.getInt(KEY_DESK_LYRIC_Y, 0);
    }

    public void saveDeskLyricYPosition(int y) {
        mPreferences.edit().putInt(KEY_DESK_LYRIC_Y, y).commit();
    }

    /** 0 until the desk lyric hint has been shown. */
    public int getDeskLyricTip() {
        return mPreferences.getInt(KEY_DESK_LYRIC_TIP, 0);
    }

    public void setDeskLyricTip() {
        // Always writes 1; there is no call here that sets it back to 0.
        mPreferences.edit().putInt(KEY_DESK_LYRIC_TIP, 1).commit();
    }

    // ---------------------------------------------------------------- sound effects

    public boolean isEqualizerEnabled() {
        // Off by default.
        return getBoolean(KEY_EQUALIZER_ENABLE, false);
    }

    public void enaleEqualizer(boolean enable) {
        setBoolean(KEY_EQUALIZER_ENABLE, enable);
    }

    public boolean isEqualizerAutoSet() {
        // On by default.
        return getBoolean(KEY_EQUALIZER_AUTO_SET, true);
    }

    public void enaleEqualizerAutoSet(boolean autoSet) {
        setBoolean(KEY_EQUALIZER_AUTO_SET, autoSet);
    }

    public int getEqulaizerLevel() {
        // -1, the automatic preset, until a level is stored.
        return mPreferences.getInt(KEY_EQUALIZER_LEVEL, DEFAULT_EQUALIZER_LEVEL);
    }

    public void setEqulaizerLevel(int level) {
        mPreferences.edit().putInt(KEY_EQUALIZER_LEVEL, level).commit();
    }

    /** The custom preset: one level per band, as text. */
    public ArrayList<String> getCustomEQList() {
        // Empty until a custom preset has been saved.
        return getStringList(KEY_CUSTOM_EQ_LIST);
    }

    public void setCustomEQList(List<String> levels) {
        setStringList(KEY_CUSTOM_EQ_LIST, levels);
    }

    public boolean isReplayGainEnabled() {
        // On by default.
        return getBoolean(KEY_REPLAY_GAIN_ENABLE, true);
    }

    public void enaleReplayGainEffect(boolean enable) {
        setBoolean(KEY_REPLAY_GAIN_ENABLE, enable);
    }

    public int getSurroundEffectLevel() {
        return mPreferences.getInt(KEY_SURROUND_LEVEL, DEFAULT_SURROUND_LEVEL);
    }

    public void setSurroundEffectLevel(int level) {
        mPreferences.edit().putInt(KEY_SURROUND_LEVEL, level).commit();
    }

    public int getSurroundEffectAngle() {
        return mPreferences.getInt(KEY_SURROUND_ANGLE, DEFAULT_SURROUND_ANGLE);
    }

    public void setSurroundEffectAngle(int angle) {
        mPreferences.edit().putInt(KEY_SURROUND_ANGLE, angle).commit();
    }

    public boolean isEQSettingTipsShow() {
        // Each tip flag reads true until its setter marks it shown by storing false; nothing here
        // sets it back.
        return getBoolean(KEY_EQ_SETTING_TIPS, true);
    }

    /** Marks the equalizer setting tip as shown. */
    public void setEQSettingTips() {
        setBoolean(KEY_EQ_SETTING_TIPS, false);
    }

    public boolean isFlingTipsShow() {
        return getBoolean(KEY_FLING_TIPS, true);
    }

    /** Marks the fling tip as shown. */
    public void setShowFlingTips() {
        setBoolean(KEY_FLING_TIPS, false);
    }

    public boolean isFirstSlideTipsShow() {
        return getBoolean(KEY_SLIDE_EQ_TIPS, true);
    }

    /** Marks the slide guide as shown. */
    public void setSlideEQTips() {
        setBoolean(KEY_SLIDE_EQ_TIPS, false);
    }

    // ---------------------------------------------------------------- download and storage

    public String getDownloadPath() {
        // While no path is stored the default is asked of EnvironmentUtilities on every read, so
        // it follows that helper until a path is saved.
        return mPreferences.getString(KEY_DOWNLOAD_PATH, EnvironmentUtilities.getTingDownloadPath());
    }

    public void setDownloadPath(String path) {
        mPreferences.edit().putString(KEY_DOWNLOAD_PATH, path).commit();
    }

    public String getCachePath() {
        // Same fallback as the download path, with the cache path helper.
        return mPreferences.getString(KEY_CACHE_PATH, EnvironmentUtilities.getTingMusicCachePath());
    }

    public void setCachePath(String path) {
        mPreferences.edit().putString(KEY_CACHE_PATH, path).commit();
    }

    public boolean getHighQualityStrategy() {
        // Off by default.
        return getBoolean(KEY_HIGH_QUALITY_STRATEGY, false);
    }

    public void setHighQualityStrategy(boolean enable) {
        setBoolean(KEY_HIGH_QUALITY_STRATEGY, enable);
    }

    public boolean getBatchDownlaodHighQuality() {
        // Off by default.
        return getBoolean(KEY_BATCH_DOWNLOAD_HIGH_QUALITY, false);
    }

    public void setBatchDownlaodHighQuality(boolean high) {
        setBoolean(KEY_BATCH_DOWNLOAD_HIGH_QUALITY, high);
    }

    /** The quality last chosen for a download: 0 normal, 1 high, 2 super high. */
    public int getChooseBitRate() {
        // 0, normal quality, until a choice is stored.
        return mPreferences.getInt(KEY_CHOOSE_BITRATE, 0);
    }

    public void setChooseBitRate(int quality) {
        mPreferences.edit().putInt(KEY_CHOOSE_BITRATE, quality).commit();
    }

    public boolean getFileDeleteCheck() {
        // false until set.
        return getBoolean(KEY_FILE_DELETE_CHECK, false);
    }

    public void setFileDeleteCheck(boolean check) {
        setBoolean(KEY_FILE_DELETE_CHECK, check);
    }

    public boolean getFavListDeleteCheck() {
        return getBoolean(KEY_FAV_LIST_DELETE_CHECK, false);
    }

    public void setFavListDeleteCheck(boolean check) {
        setBoolean(KEY_FAV_LIST_DELETE_CHECK, check);
    }

    // ---------------------------------------------------------------- local library

    /** Scan filter size in KB. */
    public int getFilterSize() {
        // 500 KB until a size is stored.
        return mPreferences.getInt(KEY_FILTER_SIZE, DEFAULT_FILTER_SIZE);
    }

    public void setFilterSize(int sizeKB) {
        mPreferences.edit().putInt(KEY_FILTER_SIZE, sizeKB).commit();
    }

    /** Folders left out of the scan and the local lists. */
    public ArrayList<String> getFilterPaths() {
        // Empty until a folder has been filtered.
        return getStringList(KEY_FILTER_PATHS);
    }

    public void setFilterPaths(List<String> paths) {
        setStringList(KEY_FILTER_PATHS, paths);
    }

    /** Adds one folder to the filtered ones; a folder already there is not added twice. */
    public void addFilterPaths(String path) {
        // Reads the whole list, appends and writes it all back; contains compares with equals, so
        // "/a" and "/a/" count as different folders.
        ArrayList<String> paths = getFilterPaths();
        if (!paths.contains(path)) {
            paths.add(path);
            setFilterPaths(paths);
        }
    }

    /**
     * One flag per path of paths, true where the path is among filterPaths. For example
     * [a, b, c] with [c] gives [false, false, true].
     */
    public static boolean[] getCheckItems(List<String> paths, List<String> filterPaths) {
        // Null paths give an empty array.
        if (paths == null) {
            return new boolean[0];
        }
        boolean[] items = new boolean[paths.size()];
        for (int i = 0; i < items.length; i++) {
            // A null filterPaths leaves every flag false.
            items[i] = filterPaths != null && filterPaths.contains(paths.get(i));
        }
        return items;
    }

    /** The paths whose flag is set, in order; the opposite of getCheckItems. */
    public ArrayList<String> getCheckPathByCheckItem(String[] paths, boolean[] checkItems) {
        // A null argument gives an empty list.
        ArrayList<String> checked = new ArrayList<String>();
        if (paths == null || checkItems == null) {
            return checked;
        }
        // The shorter array bounds the loop; paths [a, b, c] with flags [true, false] give [a].
        for (int i = 0; i < paths.length && i < checkItems.length; i++) {
            if (checkItems[i]) {
                checked.add(paths[i]);
            }
        }
        return checked;
    }

    /** Joins the items with the separator, e.g. [a, b] and ";" give "a;b". */
    public static String covertArraysToString(List<String> list, String separator) {
        // A null list gives "", and so does an empty one; [a] gives "a".
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    // The separator goes only between items, never before the first or after the
                    // last.
                    sb.append(separator == null ? SEPARATOR_DISPLAY : separator);
                }
                sb.append(list.get(i));
            }
        }
        return sb.toString();
    }

    public int getLocalSortType(String key) {
        // Type 0 when nothing is stored for the key.
        return getLocalSortType(key, 0);
    }

    public int getLocalSortType(String key, int defValue) {
        // Reads the key built from the prefix and the caller's key.
        return mPreferences.getInt(KEY_LOCAL_SORT_PREFIX + key, defValue);
    }

    public void setLocalSortType(String key, int type) {
        mPreferences.edit().putInt(KEY_LOCAL_SORT_PREFIX + key, type).commit();
    }

    /** Songs added after this time count as recently added. */
    public long getLastCleanTime() {
        // 0 until a clean time is stored, so at first every song counts as recently added.
        return mPreferences.getLong(KEY_LAST_CLEAN_TIME, 0);
    }

    public boolean getFirstScan() {
        // true until setFirstScan(false) is called.
        return getBoolean(KEY_FIRST_SCAN, true);
    }

    public void setFirstScan(boolean first) {
        setBoolean(KEY_FIRST_SCAN, first);
    }

    public boolean hasFileScannedSuccessedOnce() {
        // false until the first scan has been recorded.
        return getBoolean(KEY_FILE_SCANNED_ONCE, false);
    }

    public void setFileScannedSuccessedOnce(boolean scanned) {
        setBoolean(KEY_FILE_SCANNED_ONCE, scanned);
    }

    public void setScanUserGuide(boolean show) {
        setBoolean(KEY_SCAN_USER_GUIDE, show);
    }

    public boolean isOfflineCacheMigrated() {
        // false until the migration has been recorded.
        return getBoolean(KEY_OFFLINE_CACHE_MIGRATED, false);
    }

    public void setOfflineCacheMigrated(boolean migrated) {
        setBoolean(KEY_OFFLINE_CACHE_MIGRATED, migrated);
    }

    // ---------------------------------------------------------------- search

    /** Most recent first. */
    public ArrayList<String> getSearchHistory() {
        // Empty until a history has been saved; the list is stored in the order given to
        // setSearchHistory.
        return getStringList(KEY_SEARCH_HISTORY);
    }

    public void setSearchHistory(List<String> history) {
        setStringList(KEY_SEARCH_HISTORY, history);
    }

    public ArrayList<String> getWebSearchHistory() {
        // Empty until a history has been saved.
        return getStringList(KEY_WEB_SEARCH_HISTORY);
    }

    public void setWebSearchHistory(List<String> history) {
        setStringList(KEY_WEB_SEARCH_HISTORY, history);
    }

    public void setSearchHotlist(List<String> hotlist) {
        setStringList(KEY_SEARCH_HOTLIST, hotlist);
    }

    // ---------------------------------------------------------------- account

    public String getUserBduss() {
        // "" when no one is logged in or nothing has been stored.
        return mPreferences.getString(KEY_USER_BDUSS, "");
    }

    public void setUserBduss(String bduss) {
        mPreferences.edit().putString(KEY_USER_BDUSS, bduss).commit();
    }

    /** Stores the three login tokens together; empty strings log out. */
    public void setUserBduss(String bduss, String ptoken, String stoken) {
        // One commit for all three keys, so a listener on KEY_USER_BDUSS already finds the new
        // ptoken and stoken in place.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(KEY_USER_PTOKEN, ptoken);
        editor.putString(KEY_USER_STOKEN, stoken);
        editor.putString(KEY_USER_BDUSS, bduss);
        editor.commit();
    }

    public String getUserPtoken() {
        // "" until a login has stored one.
        return mPreferences.getString(KEY_USER_PTOKEN, "");
    }

    /** A token held until the user info that belongs to it has arrived. */
    public String getTempUserBduss() {
        // "" when no token is being held.
        return mPreferences.getString(KEY_TEMP_USER_BDUSS, "");
    }

    public void setTempUserBduss(String bduss) {
        mPreferences.edit().putString(KEY_TEMP_USER_BDUSS, bduss).commit();
    }

    public String getUserName() {
        return mPreferences.getString(KEY_USER_NAME, "");
    }

    public void setUserName(String name) {
        mPreferences.edit().putString(KEY_USER_NAME, name).commit();
    }

    public String getUserId() {
        return mPreferences.getString(KEY_USER_ID, "");
    }

    public void setUserId(String id) {
        mPreferences.edit().putString(KEY_USER_ID, id).commit();
    }

    /** The VIP level, User.LEVEL_NORMAL when unknown. */
    public Integer getUserVip() {
        // 0 when no level has been stored.
        return Integer.valueOf(mPreferences.getInt(KEY_USER_VIP, 0));
    }

    public void setUserVip(int level) {
        mPreferences.edit().putInt(KEY_USER_VIP, level).commit();
    }

    // ---------------------------------------------------------------- first-run flags and guides

    /** True until setFirstLaunch has been called once. */
    public boolean isFirstLaunch() {
        // Reads true until setFirstLaunch stores false.
        return getBoolean(KEY_FIRST_LAUNCH, true);
    }

    public void setFirstLaunch() {
        setBoolean(KEY_FIRST_LAUNCH, false);
    }

    /** The page shown first at start, stored under the caller's key. */
    public int getFirstShowPage(String key) {
        // The caller supplies the whole key; 1, the local music tab, until a page is stored under
        // it.
        return mPreferences.getInt(key, DEFAULT_FIRST_SHOW_PAGE);
    }

    public void setFirstShowPage(String key, int page) {
        mPreferences.edit().putInt(key, page).commit();
    }

    public boolean getFirstFavStatus() {
        // Each of these first-run flags reads true until its setter stores false.
        return getBoolean(KEY_FIRST_FAV_STATUS, true);
    }

    public void setFirstFavStatus(boolean first) {
        setBoolean(KEY_FIRST_FAV_STATUS, first);
    }

    public boolean getFirstFavBatch() {
        return getBoolean(KEY_FIRST_FAV_BATCH, true);
    }

    public void setFirstFavBatch(boolean first) {
        setBoolean(KEY_FIRST_FAV_BATCH, first);
    }

    public boolean getFirstOfflineCached() {
        return getBoolean(KEY_FIRST_OFFLINE_CACHED, true);
    }

    public void setFirstOfflineCached(boolean first) {
        setBoolean(KEY_FIRST_OFFLINE_CACHED, first);
    }

    public boolean getFirstWifiOnlySetting() {
        return getBoolean(KEY_FIRST_WIFI_ONLY, true);
    }

    public void setFirstWifiOnly(boolean first) {
        setBoolean(KEY_FIRST_WIFI_ONLY, first);
    }

    public boolean getFlagSongRecognitionFirstLaunch() {
        return getBoolean(KEY_SONG_RECOGNITION_FIRST, true);
    }

    public void setFlagSongRecognitionFirstLaunch(boolean first) {
        setBoolean(KEY_SONG_RECOGNITION_FIRST, first);
    }

    public boolean isHaveShowOptionGuide() {
        // false until setHaveShowOptionGuide stores true; nothing here clears it.
        return getBoolean(KEY_OPTION_GUIDE_SHOWN, false);
    }

    public void setHaveShowOptionGuide() {
        setBoolean(KEY_OPTION_GUIDE_SHOWN, true);
    }

    public boolean isGoodVoiceActive() {
        // Off by default.
        return getBoolean(KEY_GOOD_VOICE_ACTIVE, false);
    }

    public void setGoodVoiceActive(boolean active) {
        setBoolean(KEY_GOOD_VOICE_ACTIVE, active);
    }

    // ---------------------------------------------------------------- widgets and plugins

    public boolean getWighet_4_1_exist() {
        // false until the widget's presence is recorded.
        return getBoolean(KEY_WIDGET_4_1, false);
    }

    public void setWighet_4_1_exist(boolean exist) {
        setBoolean(KEY_WIDGET_4_1, exist);
    }

    public boolean getWighet_4_4_exist() {
        return getBoolean(KEY_WIDGET_4_4, false);
    }

    public void setWighet_4_4_exist(boolean exist) {
        setBoolean(KEY_WIDGET_4_4, exist);
    }

    /** The plugin list as JSON, written by the plugin settings and read by the plugin loader. */
    public void savePluginCaches(String json) {
        mPreferences.edit().putString(KEY_PLUGIN_CACHES, json).commit();
    }

    public String getPluginsCaches() {
        // "" when no plugin list has been saved.
        return mPreferences.getString(KEY_PLUGIN_CACHES, "");
    }

    // ---------------------------------------------------------------- version and update

    /** The version name of the installed program, "" when it cannot be read. */
    public String getAppVersion() {
        try {
            // Flags 0 asks for the basic package info only.
            PackageInfo info = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0);
            // A package without a version name also gives "".
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public boolean hasNewVersion() {
        // false until an update check stores true.
        return getBoolean(KEY_HAS_NEW_VERSION, false);
    }

    public void setHasNewVersion(boolean hasNew) {
        setBoolean(KEY_HAS_NEW_VERSION, hasNew);
    }

    public void setNoMoreShowUpdate(boolean noMore) {
        setBoolean(KEY_NO_MORE_SHOW_UPDATE, noMore);
    }

    public void setUpdateDownloadUrl(String url) {
        mPreferences.edit().putString(KEY_UPDATE_DOWNLOAD_URL, url).commit();
    }

    /** Forgets what the last update check stored, once the new version is being downloaded. */
    public void resetUpdateConfig() {
        SharedPreferences.Editor editor = mPreferences.edit();
        // Removing the keys returns their getters to the defaults, so hasNewVersion reads false
        // again.
        editor.remove(KEY_HAS_NEW_VERSION);
        editor.remove(KEY_NO_MORE_SHOW_UPDATE);
        editor.remove(KEY_UPDATE_DOWNLOAD_URL);
        editor.commit();
    }

    // ---------------------------------------------------------------- operation activity

    public void saveOPActivity(OPActivity activity) {
        // A null activity is ignored and the stored values stay as they were.
        if (activity == null) {
            return;
        }
        // All three values are committed together, so the flag, status and link always come from
        // the same activity.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(KEY_OP_ACTIVITY_ACTIVE, activity.mActive);
        editor.putInt(KEY_OP_ACTIVITY_STATUS, activity.mStatus);
        editor.putString(KEY_OP_ACTIVITY_URL, activity.mUrl);
        editor.commit();
    }

    /**
     * Whether the stored activity is active. Before any activity has been saved this is true, so
     * that the setting screen asks the server.
     */
    public boolean checkOPActivityActive() {
        return getBoolean(KEY_OP_ACTIVITY_ACTIVE, true);
    }

    /** A status above 0 counts as started. */
    public boolean checkOPActivityStarted() {
        // Any status above 0 counts as started; before anything is saved the status is
        // STATUS_UNSTARTED.
        return mPreferences.getInt(KEY_OP_ACTIVITY_STATUS, OPActivity.STATUS_UNSTARTED) > 0;
    }

    /** Only status 1 counts as open. */
    public boolean checkOPActivityOpen() {
        // Compared for equality with STATUS_OK only.
        return mPreferences.getInt(KEY_OP_ACTIVITY_STATUS, OPActivity.STATUS_UNSTARTED)
                == OPActivity.STATUS_OK;
    }

    public String getOPActivityURL() {
        // null before any activity has been saved, where most string getters here give "".
        return mPreferences.getString(KEY_OP_ACTIVITY_URL, null);
    }
}
