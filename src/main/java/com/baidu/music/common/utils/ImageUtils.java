package com.baidu.music.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes bitmaps from the application's resources.
 */
public class ImageUtils {

    private static final String TAG = "ImageUtils";

    /**
     * Decodes the drawable resource resId into a new bitmap, or null when it cannot be decoded
     * or memory runs out.
     */
    public static Bitmap createBitmap(Context context, int resId) {
        if (context == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeResource(context.getResources(), resId);
        } catch (OutOfMemoryError e) {
            LogUtil.e(TAG, "createBitmap, out of memory");
            return null;
        }
    }
}
