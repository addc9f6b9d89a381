package com.baidu.music.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * State of the active network connection.
 */
public class NetworkHelpers {

    /** getConnectType: no connection. */
    private static final int CONNECT_TYPE_NONE = 0;
    /** getConnectType: a mobile data connection. */
    private static final int CONNECT_TYPE_MOBILE = 1;
    /** getConnectType: Wi-Fi, or another connection that costs no mobile traffic. */
    private static final int CONNECT_TYPE_WIFI = 2;

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        return cm.getActiveNetworkInfo();
    }

    /**
     * True when some network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * True when the connected network is a mobile data one, where traffic is paid for.
     */
    public static boolean isUsingMobileNetwork(Context context) {
        return getConnectType(context) == CONNECT_TYPE_MOBILE;
    }

    /**
     * True when the connected network is Wi-Fi.
     */
    public static boolean isUsingWifiNetwork(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 0 with no connection, 1 on mobile data, 2 on Wi-Fi or any other connection (the value the
     * server takes as "nw" and the logs as "ns").
     */
    public static int getConnectType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return CONNECT_TYPE_NONE;
        }
        switch (info.getType()) {
        case ConnectivityManager.TYPE_MOBILE:
        case ConnectivityManager.TYPE_MOBILE_DUN:
        case ConnectivityManager.TYPE_MOBILE_HIPRI:
        case ConnectivityManager.TYPE_MOBILE_MMS:
        case ConnectivityManager.TYPE_MOBILE_SUPL:
            return CONNECT_TYPE_MOBILE;
        default:
            return CONNECT_TYPE_WIFI;
        }
    }

    /**
     * The operator of the registered mobile network as MCC+MNC, e.g. "46000"; "" when there is
     * none (no SIM, airplane mode).
     */
    public static String getNetworkCarrier(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm != null ? tm.getNetworkOperator() : null;
        return operator == null ? "" : operator;
    }
}
