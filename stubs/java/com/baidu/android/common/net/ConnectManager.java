/*
 * Stand-in for the product maker's network helper (com.baidu.android.common.net), which can't be
 * had: finds the HTTP proxy that the active network asks for.
 */
package com.baidu.android.common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectManager {

    private String mProxy;
    private int mPort;

    /**
     * Reads the proxy of the active network once, now. Wi-Fi goes direct; a mobile network uses
     * the system's proxy (http.proxyHost / http.proxyPort) when one is set.
     */
    public ConnectManager(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info == null || info.getType() == ConnectivityManager.TYPE_WIFI) {
            return;
        }
        String host = System.getProperty("http.proxyHost");
        if (host != null && host.length() > 0) {
            mProxy = host;
            try {
                mPort = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
            } catch (NumberFormatException e) {
                mPort = 80;
            }
        }
    }

    /** The proxy host, or null for a direct connection. */
    public String getProxy() {
        return mProxy;
    }

    public int getProxyPort() {
        return mPort;
    }
}
