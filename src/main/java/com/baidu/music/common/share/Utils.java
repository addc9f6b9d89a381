package com.baidu.music.common.share;

public class Utils {
	/**
	 * True for a non-null string with at least one character.
	 */
	public static boolean isNotEmpty(String str) {
		return str != null && str.length() > 0;
	}
}
