/*
 * Collects named timing records in one static map and writes them as CSV rows. recordStart and
 * recordEnd find or create a tag's TimeInfo through checkOrAddTag and stamp both wall-clock and
 * uptime milliseconds, and registerTag attaches a label. exportToCsvFile writes a time-stamped
 * separator row, then one row per tag sorted by start uptime. All callers share the map until
 * init() clears it.
 */
package com.baidu.voicerecognition.android;

import android.os.Environment;
import android.os.SystemClock;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

final class TimeLogger {

	static final String TAG_TOTAL_TIME = "totalTime";
	static final String TAG_SYNC_START = "syncStart";
	static final String TAG_LOAD_LIB = "loadLib";
	static final String TAG_NEW_DATAPOSTER = "newDataPoster";
	static final String TAG_INIT_RECORD = "initRecord";
	
	static final String TAG_ASYNC_START = "asyncStart";
	static final String TAG_START_ENGINE = "startEngineMFE";
	static final String TAG_START_VRENGINE = "VRengineStart";
	static final String TAG_INIT_ENGINE = "initEngineMFE";
	static final String TAG_SET_PARAM = "setParameterMFE";
	static final String TAG_OPEN_ENGINE = "openEngineMFE";
	
	/**
	 * Resolved once, when the class is initialized, from the external storage root.
	 */
	static final String DEFAULT_TIME_LOG_PATH =  Environment.getExternalStorageDirectory() + "/timelogger.csv";
	
	private final static String DEVIDER = "===";
	
	/**
	 * Keyed by tag name, so any call with the same name updates the same record instead of adding
	 * one.
	 */
	private static HashMap<String, TimeInfo> mTags = new HashMap<String, TimeLogger.TimeInfo>();
	
	private TimeLogger() {
	}
	
	public static void registerTag(String tagName, String desctiption) {
		TimeInfo info = checkOrAddTag(tagName); 
		info.description = desctiption;
	}
	
	public static void recordStart(String tagName) {
		TimeInfo info = checkOrAddTag(tagName);
		info.startTime = System.currentTimeMillis();
		info.startUptime = SystemClock.uptimeMillis();
	}
	
	public static void init() {
		mTags.clear();
	}
	
	public static void recordEnd(String tagName) {
		TimeInfo info = checkOrAddTag(tagName);
		info.endTime = System.currentTimeMillis();
		info.endUptime = SystemClock.uptimeMillis();
	}
	
	public static void exportToCsvFile() throws Exception {
		exportToCsvFile(DEFAULT_TIME_LOG_PATH);
	}
	
	public static void exportToCsvFile(String filePath) throws IOException {
		// The writer is closed in the finally block, even if a row fails to write.
		CsvWriter writer = new CsvWriter(filePath, true, "gb2312");
		try {
			
			SimpleDateFormat sdf = new SimpleDateFormat("HH-mm-ss");
			
			writer.writeRow(new String[] {DEVIDER, DEVIDER, sdf.format(new Date()), DEVIDER, DEVIDER});
			
			Collection<TimeInfo> records = mTags.values();
			TimeInfo[] infos = new TimeInfo[records.size()];
			TimeInfo[] sortedInfos = records.toArray(infos);
			
			TimeInfoComparator comparator = new TimeInfoComparator();
			// Tags that were never started keep startUptime -1 and so sort before every started
			// tag.
			Arrays.sort(sortedInfos, comparator);
			
			for (TimeInfo info : sortedInfos) {
				
				List<String> list = new ArrayList<String>();
				
				String tag = info.tag;
				list.add(tag);
				
				// fall back to the tag name when no description was registered
				if (info.description != null) {
					tag = info.description;
				}
				list.add(tag);
				
				// Duration comes from uptime rather than wall-clock time, so a system clock change
				// does not skew it; for example, a start uptime of 1000 and an end of 1250 gives
				// 250. If either end was never recorded, the -1 default enters the subtraction.
				list.add(String.valueOf(info.endUptime - info.startUptime));
				
				list.add(String.valueOf(info.startTime));
				
				list.add(String.valueOf(info.endTime));
				
				String[] arr = new String[list.size()];
				arr = list.toArray(arr);
				writer.writeRow(arr);
			}
			
		} finally {
			writer.close();
		}
	}
	
	private static class TimeInfo implements Comparator<TimeInfo> {
		
		public TimeInfo(String tagName) {
			tag = tagName;
		}
		
		private String tag;
		
		private String description; 
		
		/**
		 * All four timestamps start at -1 to mark "not recorded".
		 */
		private long startTime = -1;
		
		private long endTime = -1;

		private long startUptime = -1;
		
		private long endUptime = -1;

		@Override
		public int compare(TimeInfo lhs, TimeInfo rhs) {
			// 无用
			return 0;
		}
	}
	
	private static class TimeInfoComparator implements Comparator<TimeInfo> {

		
		@Override
		public int compare(TimeInfo lhs, TimeInfo rhs) {
			// Compares explicitly instead of subtracting, so the order of two longs cannot flip
			// through int overflow.
			return lhs.startUptime < rhs.startUptime ? -1 : (lhs.startUptime == rhs.startUptime ? 0 : 1);
		}
		
	}
	
	/**
	 * Find or create: the first mention of a name, by any of the record or register calls, inserts
	 * a fresh record with only the tag set.
	 */
	private static TimeInfo checkOrAddTag(String tagName) {
		TimeInfo info = mTags.get(tagName);
		if (info == null) {
			info = new TimeInfo(tagName);
			mTags.put(tagName, info);
		}
		
		return info;
	}
	
}
