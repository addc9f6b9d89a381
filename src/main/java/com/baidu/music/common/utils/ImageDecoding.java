/*
 * Decodes an image file into a 100x100 thumbnail in two passes that share one static options
 * object. A bounds-only pass reads the size, a power-of-two sample size is picked from it, and a
 * second pass decodes at reduced resolution. Any result that is not exactly 100x100 is then
 * stretched to that size.
 */
package com.baidu.music.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片解码.
 *
 */
public class ImageDecoding {
	public final static int THUMBNAIL_WIDTH = 100;
	public final static int THUMBNAIL_HEIGHT = 100;

	/** 解码选项缓存. */
	private static final BitmapFactory.Options sBitmapOptionsCache = new BitmapFactory.Options();

	/** 初始化解码选项. */
	static {
		// RGB_565 stores two bytes per pixel and has no alpha, which halves memory against
		// ARGB_8888.
		sBitmapOptionsCache.inPreferredConfig = Bitmap.Config.RGB_565;
		sBitmapOptionsCache.inDither = false;
	}

	/**
	 * 获取缩略图.
	 */
	public static Bitmap getBitmap(Context context, String picPath) {
		Bitmap bitmap = null;
		if (picPath != null && picPath.length() != 0) {
			// With inJustDecodeBounds set, decodeFile fills only outWidth/outHeight and returns no
			// pixels.
			sBitmapOptionsCache.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(picPath, sBitmapOptionsCache);

			// Starts from half the size, so sampling stops while the smaller side is still about
			// double the thumbnail. For 800x600: 400x300 gives size 2, 200x150 gives size 4, and
			// 100x75 ends the loop, so the file decodes at about 200x150.
			int w = sBitmapOptionsCache.outWidth >> 1;
			int h = sBitmapOptionsCache.outHeight >> 1;

			int size = 1;
			while (w > THUMBNAIL_WIDTH && h > THUMBNAIL_HEIGHT) {
				w >>= 1;
				h >>= 1;
				size <<= 1;
			}

			sBitmapOptionsCache.inSampleSize = size;
			sBitmapOptionsCache.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(picPath, sBitmapOptionsCache);

			// outWidth/outHeight now hold the decoded size, and the rescale ignores aspect ratio.
			if (bitmap != null
					&& (sBitmapOptionsCache.outWidth != THUMBNAIL_WIDTH || sBitmapOptionsCache.outHeight != THUMBNAIL_HEIGHT)) {
				Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, true);
				// createScaledBitmap can return the same instance when no scaling is needed, and
				// recycling it then would destroy the result.
				if (newBitmap != bitmap) {
					bitmap.recycle();
					bitmap = newBitmap;
				}
			}
		}
		return bitmap;
	}
}
