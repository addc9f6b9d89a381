/*
 * Wraps native tag routines from the "tag" library, which is loaded when the class initializes:
 * decoderMusicFile hands a MusicFile straight to native decodeFile, while writeMusicTrack passes a
 * track value to writeTrck and catches and prints any Throwable it raises.
 */
package com.baidu.music.audiotag;

public class MediaDecoder {
    private static final boolean DEBUG = true;
    private static final String TAG = "MediaDecoder";
    static {
        System.loadLibrary("tag");
    }

    public void decoderMusicFile(MusicFile mf) {
        decodeFile(mf);
    }

    public void writeMusicTrack(MusicFile mf, int value) {
        try {
            writeTrck(mf, value);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public native void decodeFile(MusicFile mf);

    public native void writeTrck(MusicFile mf, int value);
}
