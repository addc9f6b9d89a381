/*
 * Default pool that every new Job is bound to in its constructor. One instance is created on first
 * use, and submit and stop delegate to the base pool.
 */
package com.baidu.music.common.imagemanager;

public class JobManager extends ThreadPool {

    protected static final String TAG = "JobManager";

    private static volatile JobManager instance;

    private static final int MAX_THREAD_COUNT = 8;

    public static JobManager getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (JobManager.class) {
            if (instance == null) {
                instance = new JobManager();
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

    private JobManager() {
        // Two core threads and eight at most; threads beyond the core stop after 3 idle seconds;
        // priority 5.
        super(2, MAX_THREAD_COUNT, 3, 5);
    }
}
