package com.baidu.music.common.push;

import android.content.Context;

import com.baidu.music.logic.preference.PreferencesController;

/**
 * The client's side of push messages: what it knows of its push registration.
 */
public class ClientPushManager {

    private static ClientPushManager sInstance;

    private final Context mContext;

    /**
     * Keeps the application context of the first caller.
     */
    public static synchronized ClientPushManager getInstance(Context context) {
        if (sInstance == null) {
            Context appContext = context.getApplicationContext();
            sInstance = new ClientPushManager(appContext != null ? appContext : context);
        }
        return sInstance;
    }

    private ClientPushManager(Context context) {
        mContext = context;
    }

    /**
     * The user id the push service gave at the last registration, "" before any.
     */
    public String getLastPushRegisteredUserId() {
        return PreferencesController.getPreferences(mContext).getPushUserid();
    }
}
