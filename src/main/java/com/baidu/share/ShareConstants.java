/*
 * Holds the fixed names of the share broadcast protocol: the intent action and permission, the
 * extra keys each field is sent under, the separator joining receiver names, a file name and a
 * maximum count of 15.
 */
package com.baidu.share;

/**
 * 数据包协议常量定义
 * 
 */
public class ShareConstants {
    static String getShareAction() {
        return "baidu.intent.action.SHARE";
    }

    static String getSharePermission() {
        return "com.baidu.permission.SHARE";
    }

    static String getActionKey() {
        return "action";
    }

    static String getFromKey() {
        return "from";
    }

    static String getDataKey() {
        return "data";
    }

    static String getTimestampKey() {
        return "timestamp";
    }

    static String getReceiverKey() {
        return "receiver";
    }

    /**
     * ShareSender strips this from each receiver name before joining, so one name cannot turn into
     * two.
     */
    static String getSeparator() {
        return ";";
    }

    static String getShareFileName() {
        return "share.json";
    }

    /**
     * 最多暂存数
     */
    static int getMaxCount() {
        return 15;
    }
}
