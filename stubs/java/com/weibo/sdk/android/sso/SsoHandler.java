// Stand-in for the Sina Weibo Android SDK (com.weibo.sdk.android.sso), which can't be had: takes
// the activity result of a Weibo client's single sign-on.
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;

public class SsoHandler {
    private final Weibo mWeibo;

    public SsoHandler(Activity activity, Weibo weibo) {
        mWeibo = weibo;
    }

    /** A successful result that carries a token becomes the Weibo object's token. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        String token = data.getStringExtra("access_token");
        String expiresIn = data.getStringExtra("expires_in");
        if (token != null && expiresIn != null) {
            mWeibo.accessToken = new Oauth2AccessToken(token, expiresIn);
        }
    }
}
