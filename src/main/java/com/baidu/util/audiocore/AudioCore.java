/*
 * Stub lifecycle hooks that report success without doing any work.
 */
package com.baidu.util.audiocore;

public class AudioCore {
	
	static boolean InitAudioCore() {
		return true;
	}
	
	static boolean UninitAudioCore() {
		return true;
	}
}
