/*
 * Feeds microphone audio to a native engine and passes the processed output to a listener. start()
 * creates a VoiceRecorder with this object as its callback. When the recorder reports that it is
 * ready, the engine is configured and started. Each buffered chunk then goes through mfeSendData
 * and mfeGetCallbackData into mDataBuffer before onVoiceProcessed is called. Callbacks from any
 * recorder other than mRecorder are ignored, and the engine is stopped when recording finishes or
 * fails. Shared state in isProcessing, isEngineRunning and mLastDetectFlag ties the calls
 * together.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;

import com.baidu.android.common.logging.Log;
import com.baidu.music.common.utils.LogUtil;

final class VoiceProcessEngine implements VoiceRecorder.VoiceRecorderListener {

	private static final String TAG = VoiceProcessEngine.class.getSimpleName();
	private static final boolean DEBUG = false;
    /**
     * 8192 bytes; the same buffer is reused for every read of engine output, so listeners see its
     * contents overwritten on the next chunk.
     */
    private static final int BUFFER_MFE_READ_SIZE = 4096 * 2;
	private byte[] mDataBuffer = new byte[BUFFER_MFE_READ_SIZE];

	interface VoiceProcessStatuseListener{
		void onVoiceProcessed(int detectFlag, int lastDetectFlag, byte[] data, int dataLen);
		void onRecordingStart(boolean isSuccess);
		void onError(int errorCode);
        void onVoicePowerComputed(long volume);
	}
	
	// 语音检测后直接返回的消息
	static final int SPD_MSG = 1;
	static final int EPD_MSG = 2;
	static final int NO_VOICE_MSG = 3;
	// 识别结果后执行的消息
	static final int  VOICE_RESULT = 4;
	// socket 无法连接上
	static final int SOCKET_UNCONN = 5;
	// 限定时间内没有识别出来文字
	static final int VOICE_SEARCH_TIMEOUT = 6;
	
	public static final int DETECT_RET_SILENCE = 0;
	public static final int DETECT_RET_SILENCE_TO_SPEECH = 1;
	public static final int DETECT_RET_SPEECH_TO_SILENCE = 2;
	public static final int DETECT_RET_NO_SPEECH = 3;
	public static final int DETECT_RET_SPEECH_TOO_SHORT = 4;
	public static final int DETECT_RET_SPEECH_TOO_LONG = 5;
	
	private static final int SINGLE_INIT_PARAMETER_SPEECHIN_THRESHOLD_BIAS = 0;
	private static final int SINGLE_INIT_PARAMETER_SPEECHOUT_THRESHOLD_BIAS = 0;
	private static final int SINGLE_INIT_PARAMETER_MAX_SP_PAUSE = 15;
	private static final int SINGLE_INIT_PARAMETER_MAX_SP_DURATION = 400;
	private static final int SINGLE_INIT_PARAMETER_MIN_SP_DURATION = 5;
	private static final int SINGLE_INIT_PARAMETER_MAX_WAIT = 250;
	private static final int SINGLE_INIT_PARAMETER_SPEECH_MODE = 0;
	private static final int SINGLE_INIT_PARAMETER_OFFSET = 8;
	
	private static final int MULTIPLE_INIT_PARAMETER_SPEECH_MODE = 1;
	private static final int MULTIPLE_INIT_PARAMETER_SLEEP_TIMEOUT = 60;
	private static final int MULTIPLE_INIT_PARAMETER_MAX_SP_DURATION = 2000;
	private static final int MULTIPLE_INIT_PARAMETER_SP_PAUSE = 224;
	private static final int MULTIPLE_INIT_PARAMETER_SPEECH_END = 100;
	
	private VoiceProcessStatuseListener mListener;
	private VoiceRecorder mRecorder;
	private boolean isProcessing = false;
	private JNI mEngine;
	private boolean isEngineRunning = false;
	private int mLastDetectFlag = DETECT_RET_SILENCE;
	private int mSpeechMode = -1;
	private boolean shouldFinish = false;
	private int dataType;

	static {
		// Loads the native library when the class is initialized, before the constructor can
		// create the JNI wrapper.
		System.loadLibrary("BDmfemusic_V1");
	}

	public VoiceProcessEngine() {
		mEngine = new JNI();
	}

	public void setListener(VoiceProcessStatuseListener l) {
		mListener = l;
	}
	
	/**
	 * Data type 0 maps to 4 and any other value maps to 20; the result is passed as the second
	 * argument of mfeInit.
	 */
	private int initCodeFormat(final int paramDataType) {
		LogUtil.d(TAG, "initCodeFormat, paramDataType=" + paramDataType);
		
		int mfe_sample = 0;
		if (paramDataType == 0) {
			mfe_sample = 4;
		} else {
			mfe_sample = 20;
		}
		
		return mfe_sample;
	}

	/**
	 * Parameters must be set before mfeInit/mfeOpen/mfeStart. All three calls run even if an
	 * earlier one fails, and success needs every one to return 0. A speech mode other than 0 or 1
	 * sets nothing and returns false. Single mode sets eight parameter ids and multiple mode sets
	 * five, each with its own values.
	 */
	private boolean initEngine(VoiceRecorder recorder, int mSpeechMode) {
		
		boolean result = false;
		int sampleRate = recorder.getAudioRecord().getSampleRate();
		
		final int codeFormat = initCodeFormat(dataType);
		LogUtil.i(TAG, "initEngine, codeFormat=" + codeFormat);
		
		if (mSpeechMode == SINGLE_INIT_PARAMETER_SPEECH_MODE) {
			mEngine.mfeSetParam(1, SINGLE_INIT_PARAMETER_MAX_WAIT);
			mEngine.mfeSetParam(2, SINGLE_INIT_PARAMETER_MAX_SP_DURATION);
			mEngine.mfeSetParam(3, SINGLE_INIT_PARAMETER_MAX_SP_PAUSE);
			mEngine.mfeSetParam(4, SINGLE_INIT_PARAMETER_MIN_SP_DURATION);
			mEngine.mfeSetParam(8, SINGLE_INIT_PARAMETER_OFFSET);
			mEngine.mfeSetParam(10, SINGLE_INIT_PARAMETER_SPEECH_MODE);
			mEngine.mfeSetParam(11, SINGLE_INIT_PARAMETER_SPEECHIN_THRESHOLD_BIAS);
			mEngine.mfeSetParam(12, SINGLE_INIT_PARAMETER_SPEECHOUT_THRESHOLD_BIAS);
			
			boolean init = (mEngine.mfeInit(sampleRate, codeFormat) == 0);
			boolean open = (mEngine.mfeOpen() == 0);
			boolean start = (mEngine.mfeStart() == 0);
			result = init && open && start;
		} else if (mSpeechMode == MULTIPLE_INIT_PARAMETER_SPEECH_MODE) {
			
			mEngine.mfeSetParam(10, MULTIPLE_INIT_PARAMETER_SPEECH_MODE);
			mEngine.mfeSetParam(5, MULTIPLE_INIT_PARAMETER_SLEEP_TIMEOUT);
			mEngine.mfeSetParam(2, MULTIPLE_INIT_PARAMETER_MAX_SP_DURATION);
			mEngine.mfeSetParam(3, MULTIPLE_INIT_PARAMETER_SP_PAUSE);
			mEngine.mfeSetParam(9, MULTIPLE_INIT_PARAMETER_SPEECH_END);
			
			boolean init = (mEngine.mfeInit(sampleRate, codeFormat) == 0);
			boolean open = (mEngine.mfeOpen() == 0);
			boolean start = (mEngine.mfeStart() == 0);
			result = init && open && start;
		}
		
		return result;
	}

	@Override
	public boolean onRecorderInited(VoiceRecorder recorder, boolean isSuccess) {
		boolean startEngineSuccess = false;
		
		if (isSuccess) {
			// The mode comes from the last start() call; mRecorder is set again only if the engine
			// started.
			startEngineSuccess = startEngine(recorder, this.mSpeechMode);
			
			if (startEngineSuccess) {
				mRecorder = recorder;
			}
		}
		
		
		if (isSuccess && !startEngineSuccess) {
			Log.e(TAG, "init engine failure");
		}
		
		// The listener is told the outcome on every path, with false both when the recorder failed
		// and when the engine failed.
		if (mListener != null) {
			mListener.onRecordingStart(startEngineSuccess);	
		}
		
		return startEngineSuccess;
	}
    
	@Override
	public void onVoiceDataBuffered(VoiceRecorder recorder, short[] voiceBuffer, int sizeInShort, boolean isLast) {
		LogUtil.d(TAG, "onVoiceDataBuffered, bufferSize=" + voiceBuffer.length + ", notifySize=" + sizeInShort + ", isLast=" + isLast);
		
		// Drops chunks from a recorder that start() or a finish has already replaced or cleared.
		if (recorder != mRecorder) {
			return;
			
		}
		
		if (!isProcessing) {
			return;
		}
		long lastReadtime = 0;
		int returnValue = mEngine.mfeSendData(voiceBuffer, sizeInShort);
		// A non-zero send result stops processing and recording through cancel().
		if (returnValue != 0) {
			cancel();
		} else {

			mEngine.mfeDetect();
			int detectFlag = 0;

			// The flag comes from isLast, not from mfeDetect's return: 1 for an ordinary chunk and
			// 2 for the final one.
			if (!isLast) {
				detectFlag = DETECT_RET_SILENCE_TO_SPEECH;
			} else {
				detectFlag = DETECT_RET_SPEECH_TO_SILENCE;
			}
			
			final long detectTime = System.currentTimeMillis();
			int readlen = mEngine.mfeGetCallbackData(mDataBuffer,
					mDataBuffer.length);
			
			LogUtil.d(TAG, "mfeSend:" + (sizeInShort * 2) 
					+ "|detectFlag:" + detectFlag
					+ "|mfeGet:" + readlen
					+ "|get time:" + (System.currentTimeMillis() - detectTime)
					+ "|detect time:" + (detectTime - lastReadtime));
			
			if (mListener != null) {
					mListener.onVoiceProcessed(detectFlag, mLastDetectFlag, mDataBuffer, readlen);
			}
			
			// Only the final chunk (flag 2) gets here, so processing stops after it is delivered.
			if (detectFlag > DETECT_RET_SILENCE_TO_SPEECH) {
				cancel();
			}
			
			// Remembered so that the next callback and onRecordingFinished know the previous
			// state.
			mLastDetectFlag = detectFlag;
		}
	}

	@Override
	public void onRecordingFinished(VoiceRecorder recorder) {
		if (mRecorder != recorder) {
			return;
		}
		
		if (isProcessing) {
			// If speech was still active, a null/0 send flushes the engine and the detector's own
			// flag is reported. If nothing was ever heard, NO_VOICE_MSG (3) is reported as the
			// flag with length 0. After a final chunk, cancel has already cleared isProcessing, so
			// this block is skipped.
			if (mLastDetectFlag == DETECT_RET_SILENCE_TO_SPEECH) {
				mEngine.mfeSendData(null, 0);
				int detectFlag = mEngine.mfeDetect();
				int readLen = mEngine.mfeGetCallbackData(mDataBuffer, mDataBuffer.length);
					if (mListener != null) {
						mListener.onVoiceProcessed(detectFlag, mLastDetectFlag, mDataBuffer, readLen);
					}
			} else if(mLastDetectFlag == DETECT_RET_SILENCE){
				if (mListener != null) {
					mListener.onVoiceProcessed(NO_VOICE_MSG, mLastDetectFlag, mDataBuffer, 0);
				}
			}
		}
		
		// Cleared before stopping, so any later callback from this recorder is ignored.
		mRecorder = null;
		stopEngeine();
	}

	@Override
	public void onVoicePowerComputed(VoiceRecorder recorder, long volume) {
		// Volume is only forwarded while the current recorder is active and processing has not
		// been cancelled.
		if (this.mRecorder != recorder || !isProcessing) {
			return;
		}
		
		if (mListener != null) {
			mListener.onVoicePowerComputed(volume);
		}
	}
	
	@Override
	public void onRecordError(int errorCode) {
		stopEngeine();
		mListener.onError(errorCode);
		mRecorder = null;
	}

	private boolean startEngine(VoiceRecorder recorder, int mSpeechMode) {
		boolean result = false;
		// A second start while the engine runs returns false without re-initializing.
		if (!isEngineRunning) {
			shouldFinish = false;
			result = initEngine(recorder, mSpeechMode);
			isEngineRunning = result;
		}
		return result;
	}

	/**
	 * Guarded by isEngineRunning, so repeated calls from finish, error and start run the
	 * stop/close/exit sequence at most once per start.
	 */
	private synchronized void stopEngeine() {
		if (isEngineRunning) {
			mEngine.mfeStop();
			mEngine.mfeClose();
			mEngine.mfeExit();
			isEngineRunning = false;
		}
	}
	
	void start(Context context, VoiceRecognitionConfig config) {
		// mRecorder is nulled before the old recorder is stopped, so that recorder's finishing
		// callbacks fail the identity check and cannot flush or stop the new session.
		if (mRecorder != null) {
			VoiceRecorder oldRecorder = mRecorder;
			mRecorder = null;
			oldRecorder.stopRecording(true);
		}
		if (isEngineRunning) {
			stopEngeine();
		}
		
		final int speechMode = config.speechMode;
		// State is reset before the recorder is created, so its callbacks see a fresh session.
		isProcessing = true;
		mLastDetectFlag = DETECT_RET_SILENCE;
		mSpeechMode = speechMode;
		dataType = config.dataType;
		mRecorder = new VoiceRecorder(context, this, config);
		mRecorder.startRecording();
	}
	
	void cancel() {
		// Cleared first, so chunks that arrive while the recorder stops are discarded.
		isProcessing = false;
		if (mRecorder != null) {
			mRecorder.stopRecording(true);
		}
	}
	
	/**
	 * Stops the recorder with false, where cancel passes true, and leaves isProcessing set so
	 * onRecordingFinished still flushes or reports no voice.
	 */
	void speakingFinished() {
		shouldFinish = true;
		if (mRecorder != null) {
			mRecorder.stopRecording(false);
		}
	}
}
