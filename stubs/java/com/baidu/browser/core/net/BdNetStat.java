/*
 * Stand-in for the embedded browser SDK's network state (com.baidu.browser.core.net), which
 * cannot be had: it keeps the network type it is told about.
 */
package com.baidu.browser.core.net;

public class BdNetStat {

    private static BdNetStat sInstance;

    private String mNetmode = "no_net";
    private String mNetmodeExtra;

    public static synchronized BdNetStat getInstance() {
        if (sInstance == null) {
            sInstance = new BdNetStat();
        }
        return sInstance;
    }

    /** The network type in lower case ("wifi", "mobile"), or "no_net". */
    public void setNetmode(String netmode) {
        mNetmode = netmode;
    }

    public void setNetmodeExtra(String extra) {
        mNetmodeExtra = extra;
    }
}
