// Stand-in for the Sina Weibo Android SDK (com.weibo.sdk.android), which can't be had: an error
// answer of the API; its message is the JSON error body.
package com.weibo.sdk.android;

public class WeiboException extends Exception {
    private final int mStatusCode;

    public WeiboException(String message, int statusCode) {
        super(message);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
