package com.baidu.music.logic.observer;

import android.os.Bundle;

/**
 * 播放状态
 *
 */
public interface PlayStateChangeObserver {
    /**
     * Called when play state change
     * 
     * @param action
     * @param extras
     */
    void onPlayStateChange(String action, Bundle extras);
}
