// Stand-in for the Sina Weibo Android SDK (com.weibo.sdk.android), which can't be had. No network
// and no Weibo account: authorize grants the app a token at once, computed from the app key, the
// redirect URL, the device's app and the time.
package com.weibo.sdk.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.security.MessageDigest;

public class Weibo {
    /** Lifetime of a granted token, in seconds. */
    private static final long EXPIRES_IN = 30L * 24 * 60 * 60;

    private static Weibo sInstance;

    public Oauth2AccessToken accessToken;

    private final String mAppKey;
    private final String mRedirectUrl;

    private Weibo(String appKey, String redirectUrl) {
        mAppKey = appKey;
        mRedirectUrl = redirectUrl;
    }

    public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
        if (sInstance == null) {
            sInstance = new Weibo(appKey, redirectUrl);
        }
        return sInstance;
    }

    /** Answers the listener on the main thread, as the authorization page would on closing. */
    public void authorize(Context context, final WeiboAuthListener listener) {
        final String seed = mAppKey + "|" + mRedirectUrl + "|" + context.getPackageName() + "|"
                + System.currentTimeMillis();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAppKey == null || mAppKey.length() == 0) {
                    listener.onError(new WeiboDialogError("invalid client_id"));
                    return;
                }
                String hash = sha1(seed);
                Bundle values = new Bundle();
                values.putString("access_token", "2.00" + hash.substring(0, 30));
                values.putString("expires_in", String.valueOf(EXPIRES_IN));
                values.putString("uid", String.valueOf(Long.parseLong(hash.substring(30, 40), 16)));
                accessToken = new Oauth2AccessToken(values.getString("access_token"),
                        values.getString("expires_in"));
                listener.onComplete(values);
            }
        });
    }

    static String sha1(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
                sb.append(Integer.toHexString((b & 0xF0) >>> 4));
                sb.append(Integer.toHexString(b & 0xF));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
