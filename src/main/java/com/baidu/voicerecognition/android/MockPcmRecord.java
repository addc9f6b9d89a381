/*
 * Plays back raw 16-bit PCM from a file through the AudioRecord interface, so code written for a
 * microphone can be fed recorded audio. The constructor opens the file but still sets up the
 * parent recorder with the microphone source. startRecording only sets the pacing clock, read
 * turns file bytes into samples, and stop closes the file. read and stop share the object monitor,
 * so the stream is not closed in the middle of a read; once stopped, read returns -1 and getState
 * reports 0.
 */
package com.baidu.voicerecognition.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteOrder;

public class MockPcmRecord extends AudioRecord {
    private static final boolean DEBUG = false;
    private static final String TAG = MockPcmRecord.class.getSimpleName();
    /**
     * Source of the PCM bytes; it is null after stop, and read and getState treat null as closed.
     */
    private FileInputStream mFileInputStream = null;
    /**
     * Time at which the next read is due; startRecording sets it and each read advances it by one
     * block's duration.
     */
    private long mLastReadTime = 0;
    private boolean isBlocked = false;
    private int mSampleRate = 0;

    public MockPcmRecord(String path, int sampleRateInHz, int bufferSizeInBytes) throws FileNotFoundException {
        super(MediaRecorder.AudioSource.MIC, sampleRateInHz, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
        mSampleRate = sampleRateInHz;
        mFileInputStream = new FileInputStream(path);

    }

    @Override
    public int getState() {
        // Reports 1 (AudioRecord's initialised state) while the file is open and 0 once stop has
        // closed it, without asking the parent recorder.
        return mFileInputStream != null ? 1 : 0;
    }

    @Override
    public int getSampleRate() {
        return mSampleRate;
    }

    @Override
    public void startRecording() throws IllegalStateException {
        mLastReadTime = System.currentTimeMillis();
    }

    @Override
    public void stop() throws IllegalStateException {
        // Shares the monitor with read's file access, so another thread's read never sees the
        // stream closed under it; errors from close are ignored.
        synchronized (this) {
            if (mFileInputStream != null) {
                try {
                    mFileInputStream.close();
                } catch (IOException e) {
                }
                mFileInputStream = null;
            }
        }
    }

    @Override
    public int read(short[] audioData, int offsetInShorts, int sizeInShorts) {
        int readLen = -1;
        ByteOrder bo = ByteOrder.nativeOrder();
        byte data[] = new byte[sizeInShorts * 2];

        if (mFileInputStream != null) {
            try {
                // Block duration in ms, e.g. 320 shorts at 16000 Hz gives 320 / 16 = 20 ms; both
                // divisions are integer and truncate.
                int sleepTime = sizeInShorts / (mSampleRate / 1000);//mseconds

                long currentlong = System.currentTimeMillis();
                // When isBlocked is set, sleeps until the block's due time so reads come at
                // real-time pace.
                if (isBlocked && currentlong - mLastReadTime < sleepTime) {//block
                    Thread.sleep(mLastReadTime + sleepTime - currentlong);
                }

                // Moves the due time on by one block whether or not a sleep happened.
                mLastReadTime += sleepTime;
                synchronized (this) {
                    // Checked again under the lock because stop may have nulled the stream since
                    // the outer check.
                    if (mFileInputStream != null) {
                        readLen = mFileInputStream.read(data, 0, sizeInShorts * 2);
                    }
                }
            } catch (IOException e) {
            } catch (InterruptedException e) {
            }

            if (readLen > 0) {
                for (int i = 0; i < readLen / 2; i++) {
                    Short sample;
                    // Joins byte pairs in the platform's native order, e.g. bytes 0x34, 0x12 give
                    // 0x1234 on a little-endian device and 0x3412 on a big-endian one.
                    if (bo.equals(ByteOrder.BIG_ENDIAN)) {// 选择大端存储
                        sample = (short) ((short) ((data[2 * i] & 0xff) << 8) | (short) (data[2 * i + 1] & 0xff));
                    } else {
                        sample = (short) ((short) (data[2 * i + 1] & 0xff) << 8 | (short) (data[2 * i] & 0xff));
                    }
                    audioData[offsetInShorts + i] = sample;
                }
                // Turns the byte count into a sample count; an odd trailing byte becomes no
                // sample.
                readLen /= 2;
                return readLen;
            } else {
                // At end of file, or after a read error, fills the requested range with silence
                // and reports a full read, so callers keep getting data.
                for (int i = 0; i < sizeInShorts; i++) {
                    audioData[offsetInShorts + i] = (short) 0;
                }
                return sizeInShorts;
            }
        } else {
            return readLen;
        }
    }

    @Override
    public void release() {
        super.release();
    }
}
