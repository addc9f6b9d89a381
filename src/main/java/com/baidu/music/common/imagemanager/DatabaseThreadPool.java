/*
 * Holds the single pool for database work, built on the first getInstance call under a class lock.
 * submit queues a Job through the base put, and stop purges the pool and then shuts it down.
 */
package com.baidu.music.common.imagemanager;

public class DatabaseThreadPool extends ThreadPool {

    private static volatile DatabaseThreadPool instance;
    private static final int MAX_THREAD_COUNT = 8;

    public static DatabaseThreadPool getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (DatabaseThreadPool.class) {
            if (instance == null) {
                instance = new DatabaseThreadPool();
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

    private DatabaseThreadPool() {
        // Two core threads and eight at most, with no keep-alive, at priority 3.
        super(2, MAX_THREAD_COUNT, 0, 3);
    }
}
