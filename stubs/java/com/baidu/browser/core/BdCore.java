/*
 * Stand-in for the embedded browser SDK's core (com.baidu.browser.core), which cannot be had. The
 * plain browser needs no set-up beyond remembering the application context.
 */
package com.baidu.browser.core;

import android.content.Context;

public class BdCore {

    private static BdCore sInstance;

    private Context mContext;

    public static synchronized BdCore getInstance() {
        if (sInstance == null) {
            sInstance = new BdCore();
        }
        return sInstance;
    }

    public void onInit(Context context) {
        mContext = context.getApplicationContext();
    }
}
