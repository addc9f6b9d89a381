/*
 * Keeps one shared executor for data requests, created on first use with double-checked locking on
 * a volatile field. submit and stop forward to the base pool's put and shutdown.
 */
package com.baidu.music.common.imagemanager;

public class DataRequestThreadPool extends ThreadPool {

    protected static final String TAG = "DataRequestThreadPool";

    private static volatile DataRequestThreadPool instance;

    public static DataRequestThreadPool getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (DataRequestThreadPool.class) {
            if (instance == null) {
                instance = new DataRequestThreadPool();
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

    private DataRequestThreadPool() {
        // Three core threads and eight at most, with no keep-alive for the extra threads, at
        // thread priority 8.
        super(3, 8, 0, 8);
    }
}
