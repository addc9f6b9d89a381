/*
 * Stand-in for the Java side of the voice-search front end (the cn.thinkit tmfe library), which
 * cannot be had. Its natives are in the stand-in stubs/native/tmfe30.c: plain energy-based speech
 * detection over the recorded PCM.
 */
package cn.thinkit.libtmfe.test;

/**
 * The native front end: it takes recorded PCM, detects speech in it and gives back the data to
 * send to the recognition server. Every method returns 0 on success unless said otherwise.
 */
public class JNI {

    static {
        System.loadLibrary("tmfe30");
    }

    /** Sets one parameter; must come before mfeInit. */
    public native int mfeSetParam(int type, int value);

    /** Prepares the engine for the sample rate and the output format. */
    public native int mfeInit(int sampleRate, int codeFormat);

    public native int mfeOpen();

    public native int mfeStart();

    /** Queues sizeInShort samples; null with 0 marks the end of the input. */
    public native int mfeSendData(short[] data, int sizeInShort);

    /**
     * The detection state: 0 no speech yet, 1 in speech, 2 speech ended, 3 no speech in time, 5
     * speech too long, negative when not started.
     */
    public native int mfeDetect();

    /** Copies up to size bytes of output into buffer and returns how many it copied. */
    public native int mfeGetCallbackData(byte[] buffer, int size);

    public native int mfeStop();

    public native int mfeClose();

    public native int mfeExit();
}
