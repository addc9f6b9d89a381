/*
 * Lazily creates one shared locator and, through it, one SongRecognitionDao, both built on the
 * context passed when the locator is first created.
 */
package com.baidu.music.common.database;

import android.content.Context;

import com.baidu.music.ui.songRecognition.dao.SongRecognitionDao;

public class MusicDbDaoLocator {

	private static volatile MusicDbDaoLocator instance = null;

	private Context mContext;

	private SongRecognitionDao songRecognitionDao = null;

	private MusicDbDaoLocator(Context mContext) {
		this.mContext = mContext;
	}

	public static MusicDbDaoLocator getInstance(Context mContext) {
		// The second null check inside the lock stops two threads that both passed the outer check
		// from each building a locator; later calls ignore their context.
		if (instance == null) {
			synchronized (MusicDbDaoLocator.class) {
				if (instance == null) {
					instance = new MusicDbDaoLocator(mContext);
				}
			}
		}
		return instance;
	}

	public SongRecognitionDao getSongRecognitionDao() {
		if (songRecognitionDao == null) {
			songRecognitionDao = new SongRecognitionDao(mContext);
		}
		return songRecognitionDao;
	}

}
