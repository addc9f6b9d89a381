/*
 * Static wrappers that read, set, raise and lower the music stream volume through AudioManager,
 * fetching the service from the given context on every call.
 */
package com.baidu.music.common.utils;

import android.content.Context;
import android.media.AudioManager;

/**
 * 音量管理工具
 * 
 * 
 */
public class VolumeUtil {

	public static void setStreamVolume(Context context, int volume) {
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// 0 ANDed with any mask is 0, so flags is always 0: the change plays no sound and shows no
		// volume UI.
		int flags = 0 & ~AudioManager.FLAG_PLAY_SOUND
				& ~AudioManager.FLAG_SHOW_UI;
		// The volume is in stream steps, bounded by getMaxVolume rather than a percentage.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, flags);
	}

	public static int getStreamVolume(Context context) {
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		return am.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public static int getMaxVolume(Context context) {
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		return am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	public static void increaseVolume(Context context) {
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		int flags = 0 & ~AudioManager.FLAG_PLAY_SOUND
				& ~AudioManager.FLAG_SHOW_UI;
		// Moves the volume by one step, with the same zero flags as setStreamVolume.
		am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, flags);
	}

	public static void decreaseVolume(Context context) {
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		int flags = 0 & ~AudioManager.FLAG_PLAY_SOUND
				& ~AudioManager.FLAG_SHOW_UI;
		am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, flags);
	}
}
