/*
 * Compile-time feature switches. Each one is a final boolean literal, so code guarded by it is
 * fixed at build time, and changing a switch requires recompiling the code that uses it.
 */
package com.baidu.music.common.config;

public class PMSwitch {
	/**
	 * 是否打开下载
	 * 耳机控制
	 * 定时休眠
	 */
	public final static boolean OPEN_DOWNLOAD = true;
	public final static boolean OPEN_HEADSET = true;
	public final static boolean OPEN_SLEEP = true;

	/**
	 * 是否开启通知功能
	 */
	public final static boolean OPEN_NOTIFICATION = true;
	/**
	 * 是否打开 新浪微博  SSO分享功能开关
	 */
	public final static boolean OPEN_SINA_SSO = true;
}
