/*
 * Records 16-bit microphone PCM and streams it through the native AAC encoder into a file.
 * startRecord opens the file, creates the AudioRecord and then the encoder, undoing earlier steps
 * if a later one fails, and starts a worker thread. That thread reads, optionally tracks the peak
 * sample, encodes and writes until the exit flag is set or an error occurs. stopRecord must
 * follow, to join the thread before releasing the recorder, the encoder and the file. The caller
 * and the worker share the exit flag and the amplitude fields.
 */
package com.baidu.music.common.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.baidu.music.ui.goodvoice.controller.DirectoryController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 真正的录音实现类
 */
public class Recorder {

	private static final String TAG = "Recorder";

	private boolean mTrackMaxAmplitude;

	private AudioRecord mRecorder = null;

	/**
	 * Capacity of both worker buffers: up to 8192 PCM samples per read and 8192 bytes of encoded
	 * output.
	 */
	private final int BUFSIZE = 1024 * 8;

	private int mSampleRate;

	private int mChannelCount;

	private String mFilename;

	private int mBufSize = 0;

	private Thread mThreadRecv = null;

	private FileOutputStream mFileOut = null;

	private int mCodec = 0;

	private int mFlagExit = 0;

	private int mOutBitrate;

	private boolean mIsRecording = false;

	private int mMaxAmplitude = 0;

	public Recorder() {
		// use default param to init
		initRecorder(RecoderConfig.RECODER_FILEPATH,
				RecoderConfig.SampleRate, RecoderConfig.ChannelCount,
				RecoderConfig.OutBitrate);
	}

	public Recorder(String Filename, int SampleRate, int ChannelCount,
			int OutBitrate) {
		mFilename = Filename;
		mChannelCount = ChannelCount;
		mSampleRate = SampleRate;
		mOutBitrate = OutBitrate;
	}

	public String getFilename() {
		return mFilename;
	}

	public int getSampleRate() {
		return mSampleRate;
	}

	public int getChannelCount() {
		return mChannelCount;
	}

	/**
	 * 初始化录音机
	 */
	private void initRecorder(String Filename, int SampleRate,
			int ChannelCount, int OutBitrate) {
		mFilename = Filename;
		mChannelCount = ChannelCount;
		mSampleRate = SampleRate;
		mOutBitrate = OutBitrate;
	}

	/**
	 * 开始录音
	 */
	public boolean startRecord() {
		boolean result = false;
		// A second call while a recorder exists does nothing and returns false.
		if (mRecorder == null) {
			File file = new File(mFilename);
			try {
				DirectoryController.checkDownloadDir();
				if (!file.exists()) {

					file.createNewFile();
				}
				// Opening the stream truncates any earlier recording at this path.
				mFileOut = new FileOutputStream(file);
			} catch (Exception e) {
				return result;
			}
			result = createRecorder();
			if (!result) {
				try {
					mFileOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mFileOut = null;
			} else {
				/** Open encoder. */
				mCodec = RecorderEncode.create(mSampleRate, mOutBitrate,
						mChannelCount);
				if (mCodec == 0) {
					mRecorder.release();
					mRecorder = null;
					result = false;
					try {
						mFileOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					mFileOut = null;
				} else {
					mTrackMaxAmplitude = false;
					mMaxAmplitude = 0;
					mFlagExit = 0;
					mRecorder.startRecording();
					mThreadRecv = new Thread(new ThreadRecvData());
					mThreadRecv.start();
					mIsRecording = true;
					result = true;
				}
			}
		}

		return result;
	}

	public boolean isRecording() {
		return this.mIsRecording;
	}

	public String getFilePath() {
		return this.mFilename;
	}

	/**
	 * 录音完成结束录制
	 */
	public boolean stopRecord() {
		if (mThreadRecv != null) {
			// The exit flag is only checked between reads, so the worker may finish one more read
			// and write before it leaves.
			mRecorder.stop();
			mIsRecording = false;

			mFlagExit = 1;
			// Interrupts are swallowed and the join retried, because the recorder and encoder must
			// not be released while the worker still uses them.
			while (true) {
				try {
					mThreadRecv.join(); // 等待接收线程退出
					break;
				} catch (InterruptedException e) {
				}
			}

			mRecorder.release();
			mRecorder = null;
			mThreadRecv = null;

			RecorderEncode.destroy(mCodec);
			mCodec = 0;

			try {
				mFileOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mFileOut = null;
		}
		return true;
	}

	private boolean createRecorder() {
		assert (mRecorder == null);
		mBufSize = AudioRecord.getMinBufferSize(mSampleRate,
				(mChannelCount == 1) ? AudioFormat.CHANNEL_CONFIGURATION_MONO
						: AudioFormat.CHANNEL_CONFIGURATION_STEREO,
				AudioFormat.ENCODING_PCM_16BIT);
		if (mBufSize == android.media.AudioRecord.ERROR_BAD_VALUE) {
			return false;
		}

		try {
			mRecorder = new AudioRecord(
					MediaRecorder.AudioSource.MIC,
					mSampleRate,
					mChannelCount == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO
							: AudioFormat.CHANNEL_CONFIGURATION_STEREO,
					AudioFormat.ENCODING_PCM_16BIT, mBufSize);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		}
		// The constructor can return without throwing yet leave the object uninitialized, so the
		// state is checked and the object released.
		if (mRecorder.getState() != android.media.AudioRecord.STATE_INITIALIZED) {
			mRecorder.release();
			mRecorder = null;
			return false;
		}
		return true;
	}

	/**
	 * Raises mMaxAmplitude to the largest absolute value among the first len samples; for {-300,
	 * 120} and a previous peak of 200 it becomes 300.
	 */
	void trackMaxAmplitude(short[] buffer, int len) {
		for (int i = 0; len > 0; len--) {
			int value = buffer[i++];
			if (value < 0)
				value = -value;
			if (mMaxAmplitude < value)
				mMaxAmplitude = value;
		}
	}

	public int getMaxAmplitude() {

		// The first poll only turns tracking on, so it returns 0. Each later call returns the peak
		// since the previous call and resets it.
		if (!mTrackMaxAmplitude) {
			mTrackMaxAmplitude = true;
		}

		int amplitude = mMaxAmplitude;
		mMaxAmplitude = 0;
		return amplitude;
	}

	/** 接收音频数据线程 */
	class ThreadRecvData implements Runnable {
		short[] buf_pcm = null;

		byte[] buf_out = null;

		@Override
		public void run() {
			int nRead;
			buf_pcm = new short[BUFSIZE];
			buf_out = new byte[BUFSIZE];
			while (mFlagExit != 1) {
				// A read of 0 samples is skipped and the loop tries again; a negative result ends
				// the thread.
				nRead = mRecorder.read(buf_pcm, 0, BUFSIZE);
				if (nRead > 0) {
					if (mTrackMaxAmplitude) {// 跟踪音量
						trackMaxAmplitude(buf_pcm, nRead);
					}
					// Per RecorderEncode, 0 means the input was taken without emitting output, so
					// nothing is written.
					int read = RecorderEncode.encodeShort(mCodec, buf_pcm,
							nRead, buf_out, BUFSIZE);
					if (read > 0) // 写入文件
					{
						try {
							mFileOut.write(buf_out, 0, read);
						} catch (IOException e) {
							break;
						}
					}
					if (read < 0) {
						break;
					}
				}
				if (nRead < 0) {
					break;
				}
			}
		}
	}
}
