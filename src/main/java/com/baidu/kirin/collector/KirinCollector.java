/*
 * Builds the app and device details that UpdateQuery sends as the "header" of each update query.
 * The channel is process-wide state: setAppChannel sets it once, and every header built after that
 * reads it.
 */
package com.baidu.kirin.collector;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/** Collects what an update query tells the server about the app and the device. */
public class KirinCollector {

    /**
     * Stays empty until setAppChannel is called. A null channel is also stored as empty, so the
     * header's channel is never null.
     */
    private static String sAppChannel = "";

    public static void setAppChannel(String channel) {
        sAppChannel = channel == null ? "" : channel;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // When the package manager can't find the package, the version code is 0, the same value
        // that the header's buildid falls back to.
        return info == null ? 0 : info.versionCode;
    }

    /** The app's package, version and channel, and the device's model and system version. */
    public static JSONObject getHeader(Context context) throws JSONException {
        JSONObject header = new JSONObject();
        PackageInfo info = getPackageInfo(context);
        header.put("package", context.getPackageName());
        header.put("versionname", info == null ? "" : info.versionName);
        header.put("buildid", String.valueOf(info == null ? 0 : info.versionCode));
        header.put("channel", sAppChannel);
        header.put("model", Build.MODEL);
        header.put("osversion", String.valueOf(Build.VERSION.SDK_INT));
        return header;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flag 0 asks for no optional PackageInfo fields. A NameNotFoundException gives null,
            // which getVersionCode and getHeader turn into 0 or empty values.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
