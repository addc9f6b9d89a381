/*
 * Builds an AAC file path on external storage from a caller-supplied name, and drives the shared
 * MyRecorder to record into it, stop, and report the volume.
 */
package com.baidu.music.common.recorder;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * 录音器
 */
public class VoiceRecorder {

	final MediaRecorder volumeRecorder = new MediaRecorder();
	final String path;
	/** 录音转移后的格式 */
	public static final String FORMAT = ".aac";

	public VoiceRecorder(String fileName) {
		this.path = sanitizePath(fileName);
	}

	private String sanitizePath(String path) {
		// Plain concatenation, so the name needs its own leading separator: "/voice/take1" becomes
		// the storage root plus "/voice/take1.aac".
		path = Environment.getExternalStorageDirectory() + path;
		path += FORMAT;
		return path;
	}

	public String getRecordPath() {
		return path;
	}

	/**
	 * 录音开始
	 * 
	 * @throws IOException
	 */
	public boolean start() throws IOException {
		android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);

		// Missing parent directories are created first so the output file can be created.
		File directory = new File(path).getParentFile();
		if (!directory.exists()) {
			directory.mkdirs();
		}

		return MyRecorder.ins().startRecord(path);
	}

	/**
	 * 录音停止
	 * 
	 * @throws IOException
	 */
	public void stop() throws IOException {
		MyRecorder.ins().stopRecord();
		volumeRecorder.release();
	}

	/**
	 * 获取音量(振幅)
	 * 
	 * @return int
	 */
	public int getAmplitude() {
		return MyRecorder.ins().getRecordVolume();
	}

}
