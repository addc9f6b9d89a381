/*
 * Defines a single shared string constant, which the compiler inlines into code that uses it.
 */
package com.baidu.music.common.config;

public class AladdinConfig {
	public static final String ALADDIN_FINISH_INTENT = "aladdin_finish_intent";
}
