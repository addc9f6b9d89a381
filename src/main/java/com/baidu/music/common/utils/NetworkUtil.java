package com.baidu.music.common.utils;

import android.content.Context;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.params.HttpParams;

/**
 * Connection checks and the proxy setting of the HTTP client.
 */
public class NetworkUtil {

    /**
     * True when some network is connected.
     */
    public static boolean isNetworkConnected(Context context) {
        return NetworkHelpers.isNetworkAvailable(context);
    }

    /**
     * True when the connected network is Wi-Fi.
     */
    public static boolean isWifi(Context context) {
        return NetworkHelpers.isUsingWifiNetwork(context);
    }

    /**
     * On mobile data behind an operator proxy (the WAP access points), routes the client through
     * that proxy; on any other connection the client goes direct, and a proxy set earlier is
     * removed.
     */
    @SuppressWarnings("deprecation")
    public static void fillProxy(Context context, HttpParams params) {
        if (params == null) {
            return;
        }
        String host = null;
        int port = -1;
        if (NetworkHelpers.isUsingMobileNetwork(context)) {
            host = android.net.Proxy.getDefaultHost();
            port = android.net.Proxy.getDefaultPort();
        }
        if (!StringUtils.isEmpty(host) && port > 0) {
            params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(host, port));
        } else {
            params.removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        }
    }
}
