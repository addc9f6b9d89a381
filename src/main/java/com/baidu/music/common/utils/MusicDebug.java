package com.baidu.music.common.utils;

import android.os.SystemClock;

import java.util.HashMap;

/**
 * Measures how long a named step takes: startRecord and endRecord with the same name log the time
 * between them.
 */
public class MusicDebug {

    private static final String TAG = "MusicDebug";

    private static final HashMap<String, Long> sStartTimes = new HashMap<String, Long>();

    public static void startRecord(String name) {
        synchronized (sStartTimes) {
            sStartTimes.put(name, SystemClock.elapsedRealtime());
        }
    }

    /**
     * Logs the milliseconds since startRecord(name). An end without a start logs nothing.
     */
    public static void endRecord(String name) {
        Long start;
        synchronized (sStartTimes) {
            start = sStartTimes.remove(name);
        }
        if (start != null) {
            LogUtil.d(TAG, name + " took " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }
}
