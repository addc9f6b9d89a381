/*
 * Holds one mutable static flag that starts false and is shared by all readers.
 */
package com.baidu.music.common.config;

public class State {
	/**
	 * 记录是否有推送消息未读
	 */
	public static boolean HAS_NEW_PUSH_MESSAGE = false;
}
