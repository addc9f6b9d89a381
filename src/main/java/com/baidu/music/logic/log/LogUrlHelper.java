/*
 * Builds "key=value" fragments for the online log URL, with one overload each for boolean, long
 * and String values.
 */
package com.baidu.music.logic.log;

import com.baidu.music.common.utils.StringUtils;

public class LogUrlHelper {
    public static final String SEPARATOR_PV_NAME = "$";
    public static final String SEPARATOR_PV_COUNT = "@";
    public static final String SEPARATE_DOT = "=";
    public static final String PARAM_SEP = "&";

    public static final String NULL_LOG_TIME_STRING = "null";

    /**
     * true is written as 1 and false as 0, so ("a", true) gives "a=1".
     */
    public static String getKeyAndValue(String key, boolean value) {
        StringBuilder sb = new StringBuilder();
        sb.append(key).append(SEPARATE_DOT);
        if (value)
            sb.append(1);
        else
            sb.append(0);
        return sb.toString();
    }

    /**
     * A value of zero or more is written as its digits. LogConstant.NULL_LOG_TIME (-1000) is
     * written as "null", so ("t", -1000) gives "t=null". Any other negative value leaves only
     * "t=".
     */
    public static String getKeyAndValue(String key, long value) {
        StringBuilder sb = new StringBuilder();
        sb.append(key).append(SEPARATE_DOT);
        if (value >= 0)
            sb.append(value);
        else if (value == LogConstant.NULL_LOG_TIME)
            sb.append(NULL_LOG_TIME_STRING);
        return sb.toString();
    }

    /**
     * An empty value leaves the bare "key=" with nothing after it.
     */
    public static String getKeyAndValue(String key, String value) {
        StringBuilder sb = new StringBuilder();
        sb.append(key).append(SEPARATE_DOT);
        if (!StringUtils.isEmpty(value))
            sb.append(value);
        return sb.toString();
    }
}
