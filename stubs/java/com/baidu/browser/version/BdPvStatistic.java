/*
 * Stand-in for the embedded browser SDK's page-view statistics (com.baidu.browser.version), which
 * cannot be had. Launch time and count are kept in preferences; there is no statistics server to
 * submit page views to, so submitPv only logs.
 */
package com.baidu.browser.version;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class BdPvStatistic {

    private static final String TAG = "BdPvStatistic";
    private static final String PREFS = "bd_browser_pv";
    private static final String KEY_LAUNCH_TIME = "launch_time";
    private static final String KEY_LAUNCH_COUNT = "launch_count";

    private static BdPvStatistic sInstance;

    private final SharedPreferences mPrefs;

    private BdPvStatistic(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized BdPvStatistic getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BdPvStatistic(context);
        }
        return sInstance;
    }

    /**
     * isNewDay marks a submission caused by the date changing.
     */
    public void submitPv(boolean isNewDay) {
        Log.i(TAG, "page view, launches=" + mPrefs.getInt(KEY_LAUNCH_COUNT, 0) + ", newDay=" + isNewDay);
    }

    public void saveLauchTime() {
        mPrefs.edit().putLong(KEY_LAUNCH_TIME, System.currentTimeMillis()).commit();
    }

    public void saveLauchCount() {
        mPrefs.edit().putInt(KEY_LAUNCH_COUNT, mPrefs.getInt(KEY_LAUNCH_COUNT, 0) + 1).commit();
    }
}
