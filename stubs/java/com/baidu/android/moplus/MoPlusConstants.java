/*
 * Stand-in for the push SDK's entry point (com.baidu.android.moplus), which the launch screen
 * calls to start the SDK's push service. That SDK can't be had, so there is no push service here.
 */
package com.baidu.android.moplus;

import android.content.Context;

public class MoPlusConstants {

    /**
     * Would start the SDK's push service. Without the SDK there is no service to start, so the
     * program runs without push messages.
     */
    public static void startService(Context context) {
    }
}
