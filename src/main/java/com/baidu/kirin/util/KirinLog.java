/*
 * Prints update-check messages to logcat under one tag, each prefixed with the package name taken
 * in init. A message prints when DEBUG_MODE is on or its priority reaches LOG_LEVEL.
 */
package com.baidu.kirin.util;

import android.content.Context;
import android.util.Log;

import com.baidu.kirin.KirinConfig;

/** Log of the update check, filtered by KirinConfig.LOG_LEVEL; debug mode prints everything. */
public class KirinLog {
    private static final String TAG = "KirinSDK";

    /**
     * Stays empty until init runs, so earlier messages begin with ": ".
     */
    private static String sPackage = "";

    public static void init(Context context) {
        sPackage = context.getPackageName();
    }

    public static void d(String msg) {
        print(Log.DEBUG, msg);
    }

    public static void w(String msg) {
        print(Log.WARN, msg);
    }

    public static void e(String msg) {
        print(Log.ERROR, msg);
    }

    private static void print(int priority, String msg) {
        if (KirinConfig.DEBUG_MODE || priority >= KirinConfig.LOG_LEVEL) {
            Log.println(priority, TAG, sPackage + ": " + msg);
        }
    }
}
