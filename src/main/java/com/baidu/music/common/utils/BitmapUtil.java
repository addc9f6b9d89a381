package com.baidu.music.common.utils;

import android.graphics.Bitmap;

/**
 * Bitmap effects.
 */
public class BitmapUtil {

    /**
     * A blurred copy of src: three passes of a box blur of the given radius (in pixels) over the
     * rows and then the columns, which comes close to a Gaussian blur. The source is left as it
     * is; a radius below 1 gives a plain copy. Returns null for a null or recycled source.
     */
    public static Bitmap fastblur(Bitmap src, int radius) {
        if (src == null || src.isRecycled()) {
            return null;
        }
        Bitmap bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
        if (bitmap == null || radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] buffer = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            // Rows from pixels into buffer, then columns from buffer back into pixels.
            boxBlur(pixels, buffer, w, h, radius, 1, w);
            boxBlur(buffer, pixels, h, w, radius, w, 1);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Blurs lines of length len, one after the other. Within a line, neighbouring pixels are
     * step apart; consecutive lines start lineStep apart. Edges repeat the outermost pixel.
     */
    private static void boxBlur(int[] in, int[] out, int len, int lines, int radius, int step,
            int lineStep) {
        int div = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int a = 0;
            int r = 0;
            int g = 0;
            int b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[start + clamp(i, len) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < len; i++) {
                out[start + i * step] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8)
                        | (b / div);
                int leaving = in[start + clamp(i - radius, len) * step];
                int entering = in[start + clamp(i + radius + 1, len) * step];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }
}
