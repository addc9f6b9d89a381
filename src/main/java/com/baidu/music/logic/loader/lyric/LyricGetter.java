/*
 * Starts lyric loading off the UI thread. startLyricGetter2 runs LyricController.loadLyric on a
 * new thread and hands the result to the callback on that same thread. The request-based
 * startLyricGetter first clears the stored callback and any pending GetRealLyric task, then
 * records the callback and download flag. GetRealLyric, an AsyncTask variant, times the load and
 * delivers its result on the UI thread only if it was not cancelled and a callback is still set.
 */
package com.baidu.music.logic.loader.lyric;

import android.content.Context;
import android.os.AsyncTask;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.model.Lyric;

/**
 * LyricGetter 歌词管理的入口类，处理歌词获取和线程
 *
 */
public class LyricGetter {
	public static final int LYRIC_GET_FAILED = 1;
	public static final int NO_LYRIC = 2;
	public static final int SEARCH_LYRIC = 3;// 搜索歌词
	public static final int LYRIC_READY = 4;

	private CbLyricGet mCbLyricGet;
	private boolean DEBUG = false;
	private static final String TAG = "LyricGetter";

	GetRealLyric mGetRealLyric;
	boolean mIsDownload = false;

	public interface CbLyricGet {
		public void onLyricGet(Lyric lyric);
	}

	private Context mContext;
	private LogController mLogController;

	public LyricGetter(Context context) {
		mContext = context;
		mLogController = LogController.createInstance(mContext);
	}

	/**
	 * The callback runs on the background thread. Because request is non-null here, loadLyric
	 * always returns a Lyric, possibly an uninitialised one.
	 */
	public boolean startLyricGetter2(final LyricGetRequest request, final CbLyricGet callback,
			final boolean isDownload, final boolean userSearchLyric) {
		if (request == null) {
			showLog("startLyricGetter,error data!!");
			return false;
		}
		new Thread(new Runnable() {
			public void run() {
				Lyric l;
				l = LyricController.loadLyric(request, userSearchLyric, isDownload);
				if (callback != null) {
					callback.onLyricGet(l);
				}
			}
		}).start();

		return true;
	}

    /**
     * Builds a request with no songId or lyricLink, so a network load falls back to the name
     * search. Download is always enabled.
     */
    public boolean startLyricGetter(long requestid, String songName, String artistName, String from, CbLyricGet callback, boolean userSearchLyric) {
        // 创建歌词请求
        LyricGetRequest request = new LyricGetRequest();
        request.requestId = requestid;
        request.songName = songName;
        request.artistName = artistName;
        request.from = from;
        return startLyricGetter2(request, callback, true, userSearchLyric);
    }

	/**
	 * 启动歌词管理类时执行此方法
	 *
	 * @param callback
	 * @param isDownload
	 *            是否需要在线下载歌词@param userSearchLyric 是否用户手动触发
	 * @return
	 */
	public boolean startLyricGetter(LyricGetRequest request, CbLyricGet callback, boolean isOnlineMusic,
			boolean isDownload, boolean userSearchLyric) {

		// The new thread receives callback directly, so clearing mCbLyricGet affects only
		// GetRealLyric delivery.
		stopLyricParse();
		mCbLyricGet = callback;
		mIsDownload = isDownload;

		if (request == null) {
			showLog("startLyricGetter,error data!!");
			return false;
		}

		return startLyricGetter2(request, callback, isDownload, userSearchLyric);
	}

	/**
	 * 释放数据，退出程序清屏 需要停掉异步歌词加载的task
	 */
	public void releaseData() {
		stopLyricParse();
	}

	private void showLog(String str) {
		if (DEBUG) {
			LogUtil.d(TAG, "+++" + str);
		}
	}

	/**
	 * 停止歌词加载
	 */
	private void stopLyricParse() {
		// Clearing the callback first makes a finishing GetRealLyric drop its result even if
		// cancel() comes too late.
		mCbLyricGet = null;
		if (mGetRealLyric != null) {
			mGetRealLyric.cancel(true);
			mGetRealLyric = null;
		}
	}

	/*
	 * 废弃原有获取歌词逻辑
	 */
	private class GetRealLyric extends AsyncTask<LyricGetRequest, Void, Object> {
		private boolean userSearchLyric = false;

		GetRealLyric(boolean userSearch) {
			userSearchLyric = userSearch;
		}

		public void setUserSearchLyric(boolean userSearch) {
			userSearchLyric = userSearch;
		}

		@Override
		protected Object doInBackground(LyricGetRequest... params) {
			LyricGetRequest request = params[0];
			return LyricController.loadLyric(request, userSearchLyric, mIsDownload);
		}

		@Override
		protected void onPostExecute(Object object) {
			super.onPostExecute(object);
			// Drops the result when cancelled or when stopLyricParse has cleared the callback
			// since the load began.
			if (this.isCancelled() || mCbLyricGet == null) {
				return;
			}
			// Ends the timing begun in onPreExecute.
			mLogController.endRecordLyricLoad();
			Lyric l = (Lyric) object;
			showLog("onPostExecute,lyric,path:" + l.getLyricPath() + ",isInit:" + l.isInitDone());
			mCbLyricGet.onLyricGet(l);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLogController.startRecordLyricLoad();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
	}
}
