/*
 * Stores one boolean flag per list id in a private shared-preferences file, using a key made of a
 * fixed prefix plus the id. The constructor opens the file, and the other methods use it:
 * setConfig writes a flag, getConfig reads it back and defaults to false, and clearConfig erases
 * every stored flag at once.
 */
package com.baidu.music.ui.cloud.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.music.common.utils.LogUtil;

public final class CloudPreferenceController {
    private static final String TAG = CloudPreferenceController.class.getSimpleName();

    private static final boolean DEBUG = true;

    public static final int LIST_ID_INVALID = 0;

    private static final String CLOUD_CACHE_SETTTING = "cloud_cache";

    public static final String WIFI_CACHE_CLOUD_KEY = "wifi_cache_cloud_key_";

    private SharedPreferences mPreference;

    private Context mAppContext;

    public CloudPreferenceController(final Context context) {
        // The application context is kept instead of the one passed in, so this controller does
        // not hold on to an activity.
        mAppContext = context.getApplicationContext();
        mPreference = mAppContext
                .getSharedPreferences(CLOUD_CACHE_SETTTING,
                        Context.MODE_PRIVATE);
    }

    public void clearConfig() {
        mPreference.edit().clear().commit();
    }

    public void setConfig(Context context, final int listId, final boolean valid) {
        final String key = buildPreferenceKey(listId);
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putBoolean(key, valid);
        // commit() writes synchronously before it returns, so a getConfig call straight after sees
        // the new value.
        editor.commit();
        if (DEBUG)
            LogUtil.d(TAG,
                    "setConfig() key=" + key + " value=" + valid);
    }

    public boolean getConfig(final int listId) {
        final String key = buildPreferenceKey(listId);
        // An id that was never written, or was removed by clearConfig, reads as false.
        final boolean value = mPreference.getBoolean(key, false);
        if (DEBUG)
            LogUtil.d(TAG, "getConfig() key="
                    + key + " value=" + value);
        return value;
    }

    /**
     * The key is the prefix followed by the decimal id, so id 12 gives wifi_cache_cloud_key_12.
     */
    private String buildPreferenceKey(final int listId) {
        final StringBuilder sb = new StringBuilder();
        sb.append(WIFI_CACHE_CLOUD_KEY).append(listId);
        return sb.toString();
    }
}
