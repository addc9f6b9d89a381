package com.baidu.music.common.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

/**
 * Link handling shared by the in-app web pages.
 */
public class WebViewUtil {

    private static final String TAG = "WebViewUtil";

    /**
     * Hands links that a web page cannot show (tel:, mailto:, sms:, market: and other schemes of
     * other apps) to the system and returns true; returns false for pages the
     * WebView loads itself (http, https, file, about, javascript, data). A foreign link is
     * reported as handled even when no app takes it or the activity is gone, since the WebView
     * could not show it either.
     */
    public static boolean checkExtendRedirect(WeakReference<Activity> activityRef, WebView view,
            String url) {
        if (url == null || url.length() == 0) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null || isWebScheme(scheme)) {
            return false;
        }
        Activity activity = activityRef == null ? null : activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return true;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.w(TAG, "no app for " + url);
        }
        return true;
    }

    private static boolean isWebScheme(String scheme) {
        String s = scheme.toLowerCase();
        return s.equals("http") || s.equals("https") || s.equals("file") || s.equals("about")
                || s.equals("javascript") || s.equals("data");
    }
}
