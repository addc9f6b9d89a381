/*
 * Four player states, the values passed to PlayStateChangeListener.
 */
package com.baidu.music.common.audio;

public enum PlayState {
    PLAY_STATE_STOP, PLAY_STATE_PAUSE, PLAY_STATE_PLAY, PLAY_STATE_BUFFER,
}
