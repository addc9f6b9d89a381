package com.baidu.music.common.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixderex.mp3.oemc.android.TingApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads one picture from the web in the background. When it is there (or could not be had),
 * ACTION_BITMAP_READY is broadcast and the result is in picture (null on failure); the share
 * screen listens for that broadcast.
 */
public class AsyncImageLoader {

    private static final String TAG = "AsyncImageLoader";

    /** The same action as ShareActivity.ACTION_BITMAP_READY. */
    public static final String ACTION_BITMAP_READY = "bitmap_ready";

    private static final int TIMEOUT = 15 * 1000;

    private static AsyncImageLoader sInstance;

    /** The last picture loaded, or null. */
    public volatile Bitmap picture;

    private String mUrl;

    public static synchronized AsyncImageLoader getInstance() {
        if (sInstance == null) {
            sInstance = new AsyncImageLoader();
        }
        return sInstance;
    }

    /**
     * Starts loading url and returns at once. The picture already held is returned (and the
     * broadcast sent right away) when it came from the same url; otherwise null is returned and
     * the broadcast follows the download.
     */
    public synchronized Bitmap loadBitmap(final String url) {
        Bitmap held = picture;
        if (held != null && !held.isRecycled() && url != null && url.equals(mUrl)) {
            notifyReady();
            return held;
        }
        mUrl = url;
        new Thread("AsyncImageLoader") {
            @Override
            public void run() {
                Bitmap bitmap = download(url);
                synchronized (AsyncImageLoader.this) {
                    // A newer request owns the result now.
                    if (url == null ? mUrl != null : !url.equals(mUrl)) {
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                        return;
                    }
                    picture = bitmap;
                }
                notifyReady();
            }
        }.start();
        return null;
    }

    /** Frees the picture held. */
    public synchronized void recyleBitmap() {
        if (picture != null && !picture.isRecycled()) {
            picture.recycle();
        }
        picture = null;
        mUrl = null;
    }

    private static Bitmap download(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogUtil.w(TAG, "download " + url + ": " + connection.getResponseCode());
                return null;
            }
            in = connection.getInputStream();
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            LogUtil.e(TAG, "download " + url, e);
            return null;
        } catch (OutOfMemoryError e) {
            LogUtil.e(TAG, "download " + url + ", out of memory");
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void notifyReady() {
        Context context = TingApplication.getAppContext();
        if (context != null) {
            context.sendBroadcast(new Intent(ACTION_BITMAP_READY));
        }
    }
}
