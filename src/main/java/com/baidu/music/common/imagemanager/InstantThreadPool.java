/*
 * A one-thread pool where each submit first purges all other work, so only the most recently
 * submitted job is kept.
 */
package com.baidu.music.common.imagemanager;

public class InstantThreadPool extends ThreadPool {

    protected static final String TAG = "InstantThreadPool";

    private static volatile InstantThreadPool instance;

    public static InstantThreadPool getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (InstantThreadPool.class) {
            if (instance == null) {
                instance = new InstantThreadPool();
            }
            return instance;
        }
    }

    public static void submit(Job job) {
        // Purging drops queued jobs and interrupts running ones before the new job goes in. For
        // example, submitting A and then B while A is queued or running leaves only B.
        getInstance().purge();
        getInstance().put(job);
    }

    public static void stop() {
        getInstance().shutdown();
    }

    private InstantThreadPool() {
        // A single thread at normal priority 5, with no keep-alive.
        super(1, 1, 0, 5);
    }
}
