// Stand-in for the login-sharing SDK (com.baidu.loginshare), which can't be had: receives the
// logins other apps share.
package com.baidu.loginshare;

public interface ILoginShareListener {
    void onLoginShareEvent(Token token);
}
