/*
 * Turns server JSON into a SongRecognitionResult with Gson. It returns null for null input,
 * malformed JSON, an empty result, or a songId that is missing or 0, and removes tab characters
 * from the artist name. Helpers build newline-joined summaries of title, artist and album, and
 * parseTimeStr converts colon-separated times to milliseconds.
 */
package com.baidu.music.ui.songRecognition.service;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.ui.songRecognition.vo.SongRecognitionResult;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * 解析Json字符串，转换为各种结构的数据
 */
public class SongRecognitionParser {
	public static final String TAG = SongRecognitionParser.class.getSimpleName();

	/**
	 * 直接转换为Bean
	 * 
	 * @param json
	 * @return 解析失败或songId为空、为0时返回null
	 */
	public static SongRecognitionResult parse(String json) {
		if (null == json) {
			return null;
		} else {
			Gson gson = new Gson();
			SongRecognitionResult songRecognitionResult = null;
			
			try {
				songRecognitionResult = gson.fromJson(json, SongRecognitionResult.class);
			} catch (JsonSyntaxException e) {
				LogUtil.e(TAG, "parse, e" + e);
				return null;
			}
			
			// A null result covers an empty JSON document. A songId of 0 means the server matched
			// no song.
			if (songRecognitionResult == null || songRecognitionResult.songId == null
					|| songRecognitionResult.songId.longValue() == 0) {
				LogUtil.i(TAG, "parse, songId=0, no result matched");
				return null;
			}
			
			filterCharacter(songRecognitionResult);
			
			return songRecognitionResult;
		}

	}
	
	/*
	 * 去除artist名称中的\t
	 */
	private static void filterCharacter(SongRecognitionResult result) {
		LogUtil.d(TAG, "filterCharacter, before, result" + result);
		if (result != null && result.artist != null) {
			// The regex \t matches tab characters, and each one is removed.
			result.artist = result.artist.replaceAll("\\t", "");
		}
		LogUtil.d(TAG, "filterCharacter, after, result" + result);
	}
	
	/**
	 * 服务端返回的结果，解析成为类UI用的字符串，前台一般只需要此摘要部分
	 * 
	 * @param json
	 */
	@Deprecated
	public static String getSummaryResult(String json) {
		String ret = null;
		SongRecognitionResult vo = parse(json);
		if (vo != null) {
			// Fields are joined by string concatenation, so a null field appears as the text
			// "null".
			ret = vo.title + '\n' + vo.artist + '\n' + vo.album;
		}
		return ret;
	}
	
	/**
	 * 识别结构对象的字符串表示，一般用于写入Log
	 * 
	 * @param vo
	 */
	public static String getSummaryString(SongRecognitionResult vo) {
		// Returns an empty string rather than null for a null vo, so the result can go straight
		// into log concatenation.
		String ret = "";
		if (vo != null) {
			ret = vo.title + '\n' + vo.artist + '\n' + vo.album;
		}
		return ret;
	}
	
	/**
	 * 解析时间字符串，如3:33，转换为毫秒ms
	 */           
	public static long parseTimeStr(String timeStr) {
		// Requires a non-null timeStr. Each part is read as base 60: "3:33" gives 3 × 60 + 33 =
		// 213 seconds, or 213000 ms.
		String[] timeArray = timeStr.split(":");
		long timeLong = 0;
		try {
			for (int i = 0; i < timeArray.length; i++) {
				// Multiplying before parsing means a bad part keeps the scaled total: "3:xx" gives
				// 180 seconds, because the exception is swallowed.
				timeLong = timeLong * 60;
				long timeBit = Long.parseLong(timeArray[i]);
				timeLong = timeLong + timeBit;
			}
		} catch (NumberFormatException e) {
		}
		return timeLong * 1000;// s to ms
	}

}
