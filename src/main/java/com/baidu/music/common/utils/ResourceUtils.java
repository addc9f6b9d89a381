/*
 * Static helpers that resolve strings, drawables and asset text through one Context held in a
 * static field. setContext() must run before the getters, because they dereference mMainContext
 * directly and a null field throws NullPointerException. getRoundedCornerBitmap() needs no
 * context: it scales a bitmap and masks it with a rounded rectangle.
 */
package com.baidu.music.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

public class ResourceUtils {

	/**
	 * Shared by every getter; replaced by each call to setContext().
	 */
	private static Context mMainContext;
	
	public static void setContext(Context aContext)
	{
		mMainContext = aContext;
	}

	public static String getString(int aResource)
	{
		return mMainContext.getString(aResource);
	}

	public static Drawable getDrawable(int aResource)
	{
		return mMainContext.getResources().getDrawable(aResource);
	}

	/**
	 * Reads an asset file as a UTF-8 string; returns null on failure.
	 */
	public static String getStringFromFile(String aFile)
	{
		String ret = null;
		try
		{
			InputStream inputStream = mMainContext.getAssets().open(aFile);
			int Length = inputStream.available();
			byte [] buffer = new byte [Length];
			inputStream.read(buffer);
			inputStream.close();
			// The bytes are decoded as UTF-8 whatever the platform charset is.
			ret = new String(buffer, "UTF-8");
		}
		catch (IOException e)
		{
			// Only IOException is caught; the method then returns null.
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Scales the bitmap to the given size and clips it to a rounded rectangle.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap aBitmap, int aWidth, int aHeight, int aRadius, int aColor)
	{

	    // Scales to exactly aWidth by aHeight, so the aspect ratio is not kept.
	    Bitmap resizeBitmap = Bitmap.createScaledBitmap(aBitmap, aWidth, aHeight, true);
		Bitmap ret = Bitmap.createBitmap(aWidth, aHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(ret);

		final int color = aColor;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, aWidth, aHeight);
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		// Clears the new ARGB_8888 bitmap to fully transparent, so pixels outside the rounded
		// shape stay transparent.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// Draws the mask. Under SRC_IN only this shape's alpha carries through, so aColor's alpha
		// sets the opacity while its RGB does not appear.
		canvas.drawRoundRect(rectF, aRadius, aRadius, paint);

		// SRC_IN keeps source pixels only where the destination, the rounded rectangle, has alpha,
		// which clips the image to that shape.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(resizeBitmap, rect, rect, paint);

		return ret;
	}
}
