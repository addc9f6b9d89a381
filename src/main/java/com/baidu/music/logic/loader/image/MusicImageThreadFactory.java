/*
 * Creates plain threads that all share one fixed name, so image-loading work is easy to spot in
 * thread dumps.
 */
package com.baidu.music.logic.loader.image;

import java.util.concurrent.ThreadFactory;

class MusicImageThreadFactory implements ThreadFactory {
    private static final String THREAD_NAME = "MusicImageLoader";

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r);
        thread.setName(THREAD_NAME);
        return thread;
    }
}
