/*
 * Decides whether the update server may be asked. The connectivity check comes first for every
 * moment, and only the "atStart" moment is also limited by a timestamp kept in private
 * SharedPreferences. When a start check is granted, its time is recorded, so the next start check
 * waits out KirinConfig.DEFAULT_UPDATE_INTERVAL. One instance, holding the application context,
 * serves the whole process.
 */
package com.baidu.kirin.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.kirin.KirinConfig;

/**
 * Decides when the update server may be asked: never without a network; from the settings at
 * any time; at start only once KirinConfig.DEFAULT_UPDATE_INTERVAL has passed since the last
 * query at start.
 */
public class StrategyController {
    private static final String PREFS = "kirin_strategy";
    private static final String KEY_LAST_START_QUERY = "last_start_query";
    private static final String MOMENT_AT_START = "atStart";

    private static StrategyController sInstance;

    private final Context mContext;

    private StrategyController(Context context) {
        mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    public static synchronized StrategyController instance(Context context) {
        if (sInstance == null) {
            sInstance = new StrategyController(context);
        }
        return sInstance;
    }

    public boolean isCanMutualWithServer() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isCanUpdateQuery(String moment) {
        if (!isCanMutualWithServer()) {
            return false;
        }
        if (!MOMENT_AT_START.equals(moment)) {
            return true;
        }
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long last = prefs.getLong(KEY_LAST_START_QUERY, 0);
        // With the 24 h default, a last start query at 08:00 blocks starts until 08:00 the next
        // day. last == 0 (never asked) passes. now < last (clock set back) also passes rather than
        // blocking forever.
        if (last != 0 && now - last < KirinConfig.DEFAULT_UPDATE_INTERVAL && now >= last) {
            return false;
        }
        // The time is stored when permission is granted, with a synchronous commit, so a second
        // call at start right after this one returns false.
        prefs.edit().putLong(KEY_LAST_START_QUERY, now).commit();
        return true;
    }
}
