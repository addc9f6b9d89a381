/*
 * Static helpers that turn stored preferences and per-song database values into the numbers the
 * playback service uses for the equalizer preset, surround level, replay gain and custom band
 * levels. Every preference-based method builds a new PreferencesController from the application
 * context on each call. getOfflineEqulizerValue queries the offline-caching content provider and
 * writes its results straight onto the song object. The methods share no state and need no call
 * order.
 */
package com.baidu.music.ui.equalizer;

import android.database.Cursor;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.preference.PreferencesController;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.ArrayList;

public class EqualizerController {

	/**
	 * Negatives always give 99. With auto-set on, the song's own level is kept only for 1 to 9 or
	 * 99, and 0 or any other value above 9 becomes 99: 12 gives 99 and 4 gives 4. With auto-set
	 * off, a non-negative argument is ignored and the stored level is returned.
	 */
	public static int getEqualizerType(int level) {
		int levelToOpenSL;
		if (level < 0) {
			levelToOpenSL = 99;
		} else {
			PreferencesController mPreferencesController = new PreferencesController(
					TingApplication.getAppContext());
			boolean autoSet = mPreferencesController.isEqualizerAutoSet();
			if (autoSet) {
				if (level > 9 && level != 99) {
					levelToOpenSL = 99;
				} else if (level == 0) {
					levelToOpenSL = 99;
				} else {
					levelToOpenSL = level;
				}
			} else {
				levelToOpenSL = mPreferencesController.getEqulaizerLevel();
			}
		}
		return levelToOpenSL;
	}

	public static int getSurroundLevel() {
		PreferencesController mPreferencesController = new PreferencesController(
				TingApplication.getAppContext());
		int index = mPreferencesController.getSurroundEffectLevel();
		return getSurroundLevel(index);
	}

	public static int getSurroundLevel(int index) {
		int[] range = new int[2];
		MusicPlayServiceController.getSurroundLevelRange(range);
		// The upper bound of the service's surround range scales the index, and a non-positive
		// bound falls back to 1000, so index 10 gives 10*1000/19 = 526.
		final int largeRange = (range == null || range.length <= 1 || range[1] <= 0)?1000:range[1];
		return index * largeRange / 19;	//// 19是设计档位的段数。
	}

	public static int getReplayGainLevel(double level) {
		//// 177 is the default if replay gain level isn't available.
		return level < 0 ? 177 : (int)(100.0 * level);
	}
	
	/**
	 * Empty text, or text that Double.parseDouble rejects, leaves the 1.77 default, which
	 * getReplayGainLevel turns into 177.
	 */
	public static double DoubleReplayGainLevel(String gainLeve) {
		double GainLevel = 1.77;
		try {
			if (!StringUtils.isEmpty(gainLeve)) {
				GainLevel = Double.parseDouble(gainLeve);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return GainLevel;
		
	}


	public static void getOfflineEqulizerValue(BaiduMp3MusicFile bmmf) {
		if (bmmf == null) {
			return;
		}
		int level = 99;
		double gainlevel = 1.77;
		String where = "song_id=" + bmmf.mId_1;
		Cursor cursor = null;
		try {
			cursor = TingApplication.getAppContext().getContentResolver()
					.query(
							TingMp3DB.OfflineCachingItemColumns
									.getContentUri(), null, where, null, null);
			if (cursor == null) {
				LogUtil.d("+++getOfflineEqulizerValue get null cursor!!");
				return;
			}
			cursor.moveToFirst();
			level = cursor
					.getInt(cursor
							.getColumnIndexOrThrow("equalizer_level"));
			gainlevel = DoubleReplayGainLevel(cursor.getString(
					cursor
					.getColumnIndexOrThrow("replay_gain_level")));

			// A stored 0 becomes 99, the same way getEqualizerType treats 0.
			if (level == 0) {
				level = 99;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block writes level and gainlevel onto the song on every path, including
			// the null-cursor return. A missing or empty result makes the column read throw, so
			// the song keeps 99 and 1.77.
			bmmf.mEqualizerType = level;
			bmmf.mReplayGainLevel = gainlevel;
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static int[] getCustomLevels() {
		// number of equalizer bands
		final int bandCount = 10;
		int[] levels = new int[bandCount];
		PreferencesController mPreferencesController = new PreferencesController(
				TingApplication.getAppContext());
		final ArrayList<String> scoreArrayList = mPreferencesController
				.getCustomEQList();
		// Always returns 10 values. Missing entries become 0, entries past the tenth are ignored,
		// and any entry that is not a valid short becomes 0, so ["3", "-2"] gives 3, -2 and eight
		// zeros.
		if (scoreArrayList == null || scoreArrayList.isEmpty()) {
			for (int i = 0; i < bandCount; ++i) {
				levels[i] = 0;
			}
		} else if (scoreArrayList.size() >= bandCount) {
			for (int i = 0; i < bandCount; ++i) {
				try {
					levels[i] = Short.parseShort(scoreArrayList.get(i));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					levels[i] = 0;
				}
			}
		} else {
			for (int i = 0; i < bandCount; ++i) {
				try {
					if (i < scoreArrayList.size()) {
						levels[i] = Short.parseShort(scoreArrayList.get(i));
					} else {
						levels[i] = 0;
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
					levels[i] = 0;
				}
			}
		}
		return levels;
	}
}
