/*
 * Stand-in for the embedded browser SDK's log (com.baidu.browser.core.util), which cannot be
 * had: it writes to the Android log.
 */
package com.baidu.browser.core.util;

import android.util.Log;

public final class BdLog {

    private static final String TAG = "BdBrowser";

    private BdLog() {
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
