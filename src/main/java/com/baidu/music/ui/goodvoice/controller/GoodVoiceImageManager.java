package com.baidu.music.ui.goodvoice.controller;

import android.graphics.BitmapFactory;

/**
 * Image sizing for the good-voice pictures.
 */
public class GoodVoiceImageManager {

	/** No limit, for either argument of computeSampleSize. */
	public static final int UNCONSTRAINED = -1;

	/**
	 * The inSampleSize that decodes the image measured in options (inJustDecodeBounds) with its
	 * smaller side still at least minSideLength and at most maxNumOfPixels pixels. Up to 8 the
	 * result is a power of two, above that a multiple of 8. Example: a 2000x1500 image with
	 * (-1, 384000) gives 4 (500x375 = 187500 pixels).
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		int lowerBound = (maxNumOfPixels == UNCONSTRAINED) ? 1
				: (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == UNCONSTRAINED) ? 128
				: (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		if (upperBound < lowerBound) {
			// the pixel limit wins over the side limit
			return lowerBound;
		}
		if (maxNumOfPixels == UNCONSTRAINED && minSideLength == UNCONSTRAINED) {
			return 1;
		} else if (minSideLength == UNCONSTRAINED) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}
}
