package com.baidu.music.common.bitmapfun;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;

/**
 * Small checks used around image views.
 */
public class ImageUtils {

    /**
     * Whether the view already shows this very bitmap (so setting it again can be skipped).
     */
    public static boolean isTheBitmapInImageView(Bitmap bitmap, ImageView imageView) {
        if (bitmap == null || imageView == null) {
            return false;
        }
        Drawable drawable = imageView.getDrawable();
        return drawable instanceof BitmapDrawable
                && ((BitmapDrawable) drawable).getBitmap() == bitmap;
    }

    /**
     * Android 3.1 (API 12) or later, where Bitmap.sameAs exists.
     */
    public static boolean hasHoneycombMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }
}
