/*
 * Holds global debug flags, feature settings and path strings as static fields. The fields that
 * are not final, such as DEBUG_MODE and ENCODING, can be reassigned at run time, and every later
 * reader sees the new value.
 */
package com.baidu.music.common.config;

import java.io.File;

public class Config {

	public static boolean DEBUG_MODE = true;
	public static boolean DEBUG_FOR_MONKEY = false;
	public static boolean DEBUG_FOR_MONKEY_ONLINE_ONLY = false;
	public static boolean DEBUG_FOR_MONKEY_ONLINE_ONLY_NO_TOP = false;
	public static boolean DEBUG_FOR_MONKEY_ONLINE_ONLY_NO_PLAYER = false;
	public static final String SOFTWARE_RECOMMEND_FORBID_CHANNEL = "1316a"; // 此渠道号的推荐应用不提供下载
	public static boolean USE_ANIMAION = true; // 是否使用动画

	public static final String PATH_IMAGE = "image";
	public static final String PATH_IMAGE_FILE_FOCUS = "focus";
	/**
	 * Built once when the class loads. On a system whose separator is / this yields
	 * "/image/focus".
	 */
	public static final String PATH_IMAGE_FOCUS = File.separator
			+ PATH_IMAGE + File.separator + PATH_IMAGE_FILE_FOCUS;

	public static String ENCODING = "UTF-8";
}
