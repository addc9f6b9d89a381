package com.baidu.music.common.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.ixderex.mp3.oemc.android.R;

/**
 * Toasts that can be asked for from any thread: off the main thread the toast is posted to it,
 * since the network and download threads report their failures here too.
 */
public class ToastUtils {

    private static Handler sMainHandler;

    public static void showShortToast(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT, false);
    }

    public static void showShortToast(Context context, int resId) {
        show(context, context.getString(resId), Toast.LENGTH_SHORT, false);
    }

    public static void showLongToast(Context context, String text) {
        show(context, text, Toast.LENGTH_LONG, false);
    }

    public static void showLongToast(Context context, int resId) {
        show(context, context.getString(resId), Toast.LENGTH_LONG, false);
    }

    /**
     * The common "network could not connect" message.
     */
    public static void showNetFailToast(Context context) {
        show(context, context.getString(R.string.online_network_connect_error), Toast.LENGTH_SHORT,
                false);
    }

    /**
     * A short toast that pops up in the middle of the screen instead of at the bottom.
     */
    public static void showPopToast(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT, true);
    }

    private static void show(Context context, final String text, final int duration,
            final boolean center) {
        if (context == null || StringUtils.isEmpty(text)) {
            return;
        }
        // The application context outlives an activity that finishes before the toast shows.
        final Context appContext = context.getApplicationContext() != null ? context
                .getApplicationContext() : context;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(appContext, text, duration);
                if (center) {
                    toast.setGravity(Gravity.CENTER, 0, 0);
                }
                toast.show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler().post(r);
        }
    }

    private static synchronized Handler mainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }
}
