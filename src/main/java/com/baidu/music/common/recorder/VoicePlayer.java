/*
 * Plays one voice clip at a time through a single MediaPlayer shared by the whole process, and
 * reports each end of playback through OnPlayCompleteListener. Each caller registers its listener
 * before playing. The previously registered one is kept, so when a new clip or a length query
 * interrupts an active clip, the older caller is told its clip ended. isPlaying and isPuased are
 * set by hand and drive those interrupt checks, not the player's own state. While interception is
 * on, playVoice plays nothing and only reports completion.
 */
package com.baidu.music.common.recorder;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class VoicePlayer {

	private MediaPlayer mediaPlayer;

	private String voicePath;

	private boolean isPlaying = false;

	private boolean isPuased = false;

	private OnPlayCompleteListener onPlayCompleteListener;

	private OnPlayCompleteListener prePlayCompleteListener;

	private Context mContext;

	private static VoicePlayer self;

	private boolean resumeMainMusicPlayer = false;

	// 是否拦截播放
	private boolean intercept = false;

	private VoicePlayer(Context context) {
		mContext = context;
	}

	/**
	 * The first context passed in is kept; later calls return the same instance whatever context
	 * they pass.
	 */
	public static VoicePlayer getVoicePlayer(Context context) {
		if (self == null) {
			self = new VoicePlayer(context);
		}
		return self;
	}

	public void playVoice(String path) {

		// Completion is reported at once, so the caller is notified even though nothing plays.
		if (intercept) {
			if (onPlayCompleteListener != null) {
				onPlayCompleteListener.onPlayComplte();
			}
			return;
		}

		if (null == path) {
			if (onPlayCompleteListener != null) {
				onPlayCompleteListener.onPlayComplte();
			}
			return;
		}
		Log.d("Voice", path);
		this.voicePath = path;

		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		} else {
			if (this.isPaused() || this.isPlaying()) {
				if (resumeMainMusicPlayer) {
					resumeMainMusicPlayer = stopVoice(true, true);
				}
				if (prePlayCompleteListener != null) {
					prePlayCompleteListener.onPlayComplte();
				}
			}
			// reset returns the player to its idle state, which setDataSource requires before
			// taking a new source.
			mediaPlayer.reset();
			this.isPuased = false;
		}

		try {
			mediaPlayer.setDataSource(path);
			// prepare blocks the calling thread until the clip is ready.
			mediaPlayer.prepare();
			mediaPlayer.start();
			this.isPlaying = true;

			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							if (isPlaying) {
								isPlaying = false;
							}
							if (onPlayCompleteListener != null) {
								onPlayCompleteListener.onPlayComplte();
							}
						}
					});
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					if (isPlaying) {
						isPlaying = false;
					}
					if (onPlayCompleteListener != null) {
						onPlayCompleteListener.onPlayComplte();
					}
					return false;// return false的时候会触发mediaPlayer.setOnCompletionListener
				}
			});
		} catch (Exception e) {
			if (onPlayCompleteListener != null) {
				onPlayCompleteListener.onPlayComplte();
			}
			e.printStackTrace();
		}
	}

	public void pauseVoice() {
		if (mediaPlayer != null && mediaPlayer.isPlaying() && !this.isPuased) {
			try {
				this.isPuased = true;
				this.isPlaying = false;
				mediaPlayer.pause();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public void resumeVoice() {
		if (mediaPlayer != null && this.isPuased) {
			try {
				this.isPuased = false;
				this.isPlaying = true;
				mediaPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 停止语音播放
	 * 
	 * @param resumeMainMusicPlayer
	 *            不需要恢复主Player的播放状态
	 */
	public boolean stopVoice(boolean... resumeMainMusicPlayer) {
		this.voicePath = null;
		boolean success = false;

		if (resumeMainMusicPlayer.length > 0) {
			boolean noResume = resumeMainMusicPlayer[0];
		}

		if (mediaPlayer != null) {
			try {
				this.isPlaying = false;
				this.isPuased = false;
				mediaPlayer.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 回调播放完毕 , 当要继续播放主音乐的时候就屏蔽回调
			if (resumeMainMusicPlayer.length < 2) {
				if (onPlayCompleteListener != null) {
					onPlayCompleteListener.onPlayComplte();
				}
			}
		}
		return success;
	}

	public int getVoiceLength(String path) {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		} else if (this.isPaused() || this.isPlaying()) {
			// Stopping here fires the current listener, because stopVoice is called with no flags,
			// and the previous listener is told its clip ended too.
			this.stopVoice();
			if (prePlayCompleteListener != null) {
				prePlayCompleteListener.onPlayComplte();
			}
		}

		int duration = 0;
		// Any active clip was stopped above, clearing both flags, so this branch always runs and
		// loads the clip into the shared player without starting it.
		if (!this.isPaused() && !this.isPlaying()) {
			mediaPlayer.reset();
			try {
				mediaPlayer.setDataSource(path);
				mediaPlayer.prepare();
				duration = mediaPlayer.getDuration();
				// Milliseconds become whole seconds by integer division, so 4999 ms gives 4.
				duration = duration / 1000;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Lengths over 90 seconds or below zero fall back to 15; a clip of 125000 ms gives 125 and
		// is reported as 15.
		if (duration > 15 * 6 || duration < 0) {
			duration = 15;
		}
		return duration;
	}

	/**
	 * 拦截
	 * 
	 * @param intercept
	 */
	public synchronized void interceptPlay(boolean intercept) {
		this.intercept = intercept;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public boolean isPaused() {
		return isPuased;
	}

	// 获取播放路径
	public String getPlayingVoicePath() {
		return voicePath;
	}

	/**
	 * 记录前一个
	 * 
	 * @param onPlayCompleteListener
	 */
	public void setOnPlayCompleteListener(
			OnPlayCompleteListener onPlayCompleteListener) {
		// Only a non-null current listener moves to prePlayCompleteListener, so clearing with null
		// and then registering again keeps the listener from before the null.
		if (this.onPlayCompleteListener != null) {
			this.prePlayCompleteListener = this.onPlayCompleteListener;
		}
		this.onPlayCompleteListener = onPlayCompleteListener;
	}

	/**
	 * 判断播放条是否是最新的
	 * 
	 * @param onPlayCompleteListener
	 */
	public boolean isSelf(OnPlayCompleteListener onPlayCompleteListener) {
		// Compares by identity, so a caller can check whether it is still the latest one to
		// register.
		return this.onPlayCompleteListener != null
				&& onPlayCompleteListener == this.onPlayCompleteListener;
	}

	/**
	 * 语音播放完毕监听接口
	 */
	public interface OnPlayCompleteListener {

		public void onPlayComplte();
	}
}
