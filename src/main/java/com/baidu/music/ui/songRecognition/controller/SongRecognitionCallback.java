/*
 * Contract for an object asked to refresh its UI.
 */
package com.baidu.music.ui.songRecognition.controller;

public interface SongRecognitionCallback {
	public void notifyRefreshUi();
}
