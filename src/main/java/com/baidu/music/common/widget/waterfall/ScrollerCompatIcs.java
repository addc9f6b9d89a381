/*
 * Reads a Scroller's current velocity on Ice Cream Sandwich and later, and returns 0 on older
 * platforms that lack the call.
 */
package com.baidu.music.common.widget.waterfall;

import android.annotation.TargetApi;
import android.os.Build;
import android.widget.Scroller;

class ScrollerCompatIcs {
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static float getCurrVelocity(Scroller scroller) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return scroller.getCurrVelocity();
		}
		return 0;
	}
}
