/*
 * Wraps AudioRecord with a background capture thread. The thread reads fixed-size blocks from the
 * device, reports each block's power to a listener, and queues the samples in a ring buffer for
 * the consumer. startRecording starts the device and the thread, and read hands out exactly one
 * block per call from the ring, waiting once for the writer if no block is ready. The ring and its
 * two indices are shared between the threads under canReadLock. stop only asks the thread to end
 * and the thread stops the device itself; release waits for that under stopLock before freeing the
 * recorder.
 */
package com.baidu.voicerecognition.android;

import android.media.AudioRecord;

class ThreadRecorder extends AudioRecord {
    private static final boolean DEBUG = false;
    private static final String TAG = ThreadRecorder.class.getSimpleName();
    /**
     * Cleared by stop and release; the capture loop checks it before each block.
     */
    private volatile boolean shouldRecording = true;
    private boolean isStopped = false;
    private short[] mBuffer;
    private static final int EIGHT = 8;
    private int readIndex = 0;
    private int writeIndex = 0;
    /**
     * Ring length in shorts. writeIndex == readIndex means empty, and no branch of the writer lets
     * writeIndex land on readIndex, so the ring never fills its last free slot.
     */
    private int size;
    private int readBlockSize;
    private ThreadRecorder mSelfInstance;
    private VoiceRecorder.VoiceRecorderListener mListener;
    private short[] mPowerBuffer;
    /**
     * Set when a device read returns 0 or less; the capture thread then exits and read reports
     * ERROR.
     */
    private volatile boolean errorOccur = false;
    private Object canReadLock;
    private Object stopLock;
    private VoiceRecorder mVoiceRecorder;

    public ThreadRecorder(VoiceRecorder.VoiceRecorderListener listener, int audioSource, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, int msToCalculate, VoiceRecorder recorder) throws IllegalArgumentException {
        // The device buffer gets one eighth of the requested bytes, while the ring holds the full
        // amount as 2-byte shorts.
        super(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes / EIGHT);
        mListener = listener;
        mBuffer = new short[bufferSizeInBytes / 2];
        // Samples per block for msToCalculate ms; capture and consumer reads both use exactly this
        // size.
        readBlockSize = Utility.getVoiceDataSizeInShort(msToCalculate, sampleRateInHz, audioFormat);
        mSelfInstance = this;
        mPowerBuffer = new short[readBlockSize];
        mVoiceRecorder = recorder;
        canReadLock = new Object();
        stopLock = new Object();
        size = mBuffer.length;

    }

    @Override
    public void release() {
        synchronized ( stopLock ) {
            shouldRecording = false;
            boolean interrupted = false;
            // Waits for the capture thread to stop the device, or skips the wait if the device is
            // not in the recording state.
            while ( !isStopped && getRecordingState() == RECORDSTATE_RECORDING ) {
                try {
                    stopLock.wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            // Sets the interrupt flag again, since it was swallowed while waiting.
            if ( interrupted ) {
                Thread.currentThread().interrupt();
            }
            super.release();
        }
    }

    @Override
    public void startRecording() throws IllegalStateException {
        super.startRecording();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                while ( shouldRecording ) {
                    // Reads through the parent, because this class's own read drains the ring
                    // instead.
                    int readSize = mSelfInstance.superRead(mPowerBuffer, 0, readBlockSize);
                    if ( readSize > 0 ) {
                        long power = computePower(mPowerBuffer, readBlockSize);
                        mListener.onVoicePowerComputed(mVoiceRecorder, power);
                        synchronized ( canReadLock ) {
                            // The first branch covers the writer ahead of the reader with room
                            // before the end; reaching the end exactly is allowed only when
                            // readIndex > 0, so the wrap to 0 cannot collide with it. The second
                            // covers a block that wraps past the end while its tail stays below
                            // readIndex, and the third covers the writer behind the reader with
                            // more than one block of gap. In every other case the block is
                            // dropped.
                            if (writeIndex >= readIndex && (writeIndex + readBlockSize < size || (writeIndex + readBlockSize == size && readIndex > 0))) {
                                System.arraycopy(mPowerBuffer, 0, mBuffer, writeIndex, readBlockSize);
                                writeIndex += readBlockSize;
                                writeIndex = writeIndex % size;
                                canReadLock.notify();
                            } else if (writeIndex >= readIndex && writeIndex + readBlockSize > size && writeIndex + readBlockSize - size < readIndex) {
                                System.arraycopy(mPowerBuffer, 0, mBuffer, writeIndex, size - writeIndex);
                                System.arraycopy(mPowerBuffer, size - writeIndex, mBuffer, 0, writeIndex + readBlockSize - size);
                                writeIndex = writeIndex + readBlockSize - size;
                                canReadLock.notify();
                            } else if (readIndex - writeIndex > readBlockSize) {
                                System.arraycopy(mPowerBuffer, 0, mBuffer, writeIndex, readBlockSize);
                                writeIndex = writeIndex + readBlockSize;
                                canReadLock.notify();
                            }
                        }
                    } else {
                        errorOccur = true;
                        break;
                    }
                }
                // Wakes every reader blocked in read, so none waits for data that will not come.
                synchronized ( canReadLock ) {
                    canReadLock.notifyAll();
                }
                synchronized ( stopLock ) {
                    try {
                        // Stops the device from the capture thread after its last parent read.
                        // Errors are ignored, and isStopped is set either way before release is
                        // woken.
                        superStop();
                    } catch ( IllegalStateException e ) {
                    }
                    isStopped = true;
                    stopLock.notify();
                }
            }
        };
        Thread thread = new Thread(r);
        thread.start();
    }

    private static long computePower(short[] voiceBuf, int sizeInShort) {
        long power = 0;
        if (voiceBuf != null) {
            long current = System.currentTimeMillis();
            // Takes every second sample, at most 512 of them, and returns their integer root mean
            // square. Integer division comes before the square root; e.g. even-index samples of
            // 100 and -100 give sum / count = 10000 and power 100.
            int power_sample_count = 2;
            int allLength = Math.min(sizeInShort / power_sample_count, 512);
            if (allLength > 0) {
                long sum = 0;
                for (int i = 0; i < allLength; ++i) {
                    sum += voiceBuf[i * power_sample_count] * voiceBuf[i * power_sample_count];
                }
                power = (long) Math.sqrt(sum / allLength);
            }
        }
        return power;
    }

    @Override
    public void stop() throws IllegalStateException {
        // Only signals the capture thread; the device is stopped there, not here.
        shouldRecording = false;
    }

    private void superStop() throws IllegalStateException {
        super.stop();
    }

    @Override
    public int read(short[] audioData, int offsetInShorts, int sizeInShorts) {
        // Only whole blocks are served; any other size returns ERROR_INVALID_OPERATION.
        if (sizeInShorts != readBlockSize) {
            return ERROR_INVALID_OPERATION;
        }
        if ( errorOccur ) {
            return ERROR;
        }
        synchronized (canReadLock) {
            // Here the unread data is contiguous from readIndex to writeIndex. readIndex is not
            // wrapped after this read, so it can reach size; the wrap branch then copies zero
            // shorts from the tail and the whole block from index 0.
            if (writeIndex - readIndex >= sizeInShorts) {
                System.arraycopy(mBuffer, readIndex, audioData, offsetInShorts, sizeInShorts);
                readIndex += sizeInShorts;
                return sizeInShorts;
            } else if (writeIndex < readIndex && writeIndex + size - readIndex >= sizeInShorts) {
                if (readIndex + sizeInShorts <= size) {
                    System.arraycopy(mBuffer, readIndex, audioData, offsetInShorts, sizeInShorts);
                    readIndex += sizeInShorts;
                } else {
                    System.arraycopy(mBuffer, readIndex, audioData, offsetInShorts, size - readIndex);
                    System.arraycopy(mBuffer, 0, audioData, size + offsetInShorts - readIndex, readIndex + sizeInShorts - size);
                    readIndex = readIndex + sizeInShorts - size;
                }
                return sizeInShorts;
            } else {
                // Waits for one writer notification while capture is running, then tries once more
                // and returns 0 if a block is still not available.
                if (shouldRecording && !errorOccur) {
                    try {
                        canReadLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (writeIndex - readIndex >= sizeInShorts) {
                    System.arraycopy(mBuffer, readIndex, audioData, offsetInShorts, sizeInShorts);
                    readIndex += sizeInShorts;
                    return sizeInShorts;
                } else if (writeIndex < readIndex && writeIndex + size - readIndex >= 0) {
                    if (readIndex + sizeInShorts <= size) {
                        System.arraycopy(mBuffer, readIndex, audioData, offsetInShorts, sizeInShorts);
                        readIndex += sizeInShorts;
                    } else {
                        System.arraycopy(mBuffer, readIndex, audioData, offsetInShorts, size - readIndex);
                        System.arraycopy(mBuffer, 0, audioData, size + offsetInShorts - readIndex, readIndex + sizeInShorts - size);
                        readIndex = readIndex + sizeInShorts - size;
                    }
                    return sizeInShorts;
                } else {
                    return 0;// 找不到可以读的录音数据，返回0
                }
            }
        }
    }

    /**
     * Gives the capture thread direct access to the parent's read.
     */
    private int superRead(short[] audioData, int offsetInShorts, int sizeInShorts) {
        return super.read(audioData, offsetInShorts, sizeInShorts);
    }
}
