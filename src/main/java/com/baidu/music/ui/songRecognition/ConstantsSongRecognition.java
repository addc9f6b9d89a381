/*
 * Shared constants for song recognition: timing values, the recognition server's address, timeout
 * and product id, and integer codes for data type, recognition status and UI message kinds.
 */
package com.baidu.music.ui.songRecognition;

public class ConstantsSongRecognition {
	public static final int clipSleep = 100;
	public static final int progressSleep = 84;
	public static final float lightStartPos = (float) -0.96;
	public static final int maxRecordTime = 15;
	public static final int clipCycleTime = 5;
	public static final int  LINE_LYRIC_SHOW= 5;

	//network
	public static final int TIMEOUT = 15000;
	public static final String SERVER_URL = "http://recognition.example/echo.fcgi";
	public static final int PRODUCT_ID = 1283;
	
	//data type
	public static class DATA_TYPE{
		public static final int DATA_TYPE_AUDIO = 0;
		public static final int DATA_TYPE_FEATURE = 1;
	}
	
	
	//status
	public static class STATUS{
		/**
		 * These are boxed Integer values; compare them with equals rather than relying on
		 * identity.
		 */
		public static final Integer START = 1;
		public static final Integer STOP = 2;
		public static final Integer RETRY = 3;
		public static final Integer NEXT = 4;
	}
	
	//message type
	public static class MESSAGE_UI_TYPE{
		public static final int ICON_DOWNLOAD = 0;
		public static final int ICON_FAV = 1;
		public static final int  LYRIC_REFRESH = 11;
	}
}
