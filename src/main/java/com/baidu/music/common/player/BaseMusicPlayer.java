/*
 * Wraps a single audiocore AudioPlayer as the shared base for the app's music players: most
 * playback calls are forwarded to it with debug logging, while this class keeps the current Song,
 * its id and a prepared flag. Subclasses report playback events through the protected notify
 * methods, which call whichever listener was registered. Equalizer, surround and replay-gain
 * settings are derived from saved preferences, the wired-headset state and the current song's own
 * values, with defaults when no song is set. Because of that, setEqualizerEffect gives
 * song-specific results only once a song has been set, as LocalPlayer does right after preparing.
 */
package com.baidu.music.common.player;

import android.content.Context;
import android.media.AudioManager;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.equalizer.EqualizerController;
import com.baidu.util.audiocore.AudioPlayer;
import com.ixderex.mp3.oemc.android.TingApplication;

/**
 * 此类不单独工作，而是作为其它MusicPlayer的基类
 *
 */
public class BaseMusicPlayer {
	private final static String TAG = "BaseMusicPlayer";
	/**
	 * Reported to the error listener when the engine throws on start, and by LocalPlayer when it
	 * refuses to start after a failed load.
	 */
	public static final int ERROR_INTERNAL = -101;
	/**
	 * Set only by subclasses once a source is prepared; the base reset clears the song but leaves
	 * this flag to them.
	 */
	protected boolean mIsPrepared = false;
	/**
	 * -1 means no song; setDataSource(null) clears mSong but keeps the previous id.
	 */
	protected long mSongId = -1;
	protected OnPreparedListener mOnPreparedListener;
	protected OnCompletionListener mOnCompletionListener;
	protected OnStartPlayListener mOnStartPlayListener;
	protected OnSeekCompleteListener mOnSeekCompleteListener;
	protected OnErrorListener mOnErrorListener;
	protected OnBufferingUpdateListener mOnBufferingUpdateListener;
	protected OnPlayStateChangedListener mOnPlayStateChangedListener;
	/**
	 * Created with the object and never reassigned in the code shown, so every method here and in
	 * LocalPlayer acts on the same engine.
	 */
	protected AudioPlayer mAudioPlayer = new AudioPlayer();
	protected Song mSong;

	public BaseMusicPlayer() {
		super();
	}

	public int getAudioSessionId() {
		LogUtil.d(TAG, "getAudioSessionId()");
		return mAudioPlayer.getAudioSessionId();
	}

	public void setAudioSessionId(int sessionId) {
		LogUtil.d(TAG, "setAudioSessionId(), sessionId: " + sessionId);
		mAudioPlayer.setAudioSessionId(sessionId);
	}

	public int getCurrentPosition() {
		return mAudioPlayer.getCurrentPosition();
	}

	public int getDuration() {
		return mAudioPlayer.getDuration();
	}

	/**
	 * 获取当前加载歌曲的进度，100表示加载完毕
	 */
	public int getLoadingProgress() {
		// The base player does no streaming, so it always reports fully loaded; subclasses that
		// buffer can override this.
		return 100;
	}

	public boolean isPlaying() {
		return mAudioPlayer.isPlaying();
	}

	public boolean isPrepared() {
		return mIsPrepared;
	}

	/**
	 * 播放暂停
	 */
	public void pause() {
		LogUtil.d(TAG, "pause()");
		mAudioPlayer.pause();
	}

	public void prepareAsync() {
		LogUtil.d(TAG, "prepareAsync()");
		mAudioPlayer.prepareAsync();
	}

	public void release() {
		LogUtil.d(TAG, "release()");
		mAudioPlayer.release();
	}

	/**
	 * 复位MusicPlayer
	 */
	public void reset(int reason) {
		// Clears the song and its id but keeps listeners and the prepared flag; reason is unused
		// here and only available to overrides.
		LogUtil.d(TAG, "reset()");
		mAudioPlayer.reset();
		mSong = null;
		mSongId = -1;
	}

	public void seekTo(int msec) {
		LogUtil.d(TAG, "seekTo(), msec: " + msec);
		mAudioPlayer.seekTo(msec);
	}

	public void setDataSource(Song song) {
		// Only records the song; unlike LocalPlayer's override it neither opens nor prepares any
		// audio.
		mSong = song;
		if (song != null) {
			mSongId = song.songId;
		}
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		mOnBufferingUpdateListener = listener;
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		mOnSeekCompleteListener = listener;
	}

	public void setOnStartPlayListener(OnStartPlayListener listener) {
		mOnStartPlayListener = listener;
	}

	public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
		mOnPlayStateChangedListener = listener;
	}

	/**
	 * sets volume
	 */
	public void setVolume(int volume) {
		LogUtil.d(TAG, "setVolume(), volume: " + volume);
		// The same value is sent for both left and right channels.
		mAudioPlayer.setVolume(volume, volume);
	}

	public void setWakeMode(Context context, int mode) {
		LogUtil.d(TAG, "setWakeMode()");
		mAudioPlayer.setWakeMode(context, mode);
	}

	public void start() {
		LogUtil.d(TAG, "start()");
		// Any Throwable from the engine, including errors, becomes an ERROR_INTERNAL callback
		// instead of reaching the caller.
		try {
			mAudioPlayer.start();
		} catch (Throwable e) {
			notifyError(ERROR_INTERNAL);
		}
	}

	public void stop() {
		LogUtil.d(TAG, "stop()");
		mAudioPlayer.stop();
	}

	public void setEQLevels(int[] levels) {
		LogUtil.d(TAG, "setEQLevels: " + levels);
		mAudioPlayer.setEQLevels(levels);
	}

	public void useEQPreset(short preset) {
		LogUtil.d(TAG, "useEQPreset: " + preset);
		// -1 first applies the current song's equalizer type and -2 first loads the saved custom
		// levels; in both cases the raw value is then still passed to useEQPreset, and any other
		// value is passed straight through.
		if (preset == -1) {
			mAudioPlayer.useEQPreset(getEqualizerType());
		} else if (preset == -2) {
			mAudioPlayer.setEQLevels(EqualizerController.getCustomLevels());
		}
		mAudioPlayer.useEQPreset(preset);
	}

	public void setSurroundLevel(short level) {
		LogUtil.d(TAG, "setSurroundLevel: " + level);
		// The caller's level is mapped through EqualizerController before it reaches the engine.
		mAudioPlayer.setSurroundLevel((short) EqualizerController.getSurroundLevel(level));
	}

	public void setEQBandLevel(int band, int level) {
		LogUtil.d(TAG, "setEQBandLevel, band: " + band + ", level: " + level);
		// Both values are narrowed to short, so anything outside the short range wraps.
		mAudioPlayer.setEQBandLevel((short) band, (short) level);
	}

	public void getEQBandLevelRange(int[] range) {
		mAudioPlayer.getEQBandLevelRange(range);
		LogUtil.d(TAG, "getEQBandLevelRange: " + range);
	}

	public void getSurroundLevelRange(int[] range) {
		mAudioPlayer.getSurroundLevelRange(range);
	}

	public void enableEffect(int nEffectType, boolean bEnable) {
		LogUtil.d(TAG, "enableEffect, nEffectType: " + nEffectType + ", bEnable: " + bEnable);
		mAudioPlayer.enableEffect(nEffectType, bEnable);

		// Only the replay gain effect needs extra setup when enabled: the current song's gain
		// is pushed right away. Disabling sends no level.
		if (bEnable) {
			switch (nEffectType) {
			case AudioPlayer.EFFECT_REPLAYGAIN:
				// Taken from the current song, or 177 when no song is set.
				short level = getReplayGainLevel();
				mAudioPlayer.setReplayGain(level);
				break;
			default:
				break;
			}
		}
	}

	public void enableAllEffect(boolean enabled) {
		LogUtil.d(TAG, "enableAllEffect, enabled: " + enabled);
		// The engine takes a bypass flag, so enabling all effects means passing false.
		mAudioPlayer.bypassResumeAllEffects(!enabled);
	}

	public void setReplayGain(short level) {
		LogUtil.d(TAG, "setReplayGain, level: " + level);
		mAudioPlayer.setReplayGain(level);
	}

	public short getEQNumberOfBands() {
		return mAudioPlayer.getEQNumberOfBands();
	}

	public void getFreqData(int datacount, int[] data) {
		mAudioPlayer.getFreqData(datacount, data);
	}

	public void getFreqValueRange(int[] range) {
		mAudioPlayer.getFreqValueRange(range);
	}

	public void setEqualizerEffect() {
		LogUtil.d(TAG, "setEqualizerEffect");

		PreferencesController mPreferencesController = new PreferencesController(TingApplication.getAppContext());

		// -2 is the saved custom setting; any other saved value falls back to a preset derived
		// from the current song.
		if (mPreferencesController.getEqulaizerLevel() == -2) {//自定义
			setEQLevels(EqualizerController.getCustomLevels());
		} else {
			LogUtil.d(TAG, "useEQPreset: " + getEqualizerType());
			useEQPreset(getEqualizerType());
		}


		AudioManager audiomanage = (AudioManager) TingApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
		// With a wired headset the saved surround level applies; without one the level mapped from
		// 0 is used.
		if (audiomanage.isWiredHeadsetOn()) {
			mAudioPlayer.setSurroundLevel((short) EqualizerController.getSurroundLevel());
		} else {
			mAudioPlayer.setSurroundLevel((short) EqualizerController.getSurroundLevel(0));
		}

		PreferencesController preferencesController = new PreferencesController(TingApplication.getAppContext());
		// Replay gain is sent only when the preference is on; otherwise no gain value is pushed
		// here.
		if (preferencesController.isReplayGainEnabled()) {
			setReplayGain(getReplayGainLevel());
		}

		// Runs last, so the overall bypass state follows the preference after all levels have been
		// set.
		enableAllEffect(preferencesController.isEqualizerEnabled());
	}

	private short getEqualizerType() {
		// Falls back to the engine's default preset when no song is set.
		short eqType = AudioPlayer.DEFAULT_PRESET;
		if (mSong != null) {
			eqType = (short) EqualizerController.getEqualizerType(mSong.equalizerType);
		}
		return eqType;
	}

	/**
	 * Uses 177 when no song is set; otherwise the song's stored replay-gain value is mapped
	 * through EqualizerController.
	 */
	private short getReplayGainLevel() {
		short level = 177;
		if (mSong != null) {
			level = (short) EqualizerController.getReplayGainLevel(mSong.replayGainLevel);
		}
		return level;
	}

	/**
	 * Each notify method does nothing when its listener is unset, so subclasses can call them
	 * unconditionally.
	 */
	protected void notifyBufferingUpdate(int percent) {
		if (mOnBufferingUpdateListener != null) {
			mOnBufferingUpdateListener.onBufferingUpdate(percent);
		}
	}

	protected void notifyError(int errorCode) {
		if (mOnErrorListener != null) {
			mOnErrorListener.onError(errorCode);
		}
	}

	protected void notifyPlayCompleted() {
		if (mOnCompletionListener != null) {
			mOnCompletionListener.onCompletion();
		}
	}

	protected void notifySeekCompleted() {
		if (mOnSeekCompleteListener != null) {
			mOnSeekCompleteListener.onSeekComplete();
		}
	}

	/**
	 * Passes the current song, which is null if nothing was set since the last reset.
	 */
	protected void notifyStartPlay() {
		if (mOnStartPlayListener != null) {
			mOnStartPlayListener.onStartPlay(mSong);
		}
	}

	protected void notifyPlayStateChanged() {
		if (mOnPlayStateChangedListener != null) {
			mOnPlayStateChangedListener.onPlayStateChanged();
		}
	}

	// //////////
	// Interface definitions
	// //////////

	public static interface OnBufferingUpdateListener {
		/**
		 * 缓冲比率改变
		 *
		 * @param percent
		 */
		public void onBufferingUpdate(int percent);
	}

	public static interface OnCompletionListener {
		/**
		 * 完成播放
		 */
		public void onCompletion();
	}

	public static interface OnErrorListener {
		/**
		 * 错误发生
		 *
		 * @param what
		 */
		public void onError(int what);
	}

	public static interface OnPreparedListener {
		/**
		 * 准备好，也就是可以进入播放中
		 */
		public void onPrepared();
	}

	public static interface OnSeekCompleteListener {
		/**
		 * 拖动进度完成
		 */
		public void onSeekComplete();
	}

	/**
	 * 播放状态改变
	 */
	public static interface OnPlayStateChangedListener {
		public void onPlayStateChanged();
	}

	public static interface OnStartPlayListener {
		/**
		 * 开始播放
		 *
		 * @param song
		 */
		public void onStartPlay(Song song);
	}
}
