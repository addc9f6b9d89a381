/*
 * Plays songs from local file paths or content URIs, preparing them synchronously in
 * setDataSource, and brackets start, pause, reset and completion with local-play statistics calls.
 * Engine callbacks are attached only in reset, so completion, error and seek events reach
 * listeners only after reset has run at least once. A load failure is recorded in mIsError and
 * printed; the next start then reports ERROR_INTERNAL instead of playing, until reset clears the
 * flag.
 */
package com.baidu.music.common.player;

import android.content.Context;
import android.net.Uri;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.util.audiocore.AudioPlayer;

import java.io.IOException;

/**
 * 本地文件播放器
 *
 */
public class LocalPlayer extends BaseMusicPlayer {
	private final static String TAG = "LocalPlayer";
	private Context mContext;
	private LogController mLogController;
	/**
	 * Makes onStartPlay fire once per loaded song rather than on every resume after pause; cleared
	 * by reset.
	 */
	private boolean mIsNotifiedStart = false;
	/**
	 * Set when loading fails; start checks it instead of calling the engine.
	 */
	private boolean mIsError = false;
	/**
	 * On completion the same song is reloaded and prepared, so start() can play it again without
	 * another setDataSource(). Failures are printed and mark the player as in error, and completion
	 * is reported even when the reload fails.
	 */
	private AudioPlayer.OnCompletionListener mMediaOnCompletionListener = new AudioPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(AudioPlayer ap) {
			try {
				if (mAudioPlayer != null) {
					mAudioPlayer.reset();
					mIsPrepared = false;
					if (mSong != null) {
						mAudioPlayer.setDataSource(mSong.path);
						mAudioPlayer.prepare();
						setEqualizerEffect();
						mIsPrepared = true;
						//切歌统计
						mLogController.endlocalPlay();
					}
				}
			} catch (IllegalArgumentException e) {
				mIsError = true;
				e.printStackTrace();
			} catch (IllegalStateException e) {
				mIsError = true;
				e.printStackTrace();
			} catch (Throwable e) {
				mIsError = true;
				e.printStackTrace();
			}
			notifyPlayCompleted();
		}
	};

	private AudioPlayer.OnSeekCompleteListener mMediaOnSeekCompleteListener = new AudioPlayer.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(AudioPlayer ap) {
			notifySeekCompleted();
		}
	};

	private AudioPlayer.OnErrorListener mMediaOnErrorListener = new AudioPlayer.OnErrorListener() {
		@Override
		public boolean onError(AudioPlayer ap, int what, int extra) {
			notifyError(what);
			return true;
		}
	};

	public LocalPlayer(Context context) {
		super();
		mContext = context;
		mLogController = LogController.createInstance();
	}

	/**
	 * 设置数据源
	 *
	 * @param song
	 */
	@Override
	public void setDataSource(Song song) {
		LogUtil.d(TAG, "setDataSource");
		try {
			mSong = song;
			// Songs with a database id get stored file details merged in, but their original from
			// value is restored because it feeds the play count below.
			if (mSong.dbId > 0) {
				String from = mSong.from;
				updateSongSource();
				mSong.from = from;
			}

			// An empty path loads nothing and sets no error flag, so a later start goes straight
			// to the engine.
			if (!StringUtils.isEmpty(mSong.path)) {
				//符合处理uri的情况
				if (mSong.path.startsWith("content://")) {
					LogUtil.d(TAG, "setDataSource uri: " + mSong.path);
					mAudioPlayer.setDataSource(mContext, Uri.parse(mSong.path));
				} else {
					mAudioPlayer.setDataSource(mSong.path);
				}
				// prepare blocks, so the song is ready and the equalizer applied before this
				// method returns.
				mAudioPlayer.prepare();
				setEqualizerEffect();
				mIsPrepared = true;
				notifyBufferingUpdate(100);//不支持缓冲也要显示初始缓冲为100

				//统计本地音乐播放量
				LogController.createInstance(mContext).incLocalPlayedNum(mSong.from);
			}
		} catch (IllegalArgumentException e) {
			mIsError = true;
			e.printStackTrace();
		} catch (SecurityException e) {
			mIsError = true;
			e.printStackTrace();
		} catch (IllegalStateException e) {
			mIsError = true;
			e.printStackTrace();
		} catch (IOException e) {
			mIsError = true;
			e.printStackTrace();
		}
	}

	@Override
	public void reset(int reason) {
		// Ends the statistics session for the outgoing song before the base reset clears mSong.
		if (mSong != null && mLogController != null) {
			mLogController.endlocalPlay();
		}
		super.reset(reason);
		// Callbacks are re-attached on every reset, after the engine itself has been reset.
		mAudioPlayer.setOnCompletionListener(mMediaOnCompletionListener);
		mAudioPlayer.setOnErrorListener(mMediaOnErrorListener);
		mAudioPlayer.setOnSeekCompleteListener(mMediaOnSeekCompleteListener);
		mIsNotifiedStart = false;
		mIsPrepared = false;
		mIsError = false;
	}

	private void updateSongSource() {
		LocalController lc = new LocalController(mContext);
		BaiduMp3MusicFile bmmf = lc.getBaiduMp3FileByMusicInfoId(mSong.dbId);
		if (mSong != null && bmmf != null) {
			mSong.updateInfoFrom(bmmf);
		}
	}

	@Override
	public void start() {
		LogUtil.d(TAG, "start, mIsError: " + mIsError);
		if (mIsError) {
			notifyError(ERROR_INTERNAL);
		} else {
			super.start();
			if (!mIsNotifiedStart) {
				notifyStartPlay();
				mIsNotifiedStart = true;
			}
			//开始统计
			if (mSong != null) {
				mLogController.resumeLocalPlay();//恢复本地音频播放
			}
		}
	}

	@Override
	public void pause() {
		super.pause();
		//统计暂停
		if (mSong != null) {
			mLogController.pauseLocalPlay();//暂停本地播放统计
		}
	}
}
