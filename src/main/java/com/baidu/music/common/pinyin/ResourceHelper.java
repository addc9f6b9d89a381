/*
 * Reads named entries from the application's asset store through the global application context,
 * either as a buffered stream or parsed into key-value properties. Both methods print any I/O
 * failure and return null instead of throwing, so callers must check the result before use.
 */
package com.baidu.music.common.pinyin;

import com.ixderex.mp3.oemc.android.TingApplication;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Opens and loads resources from the application's assets.
 */
class ResourceHelper {
    /**
     * The caller owns the returned stream and must close it; null means the asset could not be
     * opened.
     */
    static BufferedInputStream getResourceInputStream(String resourceName) {
        BufferedInputStream ins = null;
        try {
            ins = new BufferedInputStream(TingApplication
                    .getAppContext().getAssets().open(resourceName));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ins;
    }

    static Properties loadProperties(String resourceName) {
        Properties properties = null;
        InputStream in = null;
        try {
            properties = new Properties();
            in = TingApplication.getAppContext()
                    .getAssets().open(resourceName);
            properties.load(in);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            // A partly filled Properties object is discarded, so callers get either fully loaded
            // data or null.
            properties = null;
        } catch (IOException ex) {
            ex.printStackTrace();
            properties = null;
        } finally {
            // Closing happens in finally so the asset stream is released whether loading succeeds
            // or fails.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return properties;
    }
}
