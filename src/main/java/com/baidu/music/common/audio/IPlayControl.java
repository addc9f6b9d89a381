/*
 * Declares no methods, only a nested enum of player states.
 */
package com.baidu.music.common.audio;

public interface IPlayControl {
    enum State {
        PLAY, PAUSE, SEEK, STOP,BUFFERING
    }
}
