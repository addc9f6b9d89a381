// Stand-in for the sign-in SDK (com.baidu.sapi2.account), which can't be had: the accounts
// remembered by earlier logins (kept by the stand-in's SapiStore).
package com.baidu.sapi2.account;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.sapi2.SapiStore;

import java.util.List;

public class AccountAPI {
    private static AccountAPI sInstance;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private AccountAPI() {
    }

    public static synchronized AccountAPI getInstance(Context context) {
        SapiStore.setContext(context);
        if (sInstance == null) {
            sInstance = new AccountAPI();
        }
        return sInstance;
    }

    /** Answers on the main thread with the remembered accounts of the type, newest first. */
    public void asyncGetAccounts(final LocalAccountsListener listener, final AccountType type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<DisplayAccount> accounts = SapiStore.getRemembered(type);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.getResult(accounts);
                    }
                });
            }
        }).start();
    }

    /** Forgets one remembered account; answers on the main thread whether it was there. */
    public void asyncDeleteSingleItem(final LocalAccountsListener listener, final AccountType type,
            final String accountName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean found = SapiStore.forget(type, accountName);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.getResult(found);
                    }
                });
            }
        }).start();
    }
}
