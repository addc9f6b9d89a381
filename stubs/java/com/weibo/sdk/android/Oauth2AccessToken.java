// Stand-in for the Sina Weibo Android SDK (com.weibo.sdk.android), which can't be had: an OAuth2
// access token and the time it expires.
package com.weibo.sdk.android;

public class Oauth2AccessToken {
    private final String mToken;
    private long mExpiresTime;

    /** expiresIn is the lifetime in seconds, counted from now. */
    public Oauth2AccessToken(String token, String expiresIn) {
        mToken = token;
        try {
            mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
        } catch (NumberFormatException e) {
            mExpiresTime = 0;
        }
    }

    public String getToken() {
        return mToken;
    }

    /** A token is usable while it is non-empty and not expired. */
    public boolean isSessionValid() {
        return mToken != null && mToken.length() > 0 && System.currentTimeMillis() < mExpiresTime;
    }
}
