// Stand-in for the login-sharing SDK (com.baidu.loginshare), which can't be had: one shared login.
package com.baidu.loginshare;

import java.util.HashMap;

public class Token {
    public String mUsername;
    public String mBduss;
    public String mPtoken;
    public LoginShareEvent mEvent;
    /** Where the token came from: "from" (package), "tpl" and "app_id" of the sending app. */
    public HashMap<String, String> mExtras = new HashMap<String, String>();
}
