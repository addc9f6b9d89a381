package com.baidu.voicerecognition.android;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.baidu.music.common.utils.LogUtil;

/**
 * Records mono 16-bit PCM from the microphone (through ThreadRecorder, or from the file named by
 * DebugControl.sMockPcmFile through MockPcmRecord) and hands it to the listener in blocks of
 * Constants.RECORD_BLOCK_MS on its own thread. Recording ends after the config's maximum time,
 * when stopped, or on a read error.
 */
final class VoiceRecorder {

    private static final String TAG = VoiceRecorder.class.getSimpleName();

    /** The recorder could not be set up or started. */
    static final int ERROR_RECORDER_UNAVAILABLE = 0x30001;
    /** Reading from the recorder failed while recording. */
    static final int ERROR_RECORDER_READ = 0x30002;

    interface VoiceRecorderListener {
        /**
         * Called on the thread that called startRecording, before any data. The return value
         * tells whether the listener is ready for data; recording starts only then.
         */
        boolean onRecorderInited(VoiceRecorder recorder, boolean isSuccess);

        /**
         * One block of samples; isLast marks the final block. The buffer is reused for the next
         * block.
         */
        void onVoiceDataBuffered(VoiceRecorder recorder, short[] voiceBuffer, int sizeInShort, boolean isLast);

        /** Called once, after the last block or after a stop. */
        void onRecordingFinished(VoiceRecorder recorder);

        void onVoicePowerComputed(VoiceRecorder recorder, long volume);

        void onRecordError(int errorCode);
    }

    private final Context mContext;
    private final VoiceRecorderListener mListener;
    private final int mSampleRate;
    private final int mBlockSize;
    private final long mMaxSamples;
    private AudioRecord mAudioRecord;
    private boolean isStarted = false;
    private volatile boolean isCanceled = false;
    private volatile boolean isFinishing = false;

    VoiceRecorder(Context context, VoiceRecorderListener listener, VoiceRecognitionConfig config) {
        mContext = context;
        mListener = listener;
        mSampleRate = Constants.SAMPLE_RATE;
        mBlockSize = Utility.getVoiceDataSizeInShort(Constants.RECORD_BLOCK_MS, mSampleRate,
                AudioFormat.ENCODING_PCM_16BIT);
        mMaxSamples = (long) config.maxRecordTime * mSampleRate;
    }

    AudioRecord getAudioRecord() {
        return mAudioRecord;
    }

    /**
     * Sets up the recorder and reports the outcome through onRecorderInited; if the listener is
     * ready, capture and the delivering thread start.
     */
    void startRecording() {
        boolean inited = false;
        try {
            mAudioRecord = createAudioRecord();
            inited = mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED;
        } catch (Exception e) {
            LogUtil.e(TAG, "cannot create the recorder", e);
        }

        boolean ready = mListener.onRecorderInited(this, inited);
        if (!inited || !ready) {
            release();
            return;
        }

        try {
            mAudioRecord.startRecording();
            isStarted = true;
        } catch (IllegalStateException e) {
            LogUtil.e(TAG, "cannot start the recorder", e);
            release();
            mListener.onRecordError(ERROR_RECORDER_UNAVAILABLE);
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                deliver();
            }
        });
        thread.setName("VoiceRecorderThread");
        thread.start();
    }

    /**
     * isCancel drops what is still being recorded; otherwise the next block goes out as the last
     * one.
     */
    void stopRecording(boolean isCancel) {
        if (isCancel) {
            isCanceled = true;
        } else {
            isFinishing = true;
        }
    }

    private AudioRecord createAudioRecord() throws Exception {
        // Four seconds of audio: ThreadRecorder keeps all of it as its ring buffer and gives an
        // eighth to the device.
        int bufferSize = mSampleRate * 2 * 4;
        int minSize = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (minSize > 0 && bufferSize / 8 < minSize) {
            bufferSize = minSize * 8;
        }
        if (DebugControl.sMockPcmFile != null) {
            return new MockPcmRecord(DebugControl.sMockPcmFile, mSampleRate, bufferSize);
        }
        return new ThreadRecorder(mListener, MediaRecorder.AudioSource.MIC, mSampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                Constants.RECORD_BLOCK_MS, this);
    }

    private void deliver() {
        short[] buffer = new short[mBlockSize];
        long samples = 0;
        boolean failed = false;
        while (!isCanceled) {
            int read = mAudioRecord.read(buffer, 0, mBlockSize);
            if (read < 0) {
                failed = true;
                break;
            }
            if (read == 0) {
                continue;
            }
            // ThreadRecorder reports the power of what it captures; the file source does not.
            if (!(mAudioRecord instanceof ThreadRecorder)) {
                mListener.onVoicePowerComputed(this, computePower(buffer, read));
            }
            samples += read;
            boolean isLast = isFinishing || samples >= mMaxSamples;
            if (isCanceled) {
                break;
            }
            mListener.onVoiceDataBuffered(this, buffer, read, isLast);
            if (isLast) {
                break;
            }
        }
        release();
        if (failed) {
            LogUtil.d(TAG, "read failed after " + samples + " samples");
            mListener.onRecordError(ERROR_RECORDER_READ);
        } else {
            mListener.onRecordingFinished(this);
        }
    }

    /**
     * ThreadRecorder.release waits for its capture thread to end, so a ThreadRecorder that never
     * started is not released (it holds no running capture).
     */
    private synchronized void release() {
        if (mAudioRecord != null && (isStarted || !(mAudioRecord instanceof ThreadRecorder))) {
            try {
                mAudioRecord.stop();
            } catch (IllegalStateException e) {
                // never started
            }
            mAudioRecord.release();
            isStarted = false;
        }
        mAudioRecord = null;
    }

    /**
     * Root mean square of the samples, e.g. 1000 for samples all at ±1000.
     */
    private static long computePower(short[] buffer, int size) {
        if (size <= 0) {
            return 0;
        }
        long sum = 0;
        for (int i = 0; i < size; i++) {
            sum += buffer[i] * buffer[i];
        }
        return (long) Math.sqrt(sum / size);
    }
}
