/*
 * Counts local, downloaded and cloud songs off the main thread. It returns them as ints in a
 * Bundle under fixed string keys, and uses type 1001 so the callback can tell this result from
 * others.
 */
package com.baidu.music.ui.home.task;

import android.content.Context;
import android.os.Bundle;

import com.baidu.music.common.task.AsyncTaskCallback;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.ui.cloud.controller.CloudDB;
import com.ixderex.mp3.oemc.android.TingApplication;

public final class MusicCountTask extends BaseMusicHomeAsyncTask {

	public MusicCountTask(Context context, AsyncTaskCallback callback) {
		super(context, 1001, callback);
	}

	@Override
	protected Bundle doInBackground(Void... params) {

		// Uses the application context, not the one passed to the constructor, which the base
		// class stores but this method does not read.
		Context c = TingApplication.getAppContext();
		LocalController localController = new LocalController(c);

		final int localMusicCount = localController.getLocalMusicCount();
		final int downloadMusicCount = localController.getNumOfDownload();
		// The recent-play count is fixed at 0 but is still stored in the result.
		final int recentPlayCount = 0;

		// Two separate database queries give the cloud favorites song count and the cloud list
		// count; only the first is written to the log.
		int cloudMusicCountFromDB = CloudDB.queryCloudFavoritesCount(c);
		int cloudMusicListFromDB = CloudDB.queryCloudListCount(c);

		log("doInBackground localMusicCount=" + localMusicCount
				+ " downloadMusicCount=" + downloadMusicCount
				+ " recentPlayCount=" + recentPlayCount
				+ " cloudMusicCountFromDB=" + cloudMusicCountFromDB);

		final Bundle data = new Bundle();
		// The task type is also put in the Bundle, so a receiver can read it from the data as well
		// as from the callback argument.
		data.putInt("com.baidu.music.ui.home.EXTRA_TYPE", getType());
		data.putInt("com.baidu.music.ui.home.EXTRA_LOCAL_MUSIC_COUNT", localMusicCount);
		data.putInt("com.baidu.music.ui.home.EXTRA_DOWNLOAD_MUSIC_COUNT", downloadMusicCount);
		data.putInt("com.baidu.music.ui.home.EXTRA_RECENTPLAY_COUNT", recentPlayCount);
		data.putInt("com.baidu.music.ui.home.EXTRA_CLOUD_MUSIC_COUNT_FROM_DB", cloudMusicCountFromDB);
		data.putInt("com.baidu.music.ui.home.EXTRA_CLOUD_MUSIC_LIST_COUNT_FROM_DB",
				cloudMusicListFromDB);
		return data;
	}
}
