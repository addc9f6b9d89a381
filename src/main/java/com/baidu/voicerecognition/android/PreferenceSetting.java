/*
 * Stores and reads string values in one private shared-preferences file of the library; each call
 * looks the file up by name through the given context, so any context of the application reaches
 * the same values.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The recognition library's own preferences file.
 */
final class PreferenceSetting {

    private static final String PREFERENCE_NAME = "bdvr_preferences";

    private PreferenceSetting() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    static void setString(Context context, String key, String value) {
        // commit writes the value synchronously and returns only afterwards.
        getPreferences(context).edit().putString(key, value).commit();
    }

    static String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }
}
