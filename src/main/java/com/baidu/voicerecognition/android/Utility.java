package com.baidu.voicerecognition.android;

import android.media.AudioFormat;
import android.os.Build;

/**
 * Helpers for audio sizes and the request's platform field.
 */
final class Utility {

    private Utility() {
    }

    /**
     * The number of shorts that hold ms milliseconds of mono audio. 16-bit samples take one short
     * each, 8-bit samples half a short: 100 ms at 8000 Hz is 800 shorts in 16 bit and 400 in 8
     * bit.
     */
    static int getVoiceDataSizeInShort(int ms, int sampleRateInHz, int audioFormat) {
        int samples = (int) ((long) ms * sampleRateInHz / 1000);
        if (audioFormat == AudioFormat.ENCODING_PCM_8BIT) {
            return samples / 2;
        }
        return samples;
    }

    /**
     * "Android&model&release&sdk", e.g. "Android&Pixel&14&34".
     */
    static String generatePlatformString() {
        StringBuilder sb = new StringBuilder("Android");
        sb.append('&').append(Build.MODEL);
        sb.append('&').append(Build.VERSION.RELEASE);
        sb.append('&').append(Build.VERSION.SDK_INT);
        return sb.toString();
    }
}
