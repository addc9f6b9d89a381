// Stand-in for the Sina Weibo Android SDK (com.weibo.sdk.android), which can't be had: the answer
// of an authorization.
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {
    /** values holds "access_token", "expires_in" and "uid". */
    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onError(WeiboDialogError e);

    void onCancel();
}
