// Stand-in for the login-sharing SDK (com.baidu.loginshare), which can't be had: whether a shared
// login is signed in or signed out.
package com.baidu.loginshare;

public enum LoginShareEvent {
    VALID, INVALID
}
