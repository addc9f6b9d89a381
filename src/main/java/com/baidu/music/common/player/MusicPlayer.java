/*
 * Routes playback commands to one of two backing players: an online one for online songs and a
 * local one for everything else. The public control methods record a status, drop conflicting
 * pending commands and post a message. handleMessageImpl later runs the matching *Impl method
 * against mCurrentPlayer through mHandler. The listener setters keep a copy of each listener so
 * resetImpl can reattach them whenever setDataSource switches players. Queries, volume and
 * sound-effect calls skip the handler and go straight to mCurrentPlayer on the caller's thread.
 */
package com.baidu.music.common.player;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.baidu.music.common.utils.handler.CustomHandler;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.equalizer.EqualizerController;
import com.ixderex.mp3.oemc.android.TingApplication;

public class MusicPlayer {

    /**
     * Within this class only STATUS_UNINITED (the start value), STATUS_PLAYING, STATUS_PAUSE,
     * STATUS_INITED and STATUS_RELEASE are ever assigned to mStatus.
     */
    public static final int STATUS_UNINITED = 0;
    public static final int STATUS_BUFFING = 1;
    public static final int STATUS_INITED = 2;
    public static final int STATUS_PLAYING = 3;
    public static final int STATUS_PAUSE = 4;
    public static final int STATUS_RELEASE = 5;
    public static final int STATUS_ERROR = 6;

    public static final int ERROR_NO_URL = -100;
    public static final int ERROR_INTERNAL = -101;
    public static final int ERROR_DOWNLOAD = -102;
    public static final int ERROR_NO_LOGIN = -1000;
    public static final int ERROR_FORIGN_IP = -1001;
    public static final int ERROR_ONLINE_ID = -1002;
    public static final int ERROR_SHOW_URL = -1003;
    public static final int ERROR_UNAVAILABLE_BMMF = 1;

    /**
     * Reason codes passed to reset and on to the backing player's reset; setDataSourceImpl always
     * uses REASON_USER_END.
     */
    public static final int REASON_USER_END = 0;
    public static final int REASON_COMPLETED = 1;
    public static final int REASON_ERROR = 2;

    /**
     * Used as Message.what values, so removeMessages can cancel pending commands of one kind.
     */
    private static final int COMMAND_SETDATASOURCE = 1;
    private static final int COMMAND_START = 2;
    private static final int COMMAND_PAUSE = 3;
    private static final int COMMAND_RELEASE = 4;
    private static final int COMMAND_SEEK = 6;
    private static final int COMMAND_RESET = 7;
    private static final int COMMAND_STOP = 8;

    /**
     * Set when a command is requested, before the handler runs it, so it reflects the last request
     * rather than what the backing player has done.
     */
    protected int mStatus = STATUS_UNINITED;
    /**
     * Cached listeners: resetImpl reattaches them to whichever player becomes current, so a switch
     * between online and local keeps callbacks wired.
     */
    private BaseMusicPlayer.OnPreparedListener mOnPreparedListener;
    private BaseMusicPlayer.OnCompletionListener mOnCompletionListener;
    private BaseMusicPlayer.OnErrorListener mOnErrorListener;
    private BaseMusicPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    private BaseMusicPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    private BaseMusicPlayer.OnStartPlayListener mOnStartPlayListener;
    private BaseMusicPlayer.OnPlayStateChangedListener mOnPlayStateChangedListener;
    /**
     * Set only after a data source is applied; null until then, which makes the equalizer and
     * replay gain getters fall back to fixed values.
     */
    private Song mPlayingSong;

    /**
     * Each queued command is handed to handleMessageImpl.
     */
    protected CustomHandler mHandler = new CustomHandler("player") {

        @Override
        public void handleMessage(Message msg) {
            handleMessageImpl(msg);
        }
    };

    private void handleMessageImpl(Message msg) {
        // Only START and PAUSE notify the play-state listener, and only after the backing call has
        // returned.
        switch (msg.what) {
        case COMMAND_SETDATASOURCE:
            setDataSourceImpl((Song) msg.obj);
            break;

        case COMMAND_START:
            startImpl();
            notifyPlayStateChanged();
            break;

        case COMMAND_PAUSE:
            pauseImpl();
            notifyPlayStateChanged();
            break;

        case COMMAND_RELEASE:
            releaseImpl();
            break;

        case COMMAND_SEEK:
            seekToImpl(msg.arg1);
            break;

        case COMMAND_RESET:
            resetImpl(msg.arg1);
            break;

        case COMMAND_STOP:
            stopImpl();
            break;

        default:
            break;
        }
    }

    private BaseMusicPlayer mOnlinePlayer;
    private BaseMusicPlayer mLocalPlayer;
    /**
     * Always one of the two players above; it begins as the local player until a song is set.
     */
    private BaseMusicPlayer mCurrentPlayer;

    public MusicPlayer(Context context) {
        mLocalPlayer = new LocalPlayer(context);
        mOnlinePlayer = new OnlinePlayer(context);
        mCurrentPlayer = mLocalPlayer;
    }

    private void setDataSourceImpl(Song song) {
        // The player is chosen from the song type before reset, so the reset and listener
        // reattachment happen on the player that will play the song. A null song throws here on
        // the handler, not in setDataSource.
        if (song.type == Song.TYPE_ONLINE) {
            mCurrentPlayer = mOnlinePlayer;
        } else {
            mCurrentPlayer = mLocalPlayer;
        }
        resetImpl(REASON_USER_END);
        mCurrentPlayer.setDataSource(song);
        mPlayingSong = song;
    }

    /**
     * implement in private thread
     */
    private void startImpl() {
        mCurrentPlayer.start();
    }

    /**
     * implement in private thread
     * 
     * @param msec
     */
    private void seekToImpl(int msec) {
        mCurrentPlayer.seekTo(msec);
        // The broadcast is sent once seekTo returns, separately from any seek-complete listener.
        TingApplication.getAppContext().sendBroadcast(new Intent("com.ixderex.mp3.seek.complete"));
    }

    private void pauseImpl() {
        mCurrentPlayer.pause();
    }

    private void releaseImpl() {
        mCurrentPlayer.release();
    }

    private void stopImpl() {
        mCurrentPlayer.stop();
    }

    /**
     * Reattaches all seven cached listeners after reset, including null ones, so a listener set
     * while the other player was current also reaches this one.
     */
    private void resetImpl(int reason) {
        mCurrentPlayer.reset(reason);
        mCurrentPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
        mCurrentPlayer.setOnCompletionListener(mOnCompletionListener);
        mCurrentPlayer.setOnErrorListener(mOnErrorListener);
        mCurrentPlayer.setOnPreparedListener(mOnPreparedListener);
        mCurrentPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);
        mCurrentPlayer.setOnStartPlayListener(mOnStartPlayListener);
        mCurrentPlayer.setOnPlayStateChangedListener(mOnPlayStateChangedListener);
    }

    /**
     * Call this method to set song.
     */
    public void setDataSource(Song song) {
        Message msg = mHandler.obtainMessage(COMMAND_SETDATASOURCE, song);
        mHandler.sendMessage(msg);
    }

    /**
     * Call this method to start playing music.
     */
    public void start() {
        // Pending START, PAUSE and STOP messages are dropped so only the latest of them runs. For
        // example, pause() then start() before the handler runs leaves only START. Queued seeks
        // and data sources are kept.
        mStatus = STATUS_PLAYING;
        mHandler.removeMessages(COMMAND_START);
        mHandler.removeMessages(COMMAND_PAUSE);
        mHandler.removeMessages(COMMAND_STOP);
        mHandler.sendEmptyMessage(COMMAND_START);
    }

    public void pause() {
        mStatus = STATUS_PAUSE;
        mHandler.removeMessages(COMMAND_START);
        mHandler.removeMessages(COMMAND_PAUSE);
        mHandler.removeMessages(COMMAND_STOP);
        mHandler.sendEmptyMessage(COMMAND_PAUSE);
    }

    /**
     * Call this method to reset player, all state currently will be released.
     */
    public void reset(int reason) {
        // Clears every pending message, including a queued setDataSource or seek, before queuing
        // the reset.
        mStatus = STATUS_INITED;
        mHandler.removeCallbacksAndMessages(null);
        Message msg = mHandler.obtainMessage(COMMAND_RESET, reason, 0);
        mHandler.sendMessage(msg);
    }

    public void release() {
        // Like reset, this discards everything still queued, so no later command runs after
        // release unless it is posted again.
        mStatus = STATUS_RELEASE;
        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessage(COMMAND_RELEASE);
    }

    public void seekTo(int msec) {
        // Consecutive seeks merge: seekTo(1000) then seekTo(5000) before the handler runs performs
        // only the 5000 ms seek. mStatus is left unchanged.
        mHandler.removeMessages(COMMAND_SEEK);
        Message msg = mHandler.obtainMessage(COMMAND_SEEK);
        msg.arg1 = msec;
        mHandler.sendMessage(msg);
    }

    public void stop() {
        // Cancels the same three commands as start and pause but leaves mStatus unchanged.
        mHandler.removeMessages(COMMAND_START);
        mHandler.removeMessages(COMMAND_PAUSE);
        mHandler.removeMessages(COMMAND_STOP);
        Message msg = mHandler.obtainMessage(COMMAND_STOP);
        mHandler.sendMessage(msg);
    }

    public int getCurrentPosition() {
        // Read directly on the caller's thread; while a setDataSource is still queued, this
        // reports the previous player.
        return mCurrentPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mCurrentPlayer.getDuration();
    }

    public boolean isPlaying() {
        return mCurrentPlayer.isPlaying();
    }

    public void setOnPreparedListener(BaseMusicPlayer.OnPreparedListener listener) {
        // Applied at once to the current player; the other player receives it at the next
        // resetImpl.
        mOnPreparedListener = listener;
        mCurrentPlayer.setOnPreparedListener(listener);
    }

    public void setOnCompletionListener(BaseMusicPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
        mCurrentPlayer.setOnCompletionListener(listener);
    }

    public void setOnErrorListener(BaseMusicPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
        mCurrentPlayer.setOnErrorListener(listener);
    }

    public void setOnSeekCompleteListener(BaseMusicPlayer.OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
        mCurrentPlayer.setOnSeekCompleteListener(listener);
    }

    public void setOnBufferingUpdateListener(BaseMusicPlayer.OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
        mCurrentPlayer.setOnBufferingUpdateListener(listener);
    }

    public void setOnStartPlayListener(BaseMusicPlayer.OnStartPlayListener listener) {
        mOnStartPlayListener = listener;
        mCurrentPlayer.setOnStartPlayListener(listener);
    }

    public void setOnPlayStateChangedListener(BaseMusicPlayer.OnPlayStateChangedListener listener) {
        mOnPlayStateChangedListener = listener;
        mCurrentPlayer.setOnPlayStateChangedListener(listener);
    }

    public void setVolume(int volume) {
        mCurrentPlayer.setVolume(volume);
    }

    protected void notifyError(int errcode) {
        // Each notify helper does nothing when its listener is null.
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(errcode);
        }
    }

    protected void notifyBufferingUpdate(int percent) {
        if (mOnBufferingUpdateListener != null) {
            mOnBufferingUpdateListener.onBufferingUpdate(percent);
        }
    }

    protected void notifyCompletion() {
        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion();
        }
    }

    protected void notifySeekCompleted() {
        if (mOnSeekCompleteListener != null) {
            mOnSeekCompleteListener.onSeekComplete();
        }
    }

    protected void notifyPrepared() {
        if (mOnPreparedListener != null) {
            mOnPreparedListener.onPrepared();
        }
    }

    protected void notifyPlayStateChanged() {
        if (mOnPlayStateChangedListener != null) {
            mOnPlayStateChangedListener.onPlayStateChanged();
        }
    }

    protected short getEqualizerType() {
        // With no song yet, the fixed value 99 is returned without calling EqualizerController.
        return mPlayingSong != null ? (short) EqualizerController
                .getEqualizerType(mPlayingSong.equalizerType)
                : (short) 99;
    }

    protected short getReplayGainLevel() {
        // Falls back to 177 when no song has been set; otherwise the song's level goes through
        // EqualizerController and is narrowed to short.
        return mPlayingSong != null ? (short) EqualizerController
                .getReplayGainLevel(mPlayingSong.replayGainLevel)
                : (short) 177;
    }

    public void useEQpreset(int type) {
        // The int is narrowed to short, so values outside the short range wrap.
        mCurrentPlayer.useEQPreset((short) type);
    }

    public void setSurroundLevel(int level) {
        mCurrentPlayer.setSurroundLevel((short) level);
    }

    public void enableEffect(int mode, boolean bEnable) {
        mCurrentPlayer.enableEffect(mode, bEnable);
    }

    /**
     * 设置音效
     */
    public void setEqualizerEffect() {
        // Runs on the caller's thread against mCurrentPlayer, so it applies to whichever player
        // the latest processed setDataSource chose.
        PreferencesController mPreferencesController = new PreferencesController(
                TingApplication.getAppContext());

        // A stored level of -2 takes the custom band-levels branch. Any other value uses the
        // preset for the playing song, or 99 when there is none.
        if (mPreferencesController.getEqulaizerLevel() == -2) {
            // 自定义音效
            mCurrentPlayer.setEQLevels(EqualizerController.getCustomLevels());
        } else {
            mCurrentPlayer.useEQPreset(getEqualizerType());
        }

        // 环绕音效
        mCurrentPlayer.setSurroundLevel((short) (EqualizerController.getSurroundLevel()));

        // 音量恒定
        PreferencesController preferencesController = new PreferencesController(
                TingApplication.getAppContext());
        // When replay gain is disabled no call is made here, so a gain set earlier is not cleared
        // by this method.
        if (preferencesController.isReplayGainEnabled()) {
            mCurrentPlayer.setReplayGain(getReplayGainLevel());
        }
        // The master switch is applied last, after the per-effect settings, whichever branch set
        // them.
        mCurrentPlayer.enableAllEffect(preferencesController.isEqualizerEnabled());
    }

    /**
     * The current player fills the caller's array; its required length is set by that player.
     */
    public void getEQBandLevelRange(int[] range) {
        mCurrentPlayer.getEQBandLevelRange(range);
    }

    public void getSurroundLevelRange(int[] range) {
        mCurrentPlayer.getSurroundLevelRange(range);
    }

    public void enableAllEffect(boolean bEnabled) {
        mCurrentPlayer.enableAllEffect(bEnabled);
    }

    public void setEQBandLevel(int band, int level) {
        mCurrentPlayer.setEQBandLevel(band, level);
    }

    public short getEQNumberOfBands() {
        return mCurrentPlayer.getEQNumberOfBands();
    }

    public void getFreqData(int arraysize, int[] value) {
        mCurrentPlayer.getFreqData(arraysize, value);
    }

    public void getFreqValueRange(int[] freqrange) {
        mCurrentPlayer.getFreqValueRange(freqrange);
    }

    public int getLoadingProgress() {
        // Passed straight through from the current player; its value before a song is set depends
        // on that player.
        return mCurrentPlayer.getLoadingProgress();
    }

    public boolean isPrepared() {
        return mCurrentPlayer.isPrepared();
    }
}
