/*
 * Four quality tiers, each holding a fixed bitrate that getBitrate returns.
 */
package com.baidu.music.common.audio;

public enum AudioQuality {
    LOW(64),
    MEDIUM(128),
    HIGH(192),
    INSANCE(320);

    private int bitrate;

    AudioQuality(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getBitrate() {
        return this.bitrate;
    }
}
