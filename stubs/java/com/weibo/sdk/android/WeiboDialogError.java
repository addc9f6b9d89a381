// Stand-in for the Sina Weibo Android SDK (com.weibo.sdk.android), which can't be had: a failure
// of the authorization page.
package com.weibo.sdk.android;

public class WeiboDialogError extends Exception {
    public WeiboDialogError(String message) {
        super(message);
    }
}
