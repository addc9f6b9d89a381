package com.baidu.voicerecognition.android;

/**
 * The native front end (libBDmfemusic_V1): it takes the recorded PCM, detects speech in it and
 * gives back the data to send. Every method returns 0 on success unless said otherwise.
 */
final class JNI {

    static {
        System.loadLibrary("BDmfemusic_V1");
    }

    /** Sets one parameter; must come before mfeInit. */
    native int mfeSetParam(int type, int value);

    /** Prepares the engine for the sample rate and the output format. */
    native int mfeInit(int sampleRate, int codeFormat);

    native int mfeOpen();

    native int mfeStart();

    /** Queues sizeInShort samples; null with 0 marks the end of the input. */
    native int mfeSendData(short[] data, int sizeInShort);

    /** The detection state after the data sent so far. */
    native int mfeDetect();

    /** Copies up to size bytes of output into buffer and returns how many it copied. */
    native int mfeGetCallbackData(byte[] buffer, int size);

    native int mfeStop();

    native int mfeClose();

    native int mfeExit();
}
