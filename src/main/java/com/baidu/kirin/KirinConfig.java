package com.baidu.kirin;

/**
 * Settings of the update check: the server it asks, how often it may ask at start, and logging.
 */
public class KirinConfig {

    /** The update server. */
    public static String PREURL = "http://kirin.musicapp.example";

    /** The test update server that KirinAgent.setTestMode switches to. */
    public static final String PREURL_OFFLINE = "http://kirin-test.musicapp.example";

    public static boolean DEBUG_MODE = false;

    /** Least time between two checks at start, in ms; 0 checks at every start. */
    public static long DEFAULT_UPDATE_INTERVAL = 24L * 60 * 60 * 1000;

    /** Lowest android.util.Log priority that KirinLog prints. */
    public static int LOG_LEVEL = android.util.Log.WARN;
}
