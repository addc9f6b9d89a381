// Stand-in for the system-account SDK (com.baidu.account), which can't be had: it asks Android's
// AccountManager for the BDUSS token of the device's account of a type (on systems that carry
// one, "com.baidu").
package com.baidu.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class AccountProxy {
    private static final String TOKEN_TYPE = "BDUSS";

    public interface TokenCallback {
        /** The token, or null when there is none or the user refused it. */
        void callBack(String token);
    }

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mLastToken;

    public AccountProxy(Context context) {
        mContext = context;
    }

    /**
     * Fetches the token of the first account of the type; with none and an Activity at hand, the
     * system's add-account screen of the type is opened first. Answers on the main thread.
     */
    public void getTokenAsync(final String accountType, final TokenCallback callback) {
        final AccountManager am = AccountManager.get(mContext);
        Account[] accounts = am.getAccountsByType(accountType);
        final Activity activity = mContext instanceof Activity ? (Activity) mContext : null;
        final AccountManagerCallback<Bundle> answer = new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                String token = null;
                try {
                    Bundle result = future.getResult();
                    token = result.getString(AccountManager.KEY_AUTHTOKEN);
                    if (token == null && result.containsKey(AccountManager.KEY_ACCOUNT_NAME)) {
                        // An account was just added: its token is asked for next.
                        Account added = new Account(result.getString(AccountManager.KEY_ACCOUNT_NAME),
                                accountType);
                        am.getAuthToken(added, TOKEN_TYPE, null, activity, this, mMainHandler);
                        return;
                    }
                } catch (Exception e) {
                    token = null;
                }
                mLastToken = token;
                callback.callBack(token);
            }
        };
        if (accounts.length > 0) {
            am.getAuthToken(accounts[0], TOKEN_TYPE, null, activity, answer, mMainHandler);
        } else if (activity != null) {
            am.addAccount(accountType, TOKEN_TYPE, null, null, activity, answer, mMainHandler);
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.callBack(null);
                }
            });
        }
    }

    /**
     * Makes the account of the type the one to ask again: the token handed out last is dropped
     * from the system's cache, so the next getTokenAsync gets a fresh answer.
     */
    public void setAccount(String accountType) {
        if (mLastToken != null) {
            AccountManager.get(mContext).invalidateAuthToken(accountType, mLastToken);
            mLastToken = null;
        }
    }
}
