// Stand-in for the sign-in SDK (com.baidu.sapi2.model), which can't be had: a logout event.
package com.baidu.sapi2.model;

public class LogoutResponse {
    public String mBduss;
    public String mUsername;
}
