package com.baidu.music.logic.qatest;

import com.baidu.music.common.config.WebConfig;
import com.baidu.music.common.security.MD5Util;
import com.baidu.music.common.utils.LogUtil;

/**
 * The hidden test section of the settings: it switches WebConfig.URL_PRE between the server
 * bases WebConfig holds. The section shows only while QATEST_LOCK is off, which takes the test
 * passphrase typed into the feedback screen's e-mail field.
 */
public class TestEnvironmentUtil {
    private static final String TAG = "TestEnvironmentUtil";

    /** MD5 of the test passphrase; it is set where the build is made for testers. */
    private static final String TEST_LOCK_DIGEST = "TEST_LOCK_DIGEST_PLACEHOLDER";

    public static final int QA_TEST = 1;
    public static final int ONLINE = 2;
    public static final int PUSH_TEST = 3;
    public static final int QA_UNUSUAL_DATA_TEST = 4;

    public static boolean QATEST_LOCK = true;

    /** Opens the lock when the text is the test passphrase; anything else leaves it as it is. */
    public static void unLockTestLock(String text) {
        if (text != null && TEST_LOCK_DIGEST.equalsIgnoreCase(MD5Util.encode(text.trim()))) {
            QATEST_LOCK = false;
        }
    }

    /** Points the server base at the QA, online or unusual-data server; the push test has none. */
    public static void tryQaTest(int which) {
        switch (which) {
            case QA_TEST:
                WebConfig.URL_PRE = WebConfig.QA_URL_PRE;
                break;
            case ONLINE:
                WebConfig.URL_PRE = WebConfig.ONLINE_URL_PRE;
                break;
            case QA_UNUSUAL_DATA_TEST:
                WebConfig.URL_PRE = WebConfig.UNUSUAL_QA_URL_PRE;
                break;
            default:
                break;
        }
        LogUtil.d(TAG, "URL_PRE = " + WebConfig.URL_PRE);
    }

    /** Points the server base at the developers' test server on the given port. */
    public static void tryRDTest(String port) {
        WebConfig.URL_PRE = WebConfig.RD_TEST_URL_PRE + port.trim() + WebConfig.RD_TEST_URL_POST;
        LogUtil.d(TAG, "URL_PRE = " + WebConfig.URL_PRE);
    }
}
