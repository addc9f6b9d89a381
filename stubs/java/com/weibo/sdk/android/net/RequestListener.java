// Stand-in for the Sina Weibo Android SDK (com.weibo.sdk.android.net), which can't be had: the
// answer of an API request.
package com.weibo.sdk.android.net;

import com.weibo.sdk.android.WeiboException;

import java.io.IOException;

public interface RequestListener {
    /** response is the JSON body of the answer. */
    void onComplete(String response);

    void onIOException(IOException e);

    void onError(WeiboException e);
}
