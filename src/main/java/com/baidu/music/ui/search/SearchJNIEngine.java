/*
 * Lazily creates one shared JNI object on first request, then returns it afterwards.
 */
package com.baidu.music.ui.search;

import cn.thinkit.libtmfe.test.JNI;

public class SearchJNIEngine {
	
	private static JNI mVREngine = null;

	public static JNI getEngineInstance() {
		if (mVREngine == null)
			mVREngine = new JNI();
		return mVREngine;
	}
}
