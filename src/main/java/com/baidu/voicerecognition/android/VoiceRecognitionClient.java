package com.baidu.voicerecognition.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.baidu.music.common.utils.LogUtil;

import org.json.JSONObject;

/**
 * Runs one recognition at a time: the recorder feeds the engine (VoiceProcessEngine), the engine's
 * output goes to the uploader (DataPoster), and the server's answer ends the recognition. Every
 * callback of the listener comes on the main thread.
 */
public final class VoiceRecognitionClient {

    private static final String TAG = VoiceRecognitionClient.class.getSimpleName();

    // startVoiceRecognition results
    public static final int START_WORK_RESULT_WORKING = 0;
    public static final int START_WORK_RESULT_NETWORK_UNUSABLE = 1;
    public static final int START_WORK_RESULT_ENGINE_UNUSABLE = 2;
    public static final int START_WORK_RESULT_RECORDER_UNUSABLE = 3;
    /** The previous recognition has not ended yet; stop it and start again. */
    public static final int START_WORK_RESULT_STILL_WORKING = 4;

    // onClientStatusChange statuses
    /** Recording has started. */
    public static final int CLIENT_STATUS_START_RECORDING = 0;
    /** All audio is handed over; the answer is awaited. */
    public static final int CLIENT_STATUS_SPEECH_END = 2;
    /** The volume of the recording (obj is a Long), only when enabled in the config. */
    public static final int CLIENT_STATUS_AUDIO_VOLUME = 3;
    /** The recognition ended with an answer; obj is the server's content (a JSONObject). */
    public static final int CLIENT_STATUS_FINISH = 5;
    /** The recognition ended without an answer. */
    public static final int CLIENT_STATUS_NO_RESULT = 0xF000;
    /** The recognition was stopped by stopVoiceRecognition. */
    public static final int CLIENT_STATUS_USER_CANCELED = 0xF001;
    /** The recognition ended on a recorder or engine error. */
    public static final int CLIENT_STATUS_ERROR = 0xFFFF;

    // onNetworkStatusChange statuses, as DataPoster reports them
    public static final int NETWORK_STATUS_START = 0x10001;
    public static final int NETWORK_STATUS_RESULT = 0x10002;

    // onError types: the high bits of the code
    public static final int ERROR_RECORDER = 0x30000;
    public static final int ERROR_NETWORK = 0x40000;
    public static final int ERROR_SERVER = 0x50000;
    /** No answer came within Constants.RESULT_TIMEOUT_MS of the last audio. */
    public static final int ERROR_SERVER_TIMEOUT = 0x50001;

    public interface VoiceClientStatusChangeListener {
        void onClientStatusChange(int status, Object obj);

        /**
         * errorType is one of ERROR_RECORDER, ERROR_NETWORK, ERROR_SERVER; errorCode the full
         * code.
         */
        void onError(int errorType, int errorCode);

        void onNetworkStatusChange(int status, Object obj);
    }

    private static VoiceRecognitionClient sInstance;

    private final Context mContext;
    private final Handler mMainHandler;
    private VoiceProcessEngine mEngine;

    // The running recognition; all of these change on the main thread only.
    private VoiceClientStatusChangeListener mListener;
    private VoiceRecognitionConfig mConfig;
    private DataUploader mUploader;
    private boolean isWorking = false;
    private boolean isRecordingStarted = false;

    private final Runnable mResultTimeout = new Runnable() {
        @Override
        public void run() {
            if (isWorking) {
                finishWithError(ERROR_SERVER_TIMEOUT, CLIENT_STATUS_NO_RESULT);
            }
        }
    };

    private VoiceRecognitionClient(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    public static synchronized VoiceRecognitionClient getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VoiceRecognitionClient(context);
        }
        return sInstance;
    }

    /**
     * Stops a running recognition and drops the instance.
     */
    public static synchronized void releaseInstance() {
        if (sInstance != null) {
            sInstance.stopVoiceRecognition();
            sInstance = null;
        }
    }

    /**
     * Starts recording and recognizing; call on the main thread. Returns
     * START_WORK_RESULT_WORKING when the recognition runs, otherwise the reason it could not
     * start.
     */
    public int startVoiceRecognition(VoiceClientStatusChangeListener listener, VoiceRecognitionConfig config) {
        if (isWorking) {
            return START_WORK_RESULT_STILL_WORKING;
        }
        if (listener == null || config == null || config.serverUrl == null) {
            return START_WORK_RESULT_ENGINE_UNUSABLE;
        }
        if (!isNetworkAvailable()) {
            return START_WORK_RESULT_NETWORK_UNUSABLE;
        }

        mListener = listener;
        mConfig = config;
        mMainHandler.removeCallbacks(mResultTimeout);
        try {
            if (mEngine == null) {
                mEngine = new VoiceProcessEngine();
            }
        } catch (Throwable e) {
            // the native front end is missing
            LogUtil.e(TAG, "engine unusable", e);
            return START_WORK_RESULT_ENGINE_UNUSABLE;
        }

        final DataUploader uploader = new DataPoster(mContext, config);
        uploader.setNetworkStatusListener(new DataUploader.NetworkStatusListener() {
            @Override
            public void onNetworkStatusChanged(final int status, final DataUploader from) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onUploaderStatus(from, status);
                    }
                });
            }
        });
        mUploader = uploader;
        isWorking = true;
        isRecordingStarted = false;

        mEngine.setListener(new EngineListener(uploader));
        // The recorder is set up on this thread, so onRecordingStart has come by the time start
        // returns.
        mEngine.start(mContext, config);
        if (!isRecordingStarted) {
            isWorking = false;
            mUploader = null;
            uploader.stop();
            return START_WORK_RESULT_RECORDER_UNUSABLE;
        }
        return START_WORK_RESULT_WORKING;
    }

    /**
     * Stops recording and drops the answer of the running recognition; the listener gets
     * CLIENT_STATUS_USER_CANCELED. Does nothing when no recognition runs.
     */
    public void stopVoiceRecognition() {
        if (!isWorking) {
            return;
        }
        VoiceClientStatusChangeListener listener = mListener;
        endSession();
        if (listener != null) {
            listener.onClientStatusChange(CLIENT_STATUS_USER_CANCELED, null);
        }
    }

    private void endSession() {
        isWorking = false;
        mMainHandler.removeCallbacks(mResultTimeout);
        if (mEngine != null) {
            mEngine.cancel();
        }
        if (mUploader != null) {
            mUploader.stop();
            mUploader = null;
        }
        mListener = null;
    }

    private void finish(int status, Object obj) {
        VoiceClientStatusChangeListener listener = mListener;
        endSession();
        if (listener != null) {
            listener.onClientStatusChange(status, obj);
        }
    }

    private void finishWithError(int errorCode, int status) {
        VoiceClientStatusChangeListener listener = mListener;
        if (listener != null) {
            listener.onError(errorCode & 0xFFFF0000, errorCode);
        }
        if (isWorking) {
            finish(status, null);
        }
    }

    /**
     * On the main thread. Only the running recognition's uploader counts.
     */
    private void onUploaderStatus(DataUploader from, int status) {
        if (!isWorking || from != mUploader) {
            return;
        }
        LogUtil.d(TAG, "network status " + status);
        if (status == NETWORK_STATUS_RESULT) {
            JSONObject result = from.getJsonResult();
            mListener.onNetworkStatusChange(status, result);
            if (result != null) {
                finish(CLIENT_STATUS_FINISH, result);
            }
        } else if (status < ERROR_RECORDER) {
            mListener.onNetworkStatusChange(status, null);
        } else {
            finishWithError(status, CLIENT_STATUS_NO_RESULT);
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Passes the engine's output to its recognition's uploader. Called on the recorder's thread,
     * except onRecordingStart, which comes on the thread that starts the recognition.
     */
    private final class EngineListener implements VoiceProcessEngine.VoiceProcessStatuseListener {
        private final DataUploader mSessionUploader;
        private boolean isLastSent = false;

        EngineListener(DataUploader uploader) {
            mSessionUploader = uploader;
        }

        @Override
        public void onRecordingStart(boolean isSuccess) {
            isRecordingStarted = isSuccess;
            if (isSuccess) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isWorking && mUploader == mSessionUploader) {
                            mListener.onClientStatusChange(CLIENT_STATUS_START_RECORDING, null);
                        }
                    }
                });
            }
        }

        @Override
        public void onVoiceProcessed(int detectFlag, int lastDetectFlag, byte[] data, int dataLen) {
            if (isLastSent) {
                return;
            }
            if (detectFlag == VoiceProcessEngine.NO_VOICE_MSG) {
                // nothing was recorded at all
                isLastSent = true;
                postToSession(new Runnable() {
                    @Override
                    public void run() {
                        finish(CLIENT_STATUS_NO_RESULT, null);
                    }
                });
                return;
            }
            byte[] chunk = new byte[Math.max(dataLen, 0)];
            if (dataLen > 0) {
                System.arraycopy(data, 0, chunk, 0, dataLen);
            }
            if (detectFlag <= VoiceProcessEngine.DETECT_RET_SILENCE_TO_SPEECH) {
                if (chunk.length > 0) {
                    mSessionUploader.onReceiveData(chunk, false, false);
                }
            } else {
                isLastSent = true;
                mSessionUploader.onReceiveData(chunk, false, true);
                postToSession(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onClientStatusChange(CLIENT_STATUS_SPEECH_END, null);
                        mMainHandler.postDelayed(mResultTimeout, Constants.RESULT_TIMEOUT_MS);
                    }
                });
            }
        }

        @Override
        public void onError(final int errorCode) {
            postToSession(new Runnable() {
                @Override
                public void run() {
                    finishWithError(errorCode, CLIENT_STATUS_ERROR);
                }
            });
        }

        @Override
        public void onVoicePowerComputed(final long volume) {
            if (!mConfig.voicePowerEnabled) {
                return;
            }
            postToSession(new Runnable() {
                @Override
                public void run() {
                    mListener.onClientStatusChange(CLIENT_STATUS_AUDIO_VOLUME, volume);
                }
            });
        }

        /**
         * Runs r on the main thread if this listener's recognition is still the running one.
         */
        private void postToSession(final Runnable r) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isWorking && mUploader == mSessionUploader) {
                        r.run();
                    }
                }
            });
        }
    }
}
