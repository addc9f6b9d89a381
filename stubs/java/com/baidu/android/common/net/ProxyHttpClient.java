/*
 * Stand-in for the product maker's network helper (com.baidu.android.common.net), which can't be
 * had: an Apache HTTP client that goes through the proxy a ConnectManager found.
 */
package com.baidu.android.common.net;

import android.content.Context;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

public class ProxyHttpClient extends DefaultHttpClient {

    public ProxyHttpClient(Context context, ConnectManager connectManager) {
        super();
        if (connectManager != null && connectManager.getProxy() != null) {
            getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                    new HttpHost(connectManager.getProxy(), connectManager.getProxyPort()));
        }
    }

    /**
     * Closes the client's connections.
     */
    public void close() {
        getConnectionManager().shutdown();
    }
}
