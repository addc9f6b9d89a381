package com.baidu.music.logic.observer;

import android.os.Bundle;

public interface AccountStateChangeObserver {
    /**
     * Every extra key starts with this prefix, which keeps it distinct from other observers' keys
     * in a shared Bundle.
     */
    final static String EXTRA_PREFIX = "com.baidu.music.ui.callback.AccountStateChangeObserver.";
    final static String EXTRA_USERNAME = EXTRA_PREFIX + "EXTRA_USERNAME";
    final static String EXTRA_USERID = EXTRA_PREFIX + "EXTRA_USERID";
    final static String EXTRA_BDUSS = EXTRA_PREFIX + "EXTRA_ACCOUNT_BDUSS";
    
    /**
     * Fire when account state change.
     * @param isLogin true baidu account login, otherwise logout.
     * @param extras
     */
    void onAccountStateChange(boolean isLogin, Bundle extras);
}
