// Stand-in for the sign-in SDK (com.baidu.sapi2.model), which can't be had: the answer of a
// fill-username request.
package com.baidu.sapi2.model;

public class FillUnameResponse {
    public String mBduss;
    public String mPtoken;
    public String mStoken;
}
