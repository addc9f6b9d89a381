/*
 * Turns a string of hex digits back into text. The string is reversed, each pair of digits becomes
 * one char, and each char is XORed with the key's chars in turn. Input of odd length gives an
 * empty string.
 */
package com.baidu.music.common.security;

import java.io.UnsupportedEncodingException;

/*
 * 解密音乐地址
 */
public class DecodeMusicUrl {
	public static final String key = "ttencode)%!$";

	public static char ASCToC16(char asc) {
		// Maps a digit or lowercase hex letter to its value, e.g. 'c' gives 12 and '7' gives 7.
		return (char) ((asc >= 'a' ? asc - 'a' + 10 : asc - '0'));
	}

	public static String decode(String key, String encodeString) {
		if (encodeString.length() % 2 == 0) {
			String getString = "";
			char[] cCode = new char[encodeString.length() / 2];
			StringBuilder encodeStringBuffer = new StringBuilder(encodeString);
			encodeString = encodeStringBuffer.reverse().toString();
			int j = 0;
			for (int i = 0; i < encodeString.length() / 2; i++) {
				// 反转后每对字符中第二个为高四位
				char low = encodeString.charAt(j++);
				char high = encodeString.charAt(j++);
				cCode[i] = (char) ((ASCToC16(high) << 4) + ASCToC16(low));
				cCode[i] = (char) (cCode[i] ^ key.charAt(i % key.length()));
			}
			getString = new String(cCode);
			try {
				getString = new String(getString.getBytes("iso8859-1"), "");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return getString;
		} else {
			return "";
		}
	}
}
