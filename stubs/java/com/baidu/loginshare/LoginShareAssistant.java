// Stand-in for the login-sharing SDK (com.baidu.loginshare), which can't be had. Apps that share
// a login send it to each other as broadcasts that only holders of the share permission can send
// and receive; each app hands the logins of the others to its listener.
package com.baidu.loginshare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

public class LoginShareAssistant {
    private static final String ACTION_SHARE = "com.baidu.loginshare.action.SHARE";
    private static final String ACTION_QUERY = "com.baidu.loginshare.action.QUERY";
    private static final String PERMISSION = "com.baidu.permission.SHARE";
    private static final String PREFS = "loginshare";

    private static LoginShareAssistant sInstance;

    private Context mContext;
    private String mTpl;
    private String mAppId;
    private ILoginShareListener mListener;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The app's own broadcasts come back to it too; only other apps' are taken.
            if (mContext == null || mContext.getPackageName().equals(intent.getStringExtra("from"))) {
                return;
            }
            if (ACTION_QUERY.equals(intent.getAction())) {
                // Another app starts and asks for the current login.
                Token token = loadLast();
                if (token != null) {
                    send(token);
                }
            } else if (ACTION_SHARE.equals(intent.getAction()) && mListener != null) {
                Token token = new Token();
                token.mUsername = intent.getStringExtra("username");
                token.mBduss = intent.getStringExtra("bduss");
                token.mPtoken = intent.getStringExtra("ptoken");
                token.mEvent = "VALID".equals(intent.getStringExtra("event")) ? LoginShareEvent.VALID
                        : LoginShareEvent.INVALID;
                token.mExtras.put("from", intent.getStringExtra("from"));
                token.mExtras.put("tpl", intent.getStringExtra("tpl"));
                token.mExtras.put("app_id", intent.getStringExtra("app_id"));
                mListener.onLoginShareEvent(token);
            }
        }
    };

    private LoginShareAssistant() {
    }

    public static synchronized LoginShareAssistant getInstance() {
        if (sInstance == null) {
            sInstance = new LoginShareAssistant();
        }
        return sInstance;
    }

    /** Starts receiving the logins of the other apps; a new application context starts over. */
    public void initial(Context context, String tpl, String appId) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (mContext == app) {
            return;
        }
        if (mContext != null) {
            destroy();
        }
        mContext = app;
        mTpl = tpl;
        mAppId = appId;
        IntentFilter filter = new IntentFilter(ACTION_SHARE);
        filter.addAction(ACTION_QUERY);
        mContext.registerReceiver(mReceiver, filter, PERMISSION, null);
    }

    public void setLoginShareListener(ILoginShareListener listener) {
        mListener = listener;
    }

    /** Tells the other apps that this login is signed in. */
    public void valid(Token token) {
        token.mEvent = LoginShareEvent.VALID;
        saveLast(token);
        send(token);
    }

    /** Tells the other apps that this login is signed out. */
    public void invalid(Token token) {
        token.mEvent = LoginShareEvent.INVALID;
        saveLast(null);
        send(token);
    }

    /** At the app's start, asks the other apps for their current login. */
    public void onActivityCreate() {
        if (mContext == null) {
            return;
        }
        Intent intent = new Intent(ACTION_QUERY);
        intent.putExtra("from", mContext.getPackageName());
        mContext.sendBroadcast(intent, PERMISSION);
    }

    public void destroy() {
        if (mContext != null) {
            try {
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                // not registered
            }
        }
        mContext = null;
        mListener = null;
    }

    private void send(Token token) {
        if (mContext == null) {
            return;
        }
        Intent intent = new Intent(ACTION_SHARE);
        intent.putExtra("from", mContext.getPackageName());
        intent.putExtra("tpl", mTpl);
        intent.putExtra("app_id", mAppId);
        intent.putExtra("event", token.mEvent == LoginShareEvent.VALID ? "VALID" : "INVALID");
        intent.putExtra("username", token.mUsername);
        intent.putExtra("bduss", token.mBduss);
        intent.putExtra("ptoken", token.mPtoken);
        mContext.sendBroadcast(intent, PERMISSION);
    }

    private void saveLast(Token token) {
        if (mContext == null) {
            return;
        }
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (token == null) {
            editor.clear();
        } else {
            editor.putString("username", token.mUsername).putString("bduss", token.mBduss)
                    .putString("ptoken", token.mPtoken);
        }
        editor.commit();
    }

    private Token loadLast() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String bduss = prefs.getString("bduss", null);
        if (bduss == null || bduss.length() == 0) {
            return null;
        }
        Token token = new Token();
        token.mUsername = prefs.getString("username", null);
        token.mBduss = bduss;
        token.mPtoken = prefs.getString("ptoken", null);
        token.mEvent = LoginShareEvent.VALID;
        return token;
    }
}
