/*
 * Holds debug settings in static fields of Constants and DebugControl and lets them be changed at
 * runtime. Three switches share one bit mask, Constants.debugMask: 1 for logging to a file, 2 for
 * saving raw sound and 4 for saving compressed data. The should* methods test those bits and
 * setDebugFlag sets or clears them. readProperty copies a Properties object onto the same fields,
 * key by key. It does nothing when passed null.
 */
package com.baidu.voicerecognition.android;

import android.os.Environment;
import android.text.TextUtils;

import com.baidu.android.common.logging.Log;

import java.util.Properties;

/**
 * 配置文件的类
 *
 */
final class Configuration {

    private static final String STR_EMPTY = "";
    private static final String STR_TRUE = "true";
    private static final String STR_FALSE = "false";

    private static final String TAG = "Configuration";
    public static final String CONFIGURATION_FILENAME = "/debug.cfg";
    /**
     * Resolved once, when the class loads, from the external storage root rather than the app's
     * private directory.
     */
    private static final String CONFIGURATION_SD_FILENAME =
            Environment.getExternalStorageDirectory().getPath() + "/BDVRDebug.cfg";

    private static final String PROPERTY_KEY_SERVERURL = "ServerURL";
    private static final String PROPERTY_KEY_SAVERAW = "SaveRawSound";
    private static final String PROPERTY_KEY_SAVECOMPRESS = "SaveCompressed";
    private static final String PROPERTY_KEY_LOG2FILE = "LogToFile";
    private static final String PROPERTY_KEY_LOGLEVEL = "LogLevel";
    private static final String PROPERTY_KEY_NETWORK_PKG_SIZE = "NetworkPackSize";
    private static final String PROPERTY_KEY_CONNECT_TIMEOUT = "ConnectTimeout";
    private static final String PROPERTY_KEY_USERDATA_URL = "UserDataUrl";
    private static final String PROPERTY_KEY_USERDATA_SIZE = "UserDataMaxSize";
    private static final String PROPERTY_KEY_USERDATA_TIMEOUT_IN_MS = "UserDataTimeOutInMs";
    private static final String PROPERTY_VALUE_VERBOSE = "VERBOSE";
    private static final String PROPERTY_VALUE_DEBUG = "DEBUG";
    private static final String PROPERTY_VALUE_ERROR = "ERROR";
    private static final String PROPERTY_VALUE_WARNING = "WARNING";
    private static final String PROPERTY_VALUE_INFO = "INFO";
    /**
     * 86400000 = 24 × 60 × 60 × 1000 milliseconds.
     */
    private static final int DEFAULT_TIME_OUT_IN_MS = 86400000; // 24小时

    private Configuration() {}


    private static Properties sProperties;

    /**
     * 是否要保存裁剪后的原始数据
     *
     * @return true表示保存
     */
    static boolean shouldSaveRawVoice() {
        // Reads the same bit that readProperty sets from SaveRawSound.
        return (Constants.debugMask & 2) != 0;
    }

    /**
     * 是否要保存压缩后的文件
     *
     * @return true表示保存
     */
    static boolean shouldSaveCompressed() {
        return (Constants.debugMask & 4) != 0;
    }

    /**
     * 是否要将Log输出到文件
     * @return true表示输出到文件
     */
    static boolean shouldSaveLog2File() {
        return (Constants.debugMask & 1) != 0;
    }

    /**
     * 获得log级别
     * @return log级别
     */
    static int getLogLevel() {
        return Constants.logLevel;
    }

    /**
     * 设置log的级别
     * @param level
     */
    static void setLogLevel(int level) {
        // Values follow the numbering readProperty uses: 2 verbose, 3 debug, 4 info, 5 warning, 6
        // error.
        Constants.logLevel = level;
    }

    /**
     * 动态修改某个Flag的开关状态。
     *
     * @param debugFlag 某个开关标识。
     * @param isOpen true为开，false为关闭。
     */
    static void setDebugFlag(int debugFlag, boolean isOpen) {
        if (isOpen) {
            // Example: with debugMask 1, setDebugFlag(4, true) gives 5, and setDebugFlag(1, false)
            // then gives 4; a flag value with several bits changes all of them at once.
            Constants.debugMask |= debugFlag;
        } else {
            Constants.debugMask &= ~debugFlag;
        }
    }

    static void loadConfig() {
    }

    /**
     * 读取debug配置文件，进行动态参数的解析
     */
    static void readProperty(Properties properties) {
        if (properties != null) {
            // 读取服务器URL
            String serverUrl = properties.getProperty(PROPERTY_KEY_SERVERURL, Constants.sServerUrl);
            Constants.sServerUrl = serverUrl;

            // 读取是否存储raw文件
            String saveRaw = properties.getProperty(PROPERTY_KEY_SAVERAW, STR_FALSE);
            if (STR_TRUE.equals(saveRaw)) {
                Constants.debugMask |= 2;
            } else {
                Constants.debugMask &= ~2;
            }

            // 读取是否存储compress文件
            String saveCompress = properties.getProperty(PROPERTY_KEY_SAVECOMPRESS, STR_FALSE);
            if (STR_TRUE.equals(saveCompress)) {
                Constants.debugMask |= 4;
            } else {
                Constants.debugMask &= ~4;
            }

            // 读取是否将log写文件
            String save2Log = properties.getProperty(PROPERTY_KEY_LOG2FILE, STR_FALSE);
            if (STR_TRUE.equals(save2Log)) {
                Constants.debugMask |= 1;
            } else {
                Constants.debugMask &= ~1;
            }

            // 读取log level（数值与android.util.Log的级别一致）
            String level = properties.getProperty(PROPERTY_KEY_LOGLEVEL, PROPERTY_VALUE_DEBUG);
            // Matching is exact and case-sensitive, so a lowercase name such as "info" falls
            // through to the default level.
            if (level.equals(PROPERTY_VALUE_INFO)) {
                Constants.logLevel = 4;
            } else if (level.equals(PROPERTY_VALUE_VERBOSE)) {
                Constants.logLevel = 2;
            } else if (level.equals(PROPERTY_VALUE_WARNING)) {
                Constants.logLevel = 5;
            } else if (level.equals(PROPERTY_VALUE_ERROR)) {
                Constants.logLevel = 6;
            } else {
                // 默认日志级别
                Constants.logLevel = 3;
            }

            // 读取网络请求包大小
            String networkPackSize = properties.getProperty(PROPERTY_KEY_NETWORK_PKG_SIZE, STR_EMPTY);
            // Only a non-empty value changes the setting. An unparsable one stores -1 rather than
            // keeping the previous value, e.g. "abc" gives -1.
            if (!TextUtils.isEmpty(networkPackSize)) {
                int size = -1;
                try {
                    size = Integer.valueOf(networkPackSize);
                } catch (NumberFormatException e) {
                }
                DebugControl.sNetworkPackSize = size;
            }

            // 读取网络超时时间
            String connectTimeout = properties.getProperty(PROPERTY_KEY_CONNECT_TIMEOUT, STR_EMPTY);
            // Same rule as NetworkPackSize: absent keeps the old value, while a value that fails
            // to parse stores -1.
            if (!TextUtils.isEmpty(connectTimeout)) {
                int time = -1;
                try {
                    time = Integer.valueOf(connectTimeout);
                } catch (NumberFormatException e) {
                }
                DebugControl.sConnectTimeout = time;
            }

            // 读取userdata server的url
            String serverURL = properties.getProperty(PROPERTY_KEY_USERDATA_URL, STR_EMPTY);
            if (!TextUtils.isEmpty(serverURL)) {
                DebugControl.sUserDataServerUrl = serverURL;
            }

            // 读取 UserdataMaxSize
            String userdataMaxSize = properties.getProperty(PROPERTY_KEY_USERDATA_SIZE, STR_EMPTY);
            // Unlike the two settings above, a bad number here is logged and the previous value is
            // kept.
            if (!TextUtils.isEmpty(userdataMaxSize)) {
                try {
                    DebugControl.sMaxUserDataSize = Integer.valueOf(userdataMaxSize);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "bad UserDataMaxSize value");
                }
            }

            // 读取 UserdataTimeOutInMs
            String userdataTimeOut = properties.getProperty(PROPERTY_KEY_USERDATA_TIMEOUT_IN_MS, STR_EMPTY);
            if (!TextUtils.isEmpty(userdataTimeOut)) {
                try {
                    DebugControl.sUserDataTimeOutInMilliSeconds = Integer.valueOf(userdataTimeOut);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "bad UserDataTimeOut value");
                }
            }
        }
    }
}
