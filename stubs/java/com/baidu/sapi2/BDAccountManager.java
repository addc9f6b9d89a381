// Stand-in for the sign-in SDK (com.baidu.sapi2), which can't be had: the signed-in account as
// SapiHelper left it in the stand-in's store (SapiStore).
package com.baidu.sapi2;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BDAccountManager {
    private static BDAccountManager sInstance;

    /** Callbacks waiting for a login started by getAuthTokenAsync. */
    private final List<ITokenCallback> mPending = new ArrayList<ITokenCallback>();

    private BDAccountManager() {
    }

    public static synchronized BDAccountManager getInstance() {
        if (sInstance == null) {
            sInstance = new BDAccountManager();
        }
        return sInstance;
    }

    public boolean isLogin() {
        String bduss = SapiStore.getSession("bduss");
        return bduss != null && bduss.length() > 0;
    }

    /**
     * Reads one field of the signed-in account: "username", "displayname", "uid", "ptoken",
     * "stoken", "bduss", "email" or "phone". Null when no account is signed in.
     */
    public String getUserData(String key) {
        return SapiStore.getSession(key);
    }

    /** Answers at once with the bduss of the signed-in account, or null. */
    public void getAuthTokenAsync(ITokenCallback callback, Activity activity) {
        SapiStore.setContext(activity);
        callback.onResult(SapiStore.getSession("bduss"));
    }

    /**
     * Answers at once when an account is signed in; otherwise opens the given login screen and
     * answers once a login through SapiHelper succeeds.
     */
    public void getAuthTokenAsync(ITokenCallback callback, Activity activity, Class<?> loginActivity) {
        SapiStore.setContext(activity);
        if (isLogin()) {
            callback.onResult(SapiStore.getSession("bduss"));
            return;
        }
        synchronized (mPending) {
            mPending.add(callback);
        }
        activity.startActivity(new Intent(activity, loginActivity));
    }

    public void logout() {
        SapiStore.endSession();
    }

    /** Called by SapiHelper after a login: hands the new bduss to the waiting callbacks. */
    void onLogin() {
        final List<ITokenCallback> callbacks;
        synchronized (mPending) {
            callbacks = new ArrayList<ITokenCallback>(mPending);
            mPending.clear();
        }
        if (callbacks.isEmpty()) {
            return;
        }
        final String bduss = SapiStore.getSession("bduss");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ITokenCallback callback : callbacks) {
                    callback.onResult(bduss);
                }
            }
        });
    }
}
