/*
 * For a file with both track and artist names, fetches the lyric, then clears mAlbumImage and
 * fetches the image again. It returns the same file, or null when either name is missing or the
 * file is null.
 */
package com.baidu.music.logic.loader.lyric;

import android.os.AsyncTask;

import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.loader.image.MusicImageApi;
import com.baidu.music.logic.model.BaiduMp3MusicFile;

public class GetLyricImageTask extends AsyncTask<Void, Void, BaiduMp3MusicFile> {
	private BaiduMp3MusicFile mMusicFile;
	public GetLyricImageTask(BaiduMp3MusicFile musicFile)
	{
		mMusicFile = musicFile;
	}
	protected BaiduMp3MusicFile doInBackground(Void... arg0) {
		BaiduMp3MusicFile result = null;
		if(mMusicFile != null && !StringUtils.isEmpty(mMusicFile.mTrackName)
				&& !StringUtils.isEmpty(mMusicFile.mArtistName)) {
			// Passes an empty link, so the lyric is found locally by name or looked up online.
			LyricDownloadController.fetchLyric(mMusicFile.mTrackName, mMusicFile.mArtistName, "");
			mMusicFile.mAlbumImage = null;
			MusicImageApi.fetch(mMusicFile);
			result = mMusicFile;
		}
		return result;
	}
}
