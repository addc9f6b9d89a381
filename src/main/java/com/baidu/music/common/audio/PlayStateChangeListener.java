/*
 * A single callback that receives a new PlayState together with a Bundle.
 */
package com.baidu.music.common.audio;

import android.os.Bundle;

public interface PlayStateChangeListener {
    public void onPlayStateChange(PlayState state, Bundle bundle);
}
