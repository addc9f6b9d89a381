package com.baidu.music.common.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * Converts density-independent pixels to pixels.
 */
public class DipPix {

    /** With the density of the screen; 10 dip are 15 px at density 1.5. */
    public static int dip2px(int dip) {
        return toPx(Resources.getSystem().getDisplayMetrics().density, dip);
    }

    /** With the density of the context's resources. */
    public static int dip2px(Context context, int dip) {
        return toPx(context.getResources().getDisplayMetrics().density, dip);
    }

    private static int toPx(float density, int dip) {
        return (int) (dip * density + 0.5f);
    }
}
