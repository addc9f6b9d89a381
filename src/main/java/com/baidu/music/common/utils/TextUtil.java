/*
 * Null-or-blank check that, after trimming, also counts the literal text "null" as empty.
 */
package com.baidu.music.common.utils;

public class TextUtil {

	public static boolean isEmpty(String str) {
		if (str==null) {
			return true;
		}

		str = str.trim();
		if (str.length() == 0  || str.equals("null")) {
			return true;
		}
		
		return false;
	}
}
