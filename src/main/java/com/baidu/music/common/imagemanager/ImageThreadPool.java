/*
 * Builds one image-loading pool on first use and routes submit and stop to the base ThreadPool's
 * put and shutdown.
 */
package com.baidu.music.common.imagemanager;

public class ImageThreadPool extends ThreadPool {

    protected static final String TAG = "ImageThreadPool";

    private static volatile ImageThreadPool instance;
    private static final int MAX_THREAD_COUNT = 8;

    public static ImageThreadPool getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (ImageThreadPool.class) {
            if (instance == null) {
                instance = new ImageThreadPool();
            }
            return instance;
        }
    }

    public static void submit(Job job) {
        getInstance().put(job);
    }

    public static void stop() {
        getInstance().shutdown();
    }

    private ImageThreadPool() {
        // Two core threads and eight at most, with no keep-alive, at priority 1, the lowest value
        // Thread accepts.
        super(2, MAX_THREAD_COUNT, 0, 1);
    }
}
