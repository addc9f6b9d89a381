package com.baidu.music.common.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Size and density of the screen.
 */
public class WindowUtils {

    /** The metrics of the default display: size in pixels and density. */
    public static DisplayMetrics getWindow(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(dm);
        } else {
            dm.setTo(context.getResources().getDisplayMetrics());
        }
        return dm;
    }

    /** Screen width in pixels. */
    public static int getWindowWidth(Context context) {
        return getWindow(context).widthPixels;
    }

    /** Pixels for dip with the context's density, rounded. */
    public static int dip2px(Context context, float dip) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }
}
