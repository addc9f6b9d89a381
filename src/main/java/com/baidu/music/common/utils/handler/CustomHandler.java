package com.baidu.music.common.utils.handler;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * A Handler with a thread of its own: messages run one after another on a new thread named after
 * the handler, off the main thread. quit() ends the thread once it is no longer needed.
 */
public class CustomHandler extends Handler {

    public CustomHandler(String name) {
        super(startThread(name));
    }

    private static Looper startThread(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return thread.getLooper();
    }

    /**
     * Stops the thread; messages still queued are dropped.
     */
    public void quit() {
        getLooper().quit();
    }
}
