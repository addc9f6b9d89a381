package com.baidu.util.audiocore;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class AudioPlayer {
    static {
        System.loadLibrary("audiocore");
        // Runs once per class load and must follow loadLibrary, because native_init is resolved
        // from that library.
        native_init();
    }

    private final static String TAG = "AudioPlayer";
    public static final boolean LOGGABLE = true;
    public static final boolean WMAGABLE = true;
    private boolean mIsPlaying;
    private EventHandler mEventHandler;
    /**
     * EventHandler treats 0 as "native player released" and drops events.
     */
    private int mNativeContext;     // accessed by native methods
    private int mListenerContext;   // accessed by native methods
    private PowerManager.WakeLock mWakeLock = null;
    private boolean mStayAwake;

    private AudioTrack mAudioTrack; // AudioTrack player
    int mStreamtype = AudioManager.STREAM_MUSIC;
    private int mBufferSize = 0;    // AudioTrack buffer
    /**
     * mStartPos is the position base for getCurrentPosition. mStartPosTem holds a requested seek
     * until the native side confirms it.
     */
    private int mStartPos = 0;
    private int mStartPosTem = 0;
    private int mSessionID = 0;
    /**
     * Stays at this default until start() reads the native render rate.
     */
    private int mSampleRateInHz = 44100;
    private boolean mFirstFrame = false;

    private RenderHandlerThread mRenderThread;
    private Handler mRenderhandler;

    private long mAudioTrackSum = 0;
    private long mAudioTrackSumStart = 0;
    private int mBytePerSec = 0;

    /**
     * Default constructor.
     * <p>
     * When done with the AudioPlayer, you should call {@link #release()}, to
     * free the resources.
     * </p>
     */
    public AudioPlayer() {
        /*
         * Native setup requires a weak reference to our object.
         */
        mIsPlaying = false;

        // Callbacks go to the creating thread's looper when it has one, otherwise to the main
        // looper. With neither, events are dropped.
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        // render thread
        mRenderThread = new RenderHandlerThread("render");
        mRenderThread.start();
        // getLooper() blocks until the thread has started, so start() must come first. Render
        // messages are handled by RenderHandlerThread.handleMessage.
        mRenderhandler = new Handler(mRenderThread.getLooper(), mRenderThread);

        // Native code holds only a weak reference, so it does not keep this player alive.
        // postEventFromNative unwraps it.
        native_setup(new WeakReference<AudioPlayer>(this));

        int load = 0;
        // load is always 1 here, so SetPlayerFlag(1) is always called.
        load += 1;

        if (load != 0) {
            SetPlayerFlag(load);
        }
    }

    /**
     * Sets the data source as a content Uri.
     *
     * @param context
     *            the Context to use when resolving the Uri
     * @param uri
     *            the Content URI of the data you want to play
     * @throws IllegalStateException
     *             if it is called in an invalid state
     */
    public void setDataSource(Context context, Uri uri) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException {
        AudioLog.v(TAG, "setDataSource start ");
        String scheme = uri.getScheme();
        // No scheme or a file scheme is treated as a plain path and skips the content resolver.
        if (scheme == null || scheme.equals("file")) {
            setDataSource(uri.getPath());
            return;
        }

        AssetFileDescriptor fd = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            fd = resolver.openAssetFileDescriptor(uri, "r");
            if (fd == null) {
                AudioLog.v(TAG, "setDataSource end fd=null");
                return;
            }
            // Note: a negative declared length means the whole file.
            if (fd.getDeclaredLength() < 0) {
                setDataSource(fd.getFileDescriptor());
            } else {
                setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                        fd.getDeclaredLength());
            }
            // The finally block closes fd even on this success path. The FileDescriptor overloads
            // let the caller close it once they return.
            return;
        } catch (SecurityException ignored) {
        } catch (IOException ignored) {
        } finally {
            if (fd != null) {
                fd.close();
            }
        }

        AudioLog.d(TAG, "Couldn't open file on client side, trying server side");

        setDataSource(uri.toString());
        AudioLog.v(TAG, "setDataSource end ");
    }

    /**
     * Sets the data source (FileDescriptor) to use. It is the caller's
     * responsibility to close the file descriptor. It is safe to do so as soon
     * as this call returns.
     *
     * @param fd
     *            the FileDescriptor for the file you want to play
     * @throws IllegalStateException
     *             if it is called in an invalid state
     * @throws IllegalArgumentException
     *             if fd is not a valid FileDescriptor
     * @throws IOException
     *             if fd can not be read
     */
    public void setDataSource(FileDescriptor fd) throws IOException, IllegalArgumentException,
            IllegalStateException {
        // Offset 0 with a length of Integer.MAX_VALUE covers the whole file from its start.
        setDataSource(fd, 0, 2147483647L);
    }

    /**
     * Prepares the player for playback synchronously. After setting the
     * datasource, you need to either call prepare() or prepareAsync(). For
     * streams, you should call prepareAsync(), which returns immediately,
     * rather than blocking until enough data has been buffered.
     *
     * @throws IllegalStateException
     *             if it is called in an invalid state
     */
    public void prepare() throws IOException, IllegalStateException {
        // Counters are reset only if the native prepare returns. If it throws, the previous
        // position state remains.
        _prepare();
        mStartPos = 0;
        mAudioTrackSum = 0;
        mAudioTrackSumStart = 0;
        mIsPlaying = false;
        // Arms the one-time MEDIA_INFO_RENDER_START event for the first rendered chunk.
        mFirstFrame = true;
    }

    /**
     * Prepares the player for playback asynchronously. After setting the
     * datasource, you need to either call prepare() or prepareAsync(). For
     * streams, you should call prepareAsync(), which returns immediately,
     * rather than blocking until enough data has been buffered.
     *
     * @throws IllegalStateException
     *             if it is called in an invalid state
     */
    public void prepareAsync() throws IllegalStateException {
        _prepareAsync();
        mStartPos = 0;
        mAudioTrackSum = 0;
        mAudioTrackSumStart = 0;
        mIsPlaying = false;
        mFirstFrame = true;
    }

    /**
     * Starts or resumes playback. If playback had previously been paused,
     * playback will continue from where it was paused. If playback had been
     * stopped, or never started before, playback will start at the beginning.
     *
     * @throws IllegalStateException
     *             if it is called in an invalid state
     */
    public void start() throws IllegalStateException {
        AudioLog.v(TAG, "start start ");
        stayAwake(true);
        int sampleRateInHz = getRenderSampleRate();
        mSampleRateInHz = sampleRateInHz;
        int channel = getRenderChannels();
        int byteperPerSample = getRenderBitsPerSample();
        // Bytes per second derived from the native render format, with bits converted to bytes.
        // Example: 44100 Hz * 2 channels * 16 bits / 8 = 176400. getCurrentPosition divides by
        // this value.
        int bytepersec = sampleRateInHz * channel * byteperPerSample / 8;
        mBytePerSec = bytepersec;

        // Any channel count other than 1 is opened as stereo.
        if (channel == 1)
            channel = AudioFormat.CHANNEL_OUT_MONO;
        else
            channel = AudioFormat.CHANNEL_OUT_STEREO;

        // The track is always opened as 16-bit PCM, whatever bit depth the renderer reported. Only
        // mBytePerSec above uses the reported depth.
        byteperPerSample = AudioFormat.ENCODING_PCM_16BIT;

        int minBufSize = AudioTrack.getMinBufferSize(sampleRateInHz, channel,
                byteperPerSample);
        AudioLog.v(TAG, "minBufSize = " + minBufSize);
        // The visualizer buffer is sized from the platform minimum before the native engine
        // starts.
        _setVisualBuffer(minBufSize);
        _start();
        // A track kept by pause() is reused, so resuming skips buffer sizing. A new track is built
        // only after stop(), reset() or release() has cleared it.
        if (mAudioTrack == null) {
            synchronized (this) {
                // The buffer ceiling is the larger of the platform minimum and half a second of
                // audio. The request is then eight times the minimum, capped at that ceiling.
                int maxBufSize = ((minBufSize > (bytepersec / 2)) ? minBufSize
                        : (bytepersec / 2));
                int targetminBufSize = minBufSize * 8;

                targetminBufSize = (targetminBufSize > maxBufSize) ? maxBufSize
                        : targetminBufSize;
                AudioLog.v(TAG, "bytepersec = " + bytepersec);
                AudioLog.v(TAG, "maxBufSize = " + maxBufSize);
                AudioLog.v(TAG, "minBufSize = " + targetminBufSize);
                // Rounds up to the next multiple of 1024, and an exact multiple still gains a full
                // 1024. Example: minBufSize 14144 at 176400 bytes/s gives ceiling 88200. 8 * 14144
                // = 113152 is capped to 88200, which becomes (86 + 1) * 1024 = 89088.
                targetminBufSize = ((targetminBufSize / 1024) + 1) * 1024;
                AudioLog.v(TAG, "minBufSize = " + targetminBufSize);

                // A non-zero session id needs the seven-int AudioTrack constructor, which is
                // looked up by reflection. Any failure leaves mAudioTrack null, and the plain
                // constructor below is used without the session.
                if (mSessionID != 0) {
                    try {
                        Class<?> c = Class
                                .forName("android.media.AudioTrack");
                        Class<?> parameterTypes[] = new Class[] { Integer.TYPE,
                                Integer.TYPE, Integer.TYPE, Integer.TYPE,
                                Integer.TYPE, Integer.TYPE, Integer.TYPE };
                        Constructor<?> con = c.getDeclaredConstructor(parameterTypes);

                        mAudioTrack = (AudioTrack) con.newInstance(mStreamtype,
                                sampleRateInHz, channel, byteperPerSample,
                                targetminBufSize, AudioTrack.MODE_STREAM, mSessionID);
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (mAudioTrack == null) {
                    mAudioTrack = new AudioTrack(mStreamtype, sampleRateInHz,
                            channel, byteperPerSample, targetminBufSize,
                            AudioTrack.MODE_STREAM);
                }

                // mBufferSize caps each render read and is the latency subtracted in
                // getCurrentPosition and getFreqData, so it must match the size the track was
                // built with.
                mBufferSize = targetminBufSize;
                mAudioTrackSumStart = 0;
            }
        }
        // play() runs on every start(), for a new track and for one resumed from pause.
        mAudioTrack.play();
        if (mRenderhandler != null) {
            // Removing first ensures at most one RENDER_START is queued when start() is called
            // repeatedly.
            mRenderhandler.removeMessages(RENDER_START);
            mRenderhandler.sendEmptyMessage(RENDER_START);
        }

        mIsPlaying = true;
        AudioLog.v(TAG, "start end ");
    }

    /**
     * Stops playback after playback has been stopped or paused.
     *
     * @throws IllegalStateException
     *             if the internal player engine has not been initialized.
     */
    public void stop() throws IllegalStateException {
        AudioLog.v(TAG, "stop start ");
        stayAwake(false);
        // The track is torn down and rendering stopped before the native engine stops, so the
        // render thread is not left pulling from a stopped engine.
        releaseAudiotrack();
        _stop();
        mIsPlaying = false;
        mFirstFrame = false;
        AudioLog.v(TAG, "stop end ");
    }

    /**
     * Pauses playback. Call start() to resume.
     *
     * @throws IllegalStateException
     *             if the internal player engine has not been initialized.
     */
    public void pause() throws IllegalStateException {
        AudioLog.v(TAG, "pause start ");
        stayAwake(false);
        // Pause keeps mAudioTrack, so start() can resume it without rebuilding. Only rendering is
        // halted.
        if (mRenderhandler != null) {
            mRenderhandler.removeMessages(RENDER_STOP);
            mRenderhandler.sendEmptyMessage(RENDER_STOP);
        }
        if (mAudioTrack != null) {
            mAudioTrack.pause();
        }
        _pause();
        mIsPlaying = false;
        AudioLog.v(TAG, "pause end ");
    }

    /**
     * Set the low-level power management behavior for this AudioPlayer.
     *
     * <p>
     * The parameter is a combination of {@link android.os.PowerManager} wake
     * flags. Use of this method requires
     * {@link android.Manifest.permission#WAKE_LOCK} permission. By default, no
     * attempt is made to keep the device awake during playback.
     * </p>
     *
     * @param context
     *            the Context to use
     * @param mode
     *            the power/wake mode to set
     * @see android.os.PowerManager
     */
    public void setWakeMode(Context context, int mode) {
        AudioLog.v(TAG, "setWakeMode start ");
        boolean washeld = false;
        // Replacing the wake lock keeps its held state: a held lock is released here and the new
        // one is acquired below.
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                washeld = true;
                mWakeLock.release();
            }
            mWakeLock = null;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(mode | PowerManager.ON_AFTER_RELEASE, AudioPlayer.class.getName());
        // Not reference counted, so one release() undoes any number of acquire() calls made by
        // stayAwake.
        mWakeLock.setReferenceCounted(false);
        if (washeld) {
            mWakeLock.acquire();
        }
        AudioLog.v(TAG, "setWakeMode end ");
    }

    /**
     * Without setWakeMode this only records the flag, and no lock is taken.
     */
    private void stayAwake(boolean awake) {
        AudioLog.v(TAG, "stayAwake start ");
        if (mWakeLock != null) {
            if (awake && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            } else if (!awake && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
        mStayAwake = awake;
        AudioLog.v(TAG, "stayAwake end ");
    }

    /**
     * Checks whether the AudioPlayer is playing.
     *
     * @return true if currently playing, false otherwise
     */
    public boolean isPlaying() {
        boolean iResult = false;

        // Reports false whenever no track exists, even if mIsPlaying was left true.
        if (mAudioTrack != null) {
            iResult = mIsPlaying;
        } else {
            iResult = false;
        }

        return iResult;
    }

    /**
     * Seeks to specified time position.
     *
     * @param msec
     *            the offset in milliseconds from the start to seek to
     * @throws IllegalStateException
     *             if the internal player engine has not been initialized
     */
    public void seekTo(int msec) throws IllegalStateException {
        AudioLog.v(TAG, "seekTo start " + msec);
        // Negative offsets are ignored without error or callback.
        if (msec >= 0) {
            mStartPosTem = msec;
            _seekTo(msec);
        }
        AudioLog.v(TAG, "seekTo end ");
    }

    /**
     * Gets the current playback position.
     *
     * @return the current position in milliseconds
     */
    public int getCurrentPosition() {
        int iResult = 0;

        if (mAudioTrack != null) {
            try {
                int sampleRate = mSampleRateInHz; // 每秒采样率
                long lAudioTrackByte = mAudioTrackSum - mAudioTrackSumStart; // audiotrack当前播放字节
                if (lAudioTrackByte >= mBufferSize) {
                    lAudioTrackByte = lAudioTrackByte - mBufferSize;
                }
                // Bytes written since the last seek are converted to milliseconds and added to the
                // seek target. Once at least mBufferSize bytes are written, that many are
                // subtracted as still queued in the track. Example: mStartPos 0, 1000000 bytes
                // written, mBufferSize 89088, mBytePerSec 176400 gives 910912 * 1000 / 176400 =
                // 5163, and 6163 after the correction below.
                iResult = mStartPos + (int) (lAudioTrackByte * 1000 / mBytePerSec);
                if (iResult > 0) {
                    iResult += 1000; // 时间修正
                }
            } catch (Exception e) {
                AudioLog.e(TAG, e.toString());
            }
        }

        // The result is never below 1, so callers never see 0 or a negative position.
        if (iResult <= 0) {
            iResult = 1;
        }

        return iResult;
    }

    /**
     * Gets the duration of the file.
     *
     * @return the duration in milliseconds
     */
    public native int getDuration();

    /**
     * Releases resources associated with this AudioPlayer object. It is
     * considered good practice to call this method when you're done using the
     * AudioPlayer.
     */
    public void release() {
        AudioLog.v(TAG, "release start ");
        stayAwake(false);
        // Must run while mRenderhandler is still set, because it posts RENDER_STOP through it.
        releaseAudiotrack();
        if (mRenderThread != null) {
            // Quitting the looper ends the render thread. The handler is nulled next so no further
            // render messages are posted.
            mRenderThread.getLooper().quit();
        }
        mRenderThread = null;
        mRenderhandler = null;
        mOnPreparedListener = null;
        mOnBufferingUpdateListener = null;
        mOnCompletionListener = null;
        mOnSeekCompleteListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;

        // Native resources are freed last, after the track and render thread no longer need them.
        _release();
        AudioLog.v(TAG, "release end ");
    }

    private void releaseAudiotrack() {
        if (mRenderhandler != null) {
            mRenderhandler.removeMessages(RENDER_STOP);
            mRenderhandler.sendEmptyMessage(RENDER_STOP); // 使用流程的方式停止
        }
        // Holding the player lock keeps the render thread from writing during teardown. The render
        // thread checks for null under the same lock.
        synchronized (this) {
            if (mAudioTrack != null) {
                // Pause before flush, because AudioTrack.flush only discards data while paused or
                // stopped. Stop and release follow.
                mAudioTrack.pause();
                mAudioTrack.flush();
                mAudioTrack.stop();
                mAudioTrack.release();

                mAudioTrack = null;
            }
        }
    }

    /**
     * Resets the AudioPlayer to its uninitialized state. After calling this
     * method, you will have to initialize it again by setting the data source
     * and calling prepare().
     */
    public void reset() {
        AudioLog.v(TAG, "reset start ");
        stayAwake(false);
        releaseAudiotrack();
        _reset();
        // Discards events the native side queued before the reset, so stale callbacks are not
        // delivered.
        mEventHandler.removeCallbacksAndMessages(null);
        mStartPos = 0;
        mAudioTrackSumStart = 0;
        mIsPlaying = false;
        mFirstFrame = false;
        AudioLog.v(TAG, "reset end ");
    }

    /**
     * Like the session id, this applies only to the next track start() creates.
     */
    public void setAudioStreamType(int streamtype) {
        mStreamtype = streamtype;
    }

    /**
     * Returns 0 when no track exists or the reflective call fails.
     */
    public int getAudioSessionId() {
        int iResult = 0;
        if (mAudioTrack != null) {
            try {
                Class<?> c = mAudioTrack.getClass();
                Method method = c.getDeclaredMethod("getAudioSessionId");
                iResult = ((Integer) method.invoke(mAudioTrack)).intValue();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return iResult;
    }

    /**
     * Takes effect only when start() next creates a track. A track that already exists keeps its
     * session.
     */
    public void setAudioSessionId(int sessionId) {
        mSessionID = sessionId;
    }

    @Override
    protected void finalize() {
        native_finalize();
    }

    public static final int EFFECT_VOLUME = 1;
    public static final int EFFECT_EQ = 2;
    public static final int EFFECT_BALANCE = 3;
    public static final int EFFECT_VIRTUALIZER = 4;
    public static final int EFFECT_BASSBOOST = 5;
    public static final int EFFECT_PRESETREVERB = 6;
    public static final int EFFECT_VISUALIZER = 7;
    public static final int EFFECT_AGC = 8;
    public static final int EFFECT_REPLAYGAIN = 9;

    public static final int PARAM_NUM_INDEXS = 0;
    public static final int PARAM_LEVEL_RANGE = 1;
    public static final int PARAM_LEVEL = 2;
    public static final int PARAM_CENTER_FREQ = 3;
    public static final int PARAM_BAND_FREQ_RANGE = 4;
    public static final int PARAM_GET_BAND = 5;
    public static final int PARAM_CURRENT_PRESET = 6;
    public static final int PARAM_GET_NUM_OF_PRESETS = 7;
    public static final int PARAM_PREAMP_LEVEL = 8;

    public static final int DEFAULT_PRESET = 99;

    public native boolean isLooping();

    public native void setLooping(boolean looping);

    public native void setDataSource(String path) throws IOException, IllegalArgumentException,
            IllegalStateException;

    public native void setDataSource(FileDescriptor fd, long offset, long length) throws IOException,
            IllegalArgumentException, IllegalStateException;

    public native void _prepare() throws IOException, IllegalStateException;

    public native void _prepareAsync() throws IllegalStateException;

    public native boolean _isPlaying();

    private native void _setVisualBuffer(int SizeInBytes);

    private native void _getFreqData(int SizeInBytes, int datacount,
            int[] data);

    private native void _pause() throws IllegalStateException;

    private native void _stop() throws IllegalStateException;

    private native void _seekTo(int msec) throws IllegalStateException;

    private native void _start() throws IllegalStateException;

    private native int getRenderSampleRate();

    private native int getRenderChannels();

    private native int getRenderBitsPerSample();

    private native int getRenderBuffer(int SizeInBytes, byte[] buffer);

    private native void _release();

    private native void _reset();

    public native void getFreqValueRange(int[] range);

    public native void bypassResumeAllEffects(boolean bypass);

    public native void enableEffect(int audioEffect, boolean enable);

    public native short getEffectParam(int audioEffect, int id, short defaultValue);

    public native void setEffectParam(int audioEffect, int id, short index, short value);

    public native void getEffectParamRange(int audioEffect, int id, int[] range);

    public static native void SetPlayerFlag(int flag);

    /**
     * Gets version info.
     *
     * @return version the AudioPlayer version
     */
    public static native String getVersion();

    /**
     * Native levels are hundredths and are scaled to floats here. range needs at least three
     * elements.
     */
    public void getVolumeRange(float[] range) {
        int[] ranges = new int[3];
        getEffectParamRange(EFFECT_VOLUME, PARAM_LEVEL_RANGE, ranges);
        range[0] = ranges[0] / 100.0f;
        range[1] = ranges[1] / 100.0f;
        range[2] = ranges[2] / 100.0f;
    }

    public float getVolume() {
        short value = getEffectParam(EFFECT_VOLUME, PARAM_LEVEL, (short) -1);
        return value / 100.0f;
    }

    public void setVolume(float volume) {
        // The float is truncated to hundredths, for example 0.555 becomes 55.
        short value = (short) (volume * 100);
        setEffectParam(EFFECT_VOLUME, PARAM_LEVEL, (short) -1, value);
    }

    public short getEQNumberOfBands() {
        return getEffectParam(EFFECT_EQ, PARAM_NUM_INDEXS, (short) -1);
    }

    public void getEQBandLevelRange(int[] rang) {
        getEffectParamRange(EFFECT_EQ, PARAM_LEVEL_RANGE, rang);
    }

    public void setEQBandLevel(short index, short value) {
        setEffectParam(EFFECT_EQ, PARAM_LEVEL, index, value);
    }

    public short getEQBandLevel(short index) {
        return getEffectParam(EFFECT_EQ, PARAM_LEVEL, index);
    }

    public int getEQCenterFreq(short index) {
        return getEffectParam(EFFECT_EQ, PARAM_CENTER_FREQ, index);
    }

    public short getEQNumberOfPresets() {
        return getEffectParam(EFFECT_EQ, PARAM_GET_NUM_OF_PRESETS, (short) -1);
    }

    public short getEQCurrentPreset() {
        return getEffectParam(EFFECT_EQ, PARAM_CURRENT_PRESET, (short) -1);
    }

    /**
     * Names cover presets 0 to 9 and DEFAULT_PRESET (99). Any other value yields an empty string.
     */
    public String getEQPresetName(short preset) {
        String name = "";
        switch (preset) {
            case 0:
                name = "None";
                break;
            case 1:
                name = "Pop";
                break;
            case 2:
                name = "Rock";
                break;
            case 3:
                name = "Classical";
                break;
            case 4:
                name = "Jazz";
                break;
            case 5:
                name = "Folk";
                break;
            case 6:
                name = "Voice";
                break;
            case 7:
                name = "Dance";
                break;
            case 8:
                name = "Treble Boost";
                break;
            case 9:
                name = "Bass Boost";
                break;
            case DEFAULT_PRESET:
                name = "Default";
                break;
            default:
                name = "";
                break;
        }

        return name;
    }

    public void useEQPreset(short preset) {
        setEffectParam(EFFECT_EQ, PARAM_CURRENT_PRESET, (short) -1, preset);
    }

    public short getEQPreamp() {
        return getEffectParam(EFFECT_EQ, PARAM_PREAMP_LEVEL, (short) -1);
    }

    public void setEQPreamp(short value) {
        setEffectParam(EFFECT_EQ, PARAM_PREAMP_LEVEL, (short) -1, value);
    }

    public void getBalanceLevelRange(int[] rang) {
        getEffectParamRange(EFFECT_BALANCE, PARAM_LEVEL_RANGE, rang);
    }

    public short getBalanceLevel() {
        return getEffectParam(EFFECT_BALANCE, PARAM_LEVEL, (short) -1);
    }

    public void setBalanceLevel(short level) {
        setEffectParam(EFFECT_BALANCE, PARAM_LEVEL, (short) -1, level);
    }

    /**
     * The louder side sets the volume, and the balance is the difference relative to it in
     * percent. Example: left 0.5, right 1.0 gives volume 1.0 and balance 50. If neither side is
     * above 0, the balance is 0.
     */
    public void setVolume(float leftVolume, float rightVolume) {
        float volume = leftVolume;
        if (rightVolume > volume)
            volume = rightVolume;

        short balancelevel = 0;
        if (volume > 0) {
            float diff = rightVolume - leftVolume;
            balancelevel = (short) ((diff / volume) * 100);
        } else
            balancelevel = 0;

        setVolume(volume);
        setBalanceLevel(balancelevel);
    }

    public void getSurroundLevelRange(int[] rang) {
        getEffectParamRange(EFFECT_VIRTUALIZER, PARAM_LEVEL_RANGE, rang);
    }

    public short getSurroundLevel() {
        return getEffectParam(EFFECT_VIRTUALIZER, PARAM_LEVEL, (short) -1);
    }

    public void setSurroundLevel(short level) {
        setEffectParam(EFFECT_VIRTUALIZER, PARAM_LEVEL, (short) -1, level);
    }

    public void getBassLevelRange(int[] rang) {
        getEffectParamRange(EFFECT_BASSBOOST, PARAM_LEVEL_RANGE, rang);
    }

    public short getBassLevel() {
        return getEffectParam(EFFECT_BASSBOOST, PARAM_LEVEL, (short) -1);
    }

    public void setBassLevel(short level) {
        setEffectParam(EFFECT_BASSBOOST, PARAM_LEVEL, (short) -1, level);
    }

    public void getFreqData(int datacount, int[] value) {
        // Reading the field once means a concurrent release cannot null it between the check and
        // the use.
        AudioTrack tmpTrack = mAudioTrack; // 防退出时为null
        try {
            if (tmpTrack != null) {
                // Uses the total bytes written, not the count since the last seek as
                // getCurrentPosition does, and truncates it to int.
                int lAudioTrackByte = (int) mAudioTrackSum;

                if (lAudioTrackByte >= mBufferSize) {
                    lAudioTrackByte = lAudioTrackByte - mBufferSize;
                }

                _getFreqData(lAudioTrackByte, datacount, value);
            } else {
                // With no track, value must hold at least datacount entries, which are
                // zero-filled.
                for (int i = 0; i < datacount; i++) {
                    value[i] = 0;
                }
            }
        } catch (Exception e) {
            AudioLog.e(TAG, e.toString());
        }
    }

    public short getReplayGain() {
        return getEffectParam(EFFECT_REPLAYGAIN, PARAM_LEVEL, (short) -1);
    }

    public void setReplayGain(short value) {
        setEffectParam(EFFECT_REPLAYGAIN, PARAM_LEVEL, (short) -1, value);
    }

    public void getReplayGainRange(int[] rang) {
        getEffectParamRange(EFFECT_REPLAYGAIN, PARAM_LEVEL_RANGE, rang);
    }

    public short getReverbNumberOfPresets() {
        return getEffectParam(EFFECT_PRESETREVERB, PARAM_GET_NUM_OF_PRESETS,
                (short) -1);
    }

    public short getReverbCurrentPreset() {
        return getEffectParam(EFFECT_PRESETREVERB, PARAM_CURRENT_PRESET,
                (short) -1);
    }

    public void useReverbPreset(short preset) {
        setEffectParam(EFFECT_PRESETREVERB, PARAM_CURRENT_PRESET, (short) -1,
                preset);
    }

    public native void getEQLevels(int[] levelArray);

    public native void setEQLevels(int[] levelArray);

    /*
     * Called from native code when an interesting event happens. This method
     * just uses the EventHandler class to post a message to the application
     * thread containing the event code and any relevant data the native code
     * provided.
     */
    private static void postEventFromNative(Object mediaplayer_ref, int what,
            int arg1, int arg2, Object obj) {
        // The player may already be collected. Events for it, or for one without an event handler,
        // are dropped.
        AudioPlayer ap = (AudioPlayer) ((WeakReference) mediaplayer_ref).get();
        if (ap == null || ap.mEventHandler == null) {
            return;
        }

        Message m = ap.mEventHandler.obtainMessage(what, arg1, arg2, obj);
        ap.mEventHandler.sendMessage(m);
    }

    private static class AudioLog {

        public static void v(String TAG, String strValue) {
            // Empty messages are not logged.
            if (strValue.length() > 0) {
                Log.v(TAG, strValue);
            }
        }

        public static void d(String TAG, String strValue) {
            if (strValue.length() > 0) {
                Log.d(TAG, strValue);
            }
        }

        public static void i(String TAG, String strValue) {
            if (strValue.length() > 0) {
                Log.i(TAG, strValue);
            }
        }

        public static void w(String TAG, String strValue) {
            if (strValue.length() > 0) {
                Log.w(TAG, strValue);
            }
        }

        public static void e(String TAG, String strValue) {
            if (strValue.length() > 0) {
                Log.e(TAG, strValue);
            }
        }
    }

    private native final void native_setup(Object mediaplayer_this);

    private native final void native_finalize();

    private static final native void native_init();

    private class EventHandler extends Handler {
        private AudioPlayer mAudioPlayer;

        public EventHandler(AudioPlayer ap, Looper looper) {
            super(looper);
            mAudioPlayer = ap;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mAudioPlayer.mNativeContext == 0) {
                AudioLog.w(TAG, "mediaplayer went away with unhandled events");
                return;
            }
            AudioLog.v(TAG, "msg = " + msg.what);
            switch (msg.what) {
                // Only this case breaks out of the switch. Every other known event returns after
                // dispatch.
                case MEDIA_NOP: // interface test message - ignore
                    break;
                case MEDIA_PREPARED:
                    if (mOnPreparedListener != null) {
                        mOnPreparedListener.onPrepared(mAudioPlayer);
                    }
                    return;

                case MEDIA_PLAYBACK_COMPLETE:
                    if (mOnCompletionListener != null) {
                        mOnCompletionListener.onCompletion(mAudioPlayer);
                    }
                    // Completion releases the wake lock but leaves mIsPlaying and the track as
                    // they are.
                    stayAwake(false);
                    return;

                case MEDIA_BUFFERING_UPDATE:
                    if (mOnBufferingUpdateListener != null) {
                        mOnBufferingUpdateListener.onBufferingUpdate(mAudioPlayer, msg.arg1);
                    }
                    return;

                case MEDIA_SEEK_COMPLETE:
                    // Flushing drops audio queued from before the seek. Resetting the start mark
                    // makes elapsed bytes count from the new position. Without both, the position
                    // would include pre-seek data.
                    if (mAudioTrack != null) {
                        // AudioTrack.flush only discards data while paused or stopped, so a
                        // playing track is paused around the flush and then played again.
                        boolean wasPlaying = mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
                        mAudioTrack.pause();
                        mAudioTrack.flush();
                        if (wasPlaying) {
                            mAudioTrack.play();
                        }
                        mAudioTrackSumStart = mAudioTrackSum;
                    }
                    // The target saved by seekTo() only becomes the position base here, once the
                    // native seek has completed. It stays unchanged until the next seekTo().
                    mStartPos = mStartPosTem;
                    if (mOnSeekCompleteListener != null) {
                        mOnSeekCompleteListener.onSeekComplete(mAudioPlayer);
                    }
                    return;

                case MEDIA_ERROR:
                    AudioLog.e(TAG, "Error (" + msg.arg1 + "," + msg.arg2 + ")");
                    boolean error_was_handled = false;
                    if (mOnErrorListener != null) {
                        error_was_handled = mOnErrorListener.onError(mAudioPlayer, msg.arg1, msg.arg2);
                    }
                    // An error the listener did not handle is also reported as completion.
                    if (mOnCompletionListener != null && !error_was_handled) {
                        mOnCompletionListener.onCompletion(mAudioPlayer);
                    }
                    stayAwake(false);
                    return;

                case MEDIA_INFO:
                    AudioLog.i(TAG, "Info (" + msg.arg1 + "," + msg.arg2 + ")");
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(mAudioPlayer, msg.arg1, msg.arg2);
                    }
                    // No real default action so far.
                    return;
                default:
                    AudioLog.e(TAG, "Unknown message type " + msg.what);
            }
        }
    }

    private static final int MEDIA_NOP = 0; // interface test message
    private static final int MEDIA_PREPARED = 1;
    private static final int MEDIA_PLAYBACK_COMPLETE = 2;
    private static final int MEDIA_BUFFERING_UPDATE = 3;
    private static final int MEDIA_SEEK_COMPLETE = 4;
    private static final int MEDIA_ERROR = 100;
    private static final int MEDIA_INFO = 200;

    private static final int RENDER_START = 1;
    private static final int RENDER_RUN = 2;
    private static final int RENDER_STOP = 3;

    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_ERROR_SERVER_DIED = 100;
    public static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;

    public static final int MEDIA_INFO_UNKNOWN = 1;
    public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;
    public static final int MEDIA_INFO_NOT_SEEKABLE = 801;
    public static final int MEDIA_INFO_METADATA_UPDATE = 802;
    public static final int MEDIA_INFO_RENDER_START = 900;
    public static final int MEDIA_INFO_RENDER_END = 901;

    /**
     * Interface definition for a callback to be invoked when the media source
     * is ready for playback.
     */
    public interface OnPreparedListener {
        /**
         * Called when the media file is ready for playback.
         *
         * @param mp
         *            the AudioPlayer that is ready for playback
         */
        void onPrepared(AudioPlayer mp);
    }

    /**
     * Interface definition for a callback to be invoked when playback of a
     * media source has completed.
     */
    public interface OnCompletionListener {
        /**
         * Called when the end of a media source has been reached during
         * playback.
         *
         * @param mp
         *            the AudioPlayer that reached the end of the file
         */
        void onCompletion(AudioPlayer mp);
    }

    /**
     * Interface definition of a callback to be invoked indicating buffering
     * status of a media resource being streamed over the network.
     */
    public interface OnBufferingUpdateListener {
        /**
         * Called to update status in buffering a media stream. The received
         * buffering percentage indicates how much of the content has been
         * buffered or played.
         *
         * @param mp
         *            the AudioPlayer the update pertains to
         * @param percent
         *            the percentage (0-100) of the content that has been
         *            buffered or played thus far
         */
        void onBufferingUpdate(AudioPlayer mp, int percent);
    }

    /**
     * Interface definition of a callback to be invoked indicating the
     * completion of a seek operation.
     */
    public interface OnSeekCompleteListener {
        /**
         * Called to indicate the completion of a seek operation.
         *
         * @param mp
         *            the AudioPlayer that issued the seek operation
         */
        public void onSeekComplete(AudioPlayer mp);
    }

    /**
     * Interface definition of a callback to be invoked when there has been an
     * error during an asynchronous operation (other errors will throw
     * exceptions at method call time).
     */
    public interface OnErrorListener {
        /**
         * Called to indicate an error.
         *
         * @param mp
         *            the AudioPlayer the error pertains to
         * @param what
         *            the type of error that has occurred:
         *            <ul>
         *            <li>{@link MEDIA_ERROR_UNKNOWN}
         *            <li>{@link MEDIA_ERROR_SERVER_DIED}
         *            </ul>
         * @param extra
         *            an extra code, specific to the error. Typically
         *            implementation dependant.
         * @return True if the method handled the error, false if it didn't.
         *         Returning false, or not having an OnErrorListener at all,
         *         will cause the OnCompletionListener to be called.
         */
        boolean onError(AudioPlayer mp, int what, int extra);
    }

    /**
     * Interface definition of a callback to be invoked to communicate some info
     * and/or warning about the media or its playback.
     */
    public interface OnInfoListener {
        /**
         * Called to indicate an info or a warning.
         *
         * @param mp
         *            the AudioPlayer the info pertains to.
         * @param what
         *            the type of info or warning.
         *            <ul>
         *            <li>{@link MEDIA_INFO_UNKNOWN}
         *            <li>{@link MEDIA_INFO_VIDEO_TRACK_LAGGING}
         *            <li>{@link MEDIA_INFO_BUFFERING_START}
         *            <li>{@link MEDIA_INFO_BUFFERING_END}
         *            <li>{@link MEDIA_INFO_BAD_INTERLEAVING}
         *            <li>{@link MEDIA_INFO_NOT_SEEKABLE}
         *            <li>{@link MEDIA_INFO_METADATA_UPDATE}
         *            </ul>
         * @param extra
         *            an extra code, specific to the info. Typically
         *            implementation dependant.
         * @return True if the method handled the info, false if it didn't.
         */
        boolean onInfo(AudioPlayer mp, int what, int extra);
    }

    /**
     * Registers a callback to be invoked when the media source is ready for
     * playback.
     *
     * @param listener the callback that will be run
     */
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    private OnPreparedListener mOnPreparedListener;

    /**
     * Register a callback to be invoked when the end of a media source has been
     * reached during playback.
     *
     * @param listener the callback that will be run
     */
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    private OnCompletionListener mOnCompletionListener;

    /**
     * Register a callback to be invoked indicating buffering status of a media
     * resource being streamed over the network.
     *
     * @param listener the callback that will be run
     */
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    private OnBufferingUpdateListener mOnBufferingUpdateListener;

    /**
     * Register a callback to be invoked indicating completion of a seek
     * operation.
     *
     * @param listener the callback that will be run
     */
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    private OnSeekCompleteListener mOnSeekCompleteListener;

    /**
     * Register a callback to be invoked when an error has happened during an
     * asynchronous operation.
     *
     * @param listener the callback that will be run
     */
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    private OnErrorListener mOnErrorListener;

    /**
     * Register a callback to be invoked when an info/warning is available.
     *
     * @param listener
     *            the callback that will be run
     */
    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    private OnInfoListener mOnInfoListener;

    private int getRenderBuffer(byte[] buffer) {
        return getRenderBuffer(buffer.length, buffer);
    }

    /**
     * Owns the render loop. RENDER_START begins it, each RENDER_RUN pulls one chunk from native,
     * writes it to the track and reposts itself, and RENDER_STOP removes pending RENDER_RUN. All
     * three run on this one thread, so a stop always lands between two chunks.
     */
    private class RenderHandlerThread extends HandlerThread implements Handler.Callback {
        /**
         * Fixed 4096-byte scratch buffer reused for every chunk, and the upper bound on each
         * native read.
         */
        private byte[] mData = new byte[4096];

        public RenderHandlerThread(String name) {
            super(name);
        }

        @Override
        public boolean handleMessage(Message msg) {
            // 向audiotrack投送数据，对于被注销的audiotrack不写入
            int sizeInBytes;
            if (msg.what == RENDER_RUN) { // 播放，获取数据写入audiotrack
                // Reads at most min(mBufferSize, 4096) bytes, so a chunk never exceeds the scratch
                // array or the track buffer.
                sizeInBytes = getRenderBuffer(
                        mBufferSize < mData.length ? mBufferSize : mData.length, mData);
                if (sizeInBytes > 0) {
                    // Shares the player lock with releaseAudiotrack(), so the track cannot be
                    // released during a write. A chunk read after release is discarded.
                    synchronized (AudioPlayer.this) {
                        // Chunks larger than 10240 bytes are not written or counted, but the loop
                        // still continues.
                        if ((mAudioTrack != null) && (sizeInBytes <= 10240)) {
                            mAudioTrack.write(mData, 0, sizeInBytes);
                            // mAudioTrackSum counts only bytes actually written, and
                            // getCurrentPosition and getFreqData depend on it.
                            mAudioTrackSum = mAudioTrackSum + sizeInBytes;
                        }
                        if (mAudioTrack == null) {
                            Log.d(TAG, "mAudioTrack = null, sizeInBytes=%d" + sizeInBytes);
                        }
                    }
                    // The loop keeps itself alive by reposting. It ends only when RENDER_STOP
                    // removes the pending message or release() nulls the handler.
                    if (mRenderhandler != null) {
                        mRenderhandler.sendEmptyMessage(RENDER_RUN);
                    }
                    // Fires MEDIA_INFO_RENDER_START once per prepare. prepare() arms it, while
                    // stop() and reset() disarm it.
                    if (mFirstFrame) {
                        mFirstFrame = false;
                        Message m = mEventHandler.obtainMessage(MEDIA_INFO,
                                MEDIA_INFO_RENDER_START, 0, null);
                        mEventHandler.sendMessage(m);
                        Log.d(TAG, "MEDIA_INFO = " + MEDIA_INFO_RENDER_START);
                    }
                } else { // 如果没有数据给出，延迟1毫秒
                    // With no data available, the loop polls again 1 ms later instead of stopping.
                    if (mRenderhandler != null) {
                        mRenderhandler.sendEmptyMessageAtTime(RENDER_RUN,
                                SystemClock.uptimeMillis() + 1);
                    }
                }
            } else if (msg.what == RENDER_START) { // 开始或暂停后开启
                AudioLog.v(TAG, "render RENDER_START start");
                synchronized (AudioPlayer.this) {
                    if (mRenderhandler != null) {
                        mRenderhandler.sendEmptyMessage(RENDER_RUN);
                    }
                }
                AudioLog.v(TAG, "render RENDER_START end");
            } else if (msg.what == RENDER_STOP) { // pause stop切换audiotrack
                AudioLog.v(TAG, "render RENDER_STOP start");
                synchronized (AudioPlayer.this) {
                    // A RENDER_RUN handled before this message may have queued another, and
                    // removing it here ends the loop.
                    if (mRenderhandler != null) {
                        mRenderhandler.removeMessages(RENDER_RUN);
                    }
                }
                AudioLog.v(TAG, "render RENDER_STOP end");
            }
            return true;
        }
    }
}
