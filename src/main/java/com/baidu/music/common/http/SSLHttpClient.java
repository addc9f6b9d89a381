package com.baidu.music.common.http;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * DefaultHttpClient that speaks both http (port 80) and https (port 443, checked against the
 * platform's trusted certificates) over a thread-safe connection manager of its own.
 */
public class SSLHttpClient extends DefaultHttpClient {

    /** The schemes every client shares; a registry is read-only once built. */
    private static SchemeRegistry sSchemeRegistry;

    public SSLHttpClient(HttpParams params) {
        super(new ThreadSafeClientConnManager(getSchemeRegistry()), params);
    }

    /**
     * A client for one request or a few: each call gets its own client and connections, so
     * interceptors added to it, and responses left unread, stay its own.
     */
    public static SSLHttpClient getInstance(HttpParams params) {
        return new SSLHttpClient(params);
    }

    private static synchronized SchemeRegistry getSchemeRegistry() {
        if (sSchemeRegistry == null) {
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            sSchemeRegistry = registry;
        }
        return sSchemeRegistry;
    }
}
