/*
 * Returns true only for a non-null string with at least one character.
 */
package com.baidu.share;

/**
 * 工具类
 */
public class StringUtils2 {

	static boolean isNotEmpty(String str) {
		if (str != null && str.length() > 0) {
			return true;
		}
		return false;
	}
}
