package com.baidu.voicerecognition.android;

/**
 * Settings shared by the recognition classes. The servers and the debug settings may be replaced
 * at run time by Configuration.readProperty.
 */
final class Constants {

    /** Default recognition server; a config's own server URL takes its place. */
    static String sServerUrl = "http://vse.baidu.com/echo.fcgi";

    /** Server the statistics batches are posted to (protocol 200 on the same form interface). */
    static String sUserDataServerUrl = "http://vse.baidu.com/echo.fcgi";

    /**
     * Preference key under which StatisticProcessor keeps the start time of its current batch.
     */
    static final String TIME_STAME_MD5 = "vr_statistic_time_stamp";

    /** Bits: 1 log to file, 2 save raw sound, 4 save compressed data. */
    static int debugMask = 0;

    /** A level of android.util.Log; 3 is DEBUG. */
    static int logLevel = 3;

    /** Every recording is mono 16-bit PCM at this rate. */
    static final int SAMPLE_RATE = 8000;

    /** Length of one block handed from the recorder to the engine, in milliseconds. */
    static final int RECORD_BLOCK_MS = 100;

    /**
     * Time allowed for the server's answer after the last audio has been handed to the uploader.
     */
    static final int RESULT_TIMEOUT_MS = 15000;

    private Constants() {
    }
}
