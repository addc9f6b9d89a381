package com.baidu.music.logic.loader.lyric;

import android.os.AsyncTask;

import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.loader.image.MusicImageApi;
import com.baidu.music.logic.model.BaiduMp3MusicFile;

public class GetLyricImageTask extends AsyncTask<Void, Void, BaiduMp3MusicFile> {
	private BaiduMp3MusicFile bmmf;
	public GetLyricImageTask(BaiduMp3MusicFile m)
	{
		bmmf = m;
	}
	/**
	 * Needs non-empty track and artist names, else returns null and fetches nothing. The same
	 * instance passed in is returned after the image fetch.
	 */
	protected BaiduMp3MusicFile doInBackground(Void... arg0) {
		BaiduMp3MusicFile l = null;
		if(bmmf != null && !StringUtils.isEmpty(bmmf.mTrackName)
				&& !StringUtils.isEmpty(bmmf.mArtistName)) {
			// The lyric path returned here is discarded.
			LyricDownloadController.fetchLyric(bmmf.mTrackName, bmmf.mArtistName, "");
			bmmf.mAlbumImage = null;
			MusicImageApi.fetch(bmmf);
			l = bmmf;
		}
		return l;
	}
}
