/*
 * Forwards equalizer, balance, surround, bass and preset settings to an optional AudioPlayer,
 * narrowing each int argument to short before the call. The player can be supplied at construction
 * or later through setAudioPlayer. While it is null, the setters leave playback untouched. Preset
 * effects are identified by the AUDIO_EFFECT_* codes, which also index the display names in
 * PRESET_EFFECT_NAMES used for logging.
 */
package com.baidu.util.audiocore;

import com.baidu.music.common.utils.LogUtil;

public class Equalizer {
	
    private static final String TAG = "Equalizer";
    
	private AudioPlayer mAudioPlayer;
	
	public Equalizer() {
		
	}
	
	public Equalizer(AudioPlayer player) {
		mAudioPlayer = player;
	}
	
	public void setAudioPlayer(AudioPlayer player) {
		mAudioPlayer = player;
	}
	
	public static final int AUDIO_EFFECT_NONE      = 0;
	public static final int AUDIO_EFFECT_POP       = 1;
	public static final int AUDIO_EFFECT_ROCK      = 2;
	public static final int AUDIO_EFFECT_METAL     = 3;
	public static final int AUDIO_EFFECT_JAZZ      = 4;
	public static final int AUDIO_EFFECT_DANCE     = 5;
	public static final int AUDIO_EFFECT_CLASSICAL = 6;
	public static final int AUDIO_EFFECT_FOLK      = 7;
	public static final int AUDIO_EFFECT_HIPHOP    = 8;
	public static final int AUDIO_EFFECT_LOUNGE    = 9;
	public static final int AUDIO_EFFECT_BRUCE     = 10;
	public static final int AUDIO_EFFECT_ACOUSTIC  = 11;
	public static final int AUDIO_EFFECT_BASS_BOOST= 12;
	public static final int AUDIO_EFFECT_VOICE     = 13;
	/**
	 * Indexed directly by the AUDIO_EFFECT_* codes 0 to 13, so its length of 14 must grow together
	 * with any new code.
	 */
	public static final String[] PRESET_EFFECT_NAMES = new String[14];
	static {
		PRESET_EFFECT_NAMES[AUDIO_EFFECT_NONE]       = "无";
		PRESET_EFFECT_NAMES[AUDIO_EFFECT_POP]        = "流行";
		PRESET_EFFECT_NAMES[AUDIO_EFFECT_ROCK]       = "摇滚";
		PRESET_EFFECT_NAMES[AUDIO_EFFECT_METAL]      = "金属";
		PRESET_EFFECT_NAMES[AUDIO_EFFECT_JAZZ]       = "爵士";
		PRESET_EFFECT_NAMES[AUDIO_EFFECT_DANCE]      = "舞曲";
		PRESET_EFFECT_NAMES[AUDIO_EFFECT_CLASSICAL]  = "古典";
		PRESET_EFFECT_NAMES[AUDIO_EFFECT_FOLK]       = "民谣";
		PRESET_EFFECT_NAMES[AUDIO_EFFECT_HIPHOP]     = "嘻哈";
		PRESET_EFFECT_NAMES[AUDIO_EFFECT_LOUNGE]     = "沙发音乐";
		PRESET_EFFECT_NAMES[AUDIO_EFFECT_BRUCE]      = "布鲁斯";
		PRESET_EFFECT_NAMES[AUDIO_EFFECT_ACOUSTIC]   = "原声音乐";
		PRESET_EFFECT_NAMES[AUDIO_EFFECT_BASS_BOOST] = "低音增强";
		PRESET_EFFECT_NAMES[AUDIO_EFFECT_VOICE]      = "人声";
	}
	
	/**
	 * 设置频段band的增益值
	 * @param band 频段
	 * @param level 增益值
	 */
	public void setEQBandLevel(int band, int level) {
		if (mAudioPlayer != null) {
			// The casts keep only the low 16 bits, so values outside the short range wrap; for
			// example 40000 becomes -25536.
			mAudioPlayer.setEQBandLevel((short)band, (short)level);
		}
	}
	
	public void setEQPreampLevel(int level) {
	}
	
	public void setBalanceLevel(int level) {
		if (mAudioPlayer != null) {
			mAudioPlayer.setBalanceLevel((short)level);
		}
	}
	
	public void setSurroundLevel(int level) {
		if (mAudioPlayer != null) {
			mAudioPlayer.setSurroundLevel((short)level);
		}
	}
	
	public void setBassLevel(int level) {
		if (mAudioPlayer != null) {
			mAudioPlayer.setBassLevel((short)level);
		}
	}
	
	/**
	 * 设置音效
	 * @param effect 音效，取值为AUDIO_EFFECT_*常量之一
	 */
	public void setAudioEffect(int effect) {
		// effect is used as an array index before the null check, so a value outside 0..13 throws
		// ArrayIndexOutOfBoundsException even when no player is set.
		LogUtil.d(TAG, "setAudioEffect : " + PRESET_EFFECT_NAMES[effect]);
		if (mAudioPlayer != null) {
			LogUtil.d(TAG, "setAudioEffect 2 : " + PRESET_EFFECT_NAMES[effect]);
			// The effect code is passed through unchanged as the preset number, so the player's
			// preset numbering must follow the AUDIO_EFFECT_* order.
			mAudioPlayer.useEQPreset((short)effect);
		}
	}
}
