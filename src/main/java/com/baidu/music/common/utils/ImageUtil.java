package com.baidu.music.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers for the image manager: resizing with rounded corners, copying, saving and
 * freeing.
 */
public class ImageUtil {

    private static final String TAG = "ImageUtil";

    public static Bitmap revise(Bitmap src, int reqWidth, int reqHeight, int cornerRadius,
            boolean beNice, boolean noRiper) {
        return revise(src, reqWidth, reqHeight, cornerRadius, beNice, noRiper, false);
    }

    /**
     * Brings src to reqWidth x reqHeight and rounds its corners by cornerRadius pixels.
     * <ul>
     * <li>needCut: scales until the requested box is filled and cuts off what stands out on
     * either side, so nothing is stretched;</li>
     * <li>noRiper: without needCut, scales until the image fits into the box, keeping its
     * proportions (the result may be smaller than the box on one side);</li>
     * <li>neither: stretches to the box;</li>
     * <li>beNice: filters while scaling, for a smoother result.</li>
     * </ul>
     * A size below 1 keeps the source size. When nothing is to change, src itself is returned;
     * a null or recycled src gives null.
     */
    public static Bitmap revise(Bitmap src, int reqWidth, int reqHeight, int cornerRadius,
            boolean beNice, boolean noRiper, boolean needCut) {
        if (src == null || src.isRecycled()) {
            return null;
        }
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        if (reqWidth < 1 || reqHeight < 1) {
            reqWidth = srcWidth;
            reqHeight = srcHeight;
        }
        if (reqWidth == srcWidth && reqHeight == srcHeight && cornerRadius <= 0) {
            return src;
        }

        // The part of the source that is used, and the size it is drawn at.
        float left = 0;
        float top = 0;
        float usedWidth = srcWidth;
        float usedHeight = srcHeight;
        int dstWidth = reqWidth;
        int dstHeight = reqHeight;
        float scaleX = (float) reqWidth / srcWidth;
        float scaleY = (float) reqHeight / srcHeight;
        if (needCut) {
            float scale = Math.max(scaleX, scaleY);
            usedWidth = reqWidth / scale;
            usedHeight = reqHeight / scale;
            left = (srcWidth - usedWidth) / 2;
            top = (srcHeight - usedHeight) / 2;
            scaleX = scale;
            scaleY = scale;
        } else if (noRiper) {
            float scale = Math.min(scaleX, scaleY);
            dstWidth = Math.max(1, Math.round(srcWidth * scale));
            dstHeight = Math.max(1, Math.round(srcHeight * scale));
            scaleX = scale;
            scaleY = scale;
        }

        Bitmap.Config config = src.getConfig() != null ? src.getConfig() : Bitmap.Config.ARGB_8888;
        if (cornerRadius > 0) {
            // Corners need transparency.
            config = Bitmap.Config.ARGB_8888;
        }
        Bitmap dst;
        try {
            dst = Bitmap.createBitmap(dstWidth, dstHeight, config);
        } catch (OutOfMemoryError e) {
            LogUtil.e(TAG, "revise, out of memory for " + dstWidth + "x" + dstHeight);
            return null;
        }

        Matrix matrix = new Matrix();
        matrix.setTranslate(-left, -top);
        matrix.postScale(scaleX, scaleY);
        Paint paint = new Paint();
        paint.setFilterBitmap(beNice);
        paint.setAntiAlias(cornerRadius > 0 || beNice);
        Canvas canvas = new Canvas(dst);
        if (cornerRadius > 0) {
            BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            canvas.drawRoundRect(new RectF(0, 0, dstWidth, dstHeight), cornerRadius,
                    cornerRadius, paint);
        } else {
            canvas.drawBitmap(src, matrix, paint);
        }
        return dst;
    }

    /** A mutable copy, or null when src is null or recycled or memory runs out. */
    public static Bitmap copy(Bitmap src) {
        if (src == null || src.isRecycled()) {
            return null;
        }
        try {
            Bitmap.Config config = src.getConfig() != null ? src.getConfig()
                    : Bitmap.Config.ARGB_8888;
            return src.copy(config, true);
        } catch (OutOfMemoryError e) {
            LogUtil.e(TAG, "copy, out of memory");
            return null;
        }
    }

    /**
     * Writes the bitmap to path, as PNG when asPng is set and as JPEG of the given quality
     * (0..100) otherwise. Missing parent folders are made. Returns whether the file was written.
     */
    public static boolean writeToFile(Bitmap bitmap, String path, int quality, boolean asPng) {
        if (bitmap == null || bitmap.isRecycled() || path == null || path.length() == 0) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            boolean ok = bitmap.compress(asPng ? Bitmap.CompressFormat.PNG
                    : Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
            return ok;
        } catch (IOException e) {
            LogUtil.e(TAG, "writeToFile " + path, e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Frees the pixels of a bitmap that is not recycled yet; null is ignored. */
    public static void clear(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
