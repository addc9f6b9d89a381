// Stand-in for the sign-in SDK (com.baidu.sapi2.model), which can't be had: the answer of a login.
package com.baidu.sapi2.model;

public class LoginResponse {
    public String mUsername;
    public String mUid;
    public String mBduss;
    public String mEmail;
    public String mPtoken;
    public String mStoken;
    public String mAuth;
    public boolean mWeakPass;
    /** Token of the verify image to show, set when a login needs a verify code. */
    public String mVcodeStr;
}
