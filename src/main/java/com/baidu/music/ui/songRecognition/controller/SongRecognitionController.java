/*
 * Links the song-recognition screen to lyrics, album art, the record database and stats logging.
 * getLyricPic copies a recognition result or stored record into a BaiduMp3MusicFile, then starts
 * the lyric and image loaders, whose results go to the callbacks passed to the constructor. save,
 * delete and preDownload each wrap their work in a Job on DataRequestThreadPool and report through
 * the SongRecognitionUiListener in onPostRun. That listener is read only when onPostRun runs, so
 * it must be set with setListener before results arrive; while it is null, results are dropped.
 * query, by contrast, runs synchronously on the caller's thread.
 */
package com.baidu.music.ui.songRecognition.controller;

import android.content.Context;
import android.os.Environment;

import com.baidu.music.common.database.MusicDbDaoLocator;
import com.baidu.music.common.imagemanager.DataRequestThreadPool;
import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkUtil;
import com.baidu.music.logic.loader.image.MusicImageCallback;
import com.baidu.music.logic.loader.image.MusicImageLoader;
import com.baidu.music.logic.loader.lyric.LyricGetRequest;
import com.baidu.music.logic.loader.lyric.LyricGetter;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.Music;
import com.baidu.music.logic.online.MusicController;
import com.baidu.music.ui.songRecognition.dao.SongRecognitionDao;
import com.baidu.music.ui.songRecognition.po.SongRecognitionRecordPo;
import com.baidu.music.ui.songRecognition.vo.SongRecognitionResult;

import java.util.List;

public final class SongRecognitionController {

	private static final String TAG = SongRecognitionController.class.getSimpleName();

	private Context mContext;
	private SongRecognitionUiListener listener;
	private SongRecognitionDao dao;
	private MusicImageCallback mMusicImageCallback;
	private LyricGetter.CbLyricGet mLyricGetCb;

	public SongRecognitionController(Context context, MusicImageCallback callback, LyricGetter.CbLyricGet lyricGetCb) {
		this.mContext = context;
		this.mMusicImageCallback = callback;
		this.mLyricGetCb = lyricGetCb;
		// The DAO is fetched once here, and every database call in this class goes through it.
		dao = MusicDbDaoLocator.getInstance(mContext).getSongRecognitionDao();
	}

	/**
	 * Replaces any earlier listener, so only the last one is notified; passing null turns
	 * notifications off. Always returns true.
	 */
	public boolean setListener(SongRecognitionUiListener listener) {
		this.listener = listener;
		return true;
	}

	/**
	 * 启动获取歌词、专辑图任务（从SongRecognitionResult转换获取）
	 * @param currItem
	 */
	public void getLyricPic(SongRecognitionResult currItem) {
		// Both conversion overloads do nothing for a null item.
		LogUtil.d(TAG, "getLyricPic, songRecognitionResult=" + currItem);
		if (currItem != null) {
			BaiduMp3MusicFile mBaiduMp3MusicFile = new BaiduMp3MusicFile();
			mBaiduMp3MusicFile.mTrackName = currItem.title;
			mBaiduMp3MusicFile.mArtistName = currItem.artist;
			mBaiduMp3MusicFile.mAlbumName = currItem.album;
			mBaiduMp3MusicFile.mIdInMusicInfo = currItem.songId;
			// The song id is copied into both id fields; mId_1 is the one the lyric request uses
			// as its songId.
			mBaiduMp3MusicFile.mId_1 = currItem.songId;
			getLyricPic(mBaiduMp3MusicFile);
		}
	}

	/**
	 * 启动获取歌词、专辑图任务（从SongRecognitionRecordPo转换获取）
	 * @param currItem
	 */
	public void getLyricPic(SongRecognitionRecordPo currItem) {
		LogUtil.d(TAG, "getLyricPic, SongRecognitionRecordPo=" + currItem);
		if (currItem != null) {
			BaiduMp3MusicFile mBaiduMp3MusicFile = new BaiduMp3MusicFile();
			mBaiduMp3MusicFile.mTrackName = currItem.title;
			mBaiduMp3MusicFile.mArtistName = currItem.artist;
			mBaiduMp3MusicFile.mAlbumName = currItem.album;
			mBaiduMp3MusicFile.mIdInMusicInfo = currItem.songId;
			mBaiduMp3MusicFile.mId_1 = currItem.songId;
			getLyricPic(mBaiduMp3MusicFile);
		}
	}

	/**
	 * 启动获取歌词、专辑图任务（从BaiduMp3MusicFile获取）
	 * @param mBaiduMp3MusicFile
	 */
	public void getLyricPic(BaiduMp3MusicFile mBaiduMp3MusicFile) {
		// Each fetch runs only if its callback was given to the constructor, so a null callback
		// skips that fetch. A new LyricGetter is built for each call.
		if (mLyricGetCb != null) {// lyric
			LyricGetter mLyricGetter = new LyricGetter(mContext);
			refreshMediaMountState(mLyricGetter);

			LyricGetRequest request = new LyricGetRequest();
			request.songId = mBaiduMp3MusicFile.mId_1;
			request.songName = mBaiduMp3MusicFile.mTrackName;
			request.artistName = mBaiduMp3MusicFile.mArtistName;
			// The conversion overloads never set mLyricLink, so for them this carries only
			// whatever the new BaiduMp3MusicFile holds.
			request.lyricLink = mBaiduMp3MusicFile.mLyricLink;
			mLyricGetter.startLyricGetter(request, mLyricGetCb, true, true, false);
		}

		if (mMusicImageCallback != null) {// image
			MusicImageLoader loader = MusicImageLoader.getInstance();
			loader.loadImage(mBaiduMp3MusicFile, true, true, true, mMusicImageCallback);
		}
	}

	private void refreshMediaMountState(LyricGetter mLyricGetter) {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		}
	}

	private void refreshNetworkType(LyricGetter mLyricGetter) {
		NetworkUtil.isNetworkConnected(mContext);
	}

	/**
	 * 查询全部记录，按修改时间倒序（最新的在前）
	 */
	public List<SongRecognitionRecordPo> query() {
		// Because saveOrUpdate stamps modifyTime, a record that is saved again moves to the head
		// of this list.
		return dao.findAll("modifyTime DESC");
	}

	/**
	 * 插入或更新记录（异步）
	 * 
	 * @param po
	 */
	public void save(final SongRecognitionRecordPo po) {
		Job job = new Job() {

			// Carries the stored record from run on the pool thread to onPostRun, which reports
			// it.
			private SongRecognitionRecordPo dbPo;

			@Override
			protected void run() {
				dbPo = dao.saveOrUpdate(po);
			}

			@Override
			protected void onPostRun() {
				LogUtil.d("Job", "save.onPostRun, dbPo=" + dbPo);
				if (listener != null) {
					// This may be an existing database row rather than the po passed in, because
					// saveOrUpdate merges duplicates.
					listener.notifySave(dbPo);
				}
			}

		};
		DataRequestThreadPool.submit(job);
	}

	/**
	 * 删除一条记录（异步）
	 * 
	 * @param po
	 */
	public void delete(final SongRecognitionRecordPo po) {
		Job job = new Job() {
			@Override
			protected void run() {
				dao.delete(po);
			}

			@Override
			protected void onPostRun() {
				LogUtil.d("Job", "delete.onPostRun");
				if (listener != null) {
					listener.notifyDelete();
				}
			}
		};
		DataRequestThreadPool.submit(job);
	}

	/**
	 * 查询Music对象（异步）
	 * 
	 * @param po
	 */
	public void preDownload(final SongRecognitionRecordPo po) {
		Job job = new Job() {

			private Music music;

			@Override
			protected void run() {
				// Requires po.songId to be non-null; unboxing a null Long throws here. A null
				// result is still passed on to the listener.
				music = MusicController.getMusicInfo(po.songId.longValue());
			}

			@Override
			protected void onPostRun() {
				LogUtil.d("Job", "preDownload.onPostRun");
				if (listener != null) {
					listener.notifyPreDownload(music);
				}
			}
		};
		DataRequestThreadPool.submit(job);
	}

	public void logRecognitionSuccess(long time) {
		LogUtil.d(TAG, "logRecognitionSuccess, success, time=" + time);
		// Success is logged with its elapsed time; failure is logged with a time of 0.
		LogController.createInstance().sendSongRecognitionLog(true, time);
	}

	public void logRecognitionFail() {
		LogUtil.d(TAG, "logRecognitionFail, fail");
		LogController.createInstance().sendSongRecognitionLog(false, 0);
	}

	public void logEnter() {
		// The two page-view keys tell entering the feature apart from playing from it.
		LogController.createInstance().pvListClicked("tgsq_1");
	}
	
	public void logPlay() {
		LogController.createInstance().pvListClicked("tgsq_2");
	}
}
