package com.baidu.voicerecognition.android;

/**
 * Debug overrides, set from a debug configuration (see Configuration.readProperty). -1 and null
 * mean "not overridden".
 */
final class DebugControl {

    /** Size in bytes of one network package; -1 keeps DataPoster's 4 KB. */
    static int sNetworkPackSize = -1;

    /** Connect timeout in milliseconds; -1 lets DataPoster compute it from the package size. */
    static int sConnectTimeout = -1;

    static String sUserDataServerUrl = null;

    static int sMaxUserDataSize = -1;

    static int sUserDataTimeOutInMilliSeconds = -1;

    /**
     * A raw 16-bit PCM file that VoiceRecorder plays through MockPcmRecord instead of recording
     * from the microphone; null records from the microphone.
     */
    static String sMockPcmFile = null;

    private DebugControl() {
    }
}
