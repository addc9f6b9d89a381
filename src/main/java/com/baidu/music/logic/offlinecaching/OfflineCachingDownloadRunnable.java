/*
 * Downloads one song for offline caching on a worker thread. run() lowers the thread priority,
 * checks storage, fills the shared BaiduMp3MusicFile with song details, and picks one MusicFile
 * through selectUrl and isBetter. startDownload then streams that file to mFilePath and afterwards
 * triggers the lyric and image fetches. Cancellation is cooperative: cancel() only sets a flag
 * that run() and the read loop poll between steps. Each stage reports through updateStatus to the
 * optional listener on the running thread, so the listener must be set before run starts to see
 * every status.
 */
package com.baidu.music.logic.offlinecaching;

import android.content.Context;
import android.os.Environment;
import android.os.Process;

import com.baidu.music.common.http.HttpHelper;
import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.FileUtils;
import com.baidu.music.common.utils.FlowRateManagement;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.loader.image.MusicImageApi;
import com.baidu.music.logic.loader.lyric.LyricDownloadController;
import com.baidu.music.logic.local.scan.SupportedFileFormat;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.Music;
import com.baidu.music.logic.model.MusicFile;
import com.baidu.music.logic.online.MusicController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 新建离线缓存任务
 * 包括音乐文件,歌词文件和专辑图片
 *
 */
public class OfflineCachingDownloadRunnable implements Runnable {
	private static final String TAG = "OfflineCachingDownloadRunnable";
	/* 正在获取歌曲信息 */
	public static final int STATUS_GET_DETAILED = 194;
	/* 正在下载 */
	public static final int STATUS_RUNNING = 192;
	/* 下载完成 */
	public static final int STATUS_SUCCESS = 200;
	/* 取消下载 */
	public static final int STATUS_CANCEL = 201;

	/*
	 * Invalid id.
	 */
	public static final int ERROR_NO_SUCH_SONG = 257;

	/*
	 * Invalid URL
	 */
	public static final int ERROR_NO_URL = 258;

	/*
	 * Forbidden by HTTP error
	 */
	public static final int ERROR_HTTP_FORBID = 259;
	/*
	 * Other HTTP error
	 */
	public static final int ERROR_HTTP = 260;
	/*
	 * Unknown error
	 */
	public static final int ERROR_UNKNOWN = 256;

	/*
	 * 音质
	 */
	public static final int QUALITY_NORMAL = 0;
	public static final int QUALITY_HIGH = 1;

	/*
	 * 下载状态
	 */
	public static final int IDLE = 0;

	/**
	 * Set by cancel(), which run and startDownload also call on failures, so a user pause and an
	 * internal failure both end as STATUS_CANCEL.
	 */
	private boolean mIsCanceled;

	/**
	 * Expected final length, or -1 when the server sends no length; mDownloadSize counts bytes
	 * written and starts at 0 unless initFileAndSize sets it from the file length.
	 */
	private long mTotalSize = 0;
	private long mDownloadSize = 0;

	private String mFilePath;
	private BaiduMp3MusicFile mInfo;
	private Context mContext;
	private DownloadStatusListener mStatusListener;
	public long mListid = -1;
	@SuppressWarnings("unused")
	private int mHighQuality;
	/**
	 * Each read pulls at most 10240 bytes before writing and counting them.
	 */
	private static final int BUFFER_SIZE = 10 * 1024;
	/**
	 * Last status passed to updateStatus; restart() sets it without notifying the listener.
	 */
	private int mStatus = IDLE;

	/**
	 * Receives the same info object that run() fills in, on the download thread.
	 */
	public interface DownloadStatusListener {
		void onStatusUpdate(BaiduMp3MusicFile info, int status);
	}

	public OfflineCachingDownloadRunnable(Context context,
			BaiduMp3MusicFile info, String file, long listid) {
		this(context, info, file, listid, QUALITY_NORMAL);
	}

	public OfflineCachingDownloadRunnable(Context context,
			BaiduMp3MusicFile info, String file, long listid, int highquality) {
		this.mContext = context;
		this.mInfo = info;
		this.mFilePath = file;
		this.mHighQuality = highquality;
		mListid = listid;
	}

	/**
	 * Only resets mStatus; the cancel flag is left set, so a canceled task still stops at its
	 * first check when run again.
	 */
	public void restart() {
		this.mStatus = STATUS_RUNNING;
	}

	/**
	 * Nothing is interrupted; run and the read loop notice the flag at their next check, and
	 * nothing clears it.
	 */
	public void cancel() {
		mIsCanceled = true;
	}

	public boolean isCanceled() {
		return mIsCanceled;
	}

	public void setStatusListener(DownloadStatusListener listener) {
		mStatusListener = listener;
	}

	/**
	 * 获取歌曲文件链接
	 */
	public void run() {
		/*
		 * Set thread lowest priority.
		 */
		Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);

		// RUNNING is reported before the cancel check, so a task canceled before it starts shows
		// RUNNING and then CANCEL.
		updateStatus(STATUS_RUNNING);

		int myTid = Process.myTid();
		int myThreadPriority = Process.getThreadPriority(myTid);
		LogUtil.d(TAG, "tid: " + myTid + "priority: " + myThreadPriority);

		if (isCanceled()) {
			LogUtil.d(TAG, "user canceled.");
			updateStatus(STATUS_CANCEL);
			return;
		}
		/* Get current status of primary storage. */
		String state = Environment.getExternalStorageState();

		/*
		 * <p>If external storage is shared then check the space contains our
		 * needs, return if NOT.
		 */
		if ((state.equals(Environment.MEDIA_SHARED) || state
				.equals(Environment.MEDIA_UNMOUNTED))
				&& EnvironmentUtilities.freeSpace() < 5181440L) {
			// Free space is compared with the fixed threshold only when storage is shared or
			// unmounted; on mounted storage this check is skipped.
			updateStatus(STATUS_CANCEL);
			return;
		}

		LogUtil.d(TAG, "get song detail.");
		// Details come from the offline lookup keyed by mId_1; a null result cancels the task
		// without retrying.
		Music music = MusicController.getMusicInfoFromOffline(mInfo.mId_1);
		if (music == null) {
			LogUtil.d(TAG, "fail to get song detail.");
			cancel();
			updateStatus(STATUS_CANCEL);
			return;
		}

		// These fields are read by the listener and by the later lyric and image fetches.
		mInfo.mArtistName = music.mArtist;
		mInfo.mAlbumName = music.mAlbumTitle;
		mInfo.mTrackName = music.mTitle;
		mInfo.mFrom = null;
		mInfo.mIdInMusicInfo = mInfo.mId_1;
		mInfo.mLyricLink = music.mLrcLink;
		mInfo.mEqualizerType = music.mEqualizerType;
		mInfo.mHaveHigh = music.mHaveHigh;
		mInfo.mAllRates = music.mAllRates;
		mInfo.mAlbumNo = music.mAlbumNo;
		// Image preference is radio picture, then big picture, then artist avatar; if all three
		// are empty no image URL is kept.
		if (!StringUtils.isEmpty(music.mPicRadio)) {
			mInfo.mAlbumImage = music.mPicRadio;
		} else if (!StringUtils.isEmpty(music.mPicBig)) {
			mInfo.mAlbumImage = music.mPicBig;
		} else if (!StringUtils.isEmpty(music.mArtistAvatar)) {
			mInfo.mAlbumImage = music.mArtistAvatar;
		} else {
			mInfo.mAlbumImage = null;
		}

		// Update - 判断是否被点击了暂停
		if (isCanceled()) {
			LogUtil.d(TAG, "user canceled.");
			cancel();
			updateStatus(STATUS_CANCEL);
			return;
		}

		LogUtil.d(TAG, "select url.");
		/* Select best url .*/
		MusicFile bestFile = selectUrl(music);
		// Null here means the song lists no files.
		if (bestFile == null) {
			cancel();
			updateStatus(STATUS_CANCEL);
			return;
		}

		mInfo.mReplayGainLevel = bestFile.mReplayGainLevel;
		// A missing or non-numeric bitrate string falls back to 128.
		try {
			mInfo.mBitRate = Integer.parseInt(bestFile.mFileBitrate);
		} catch (NumberFormatException nfe) {
			mInfo.mBitRate = 128;
			nfe.printStackTrace();
		}

		// GET_DETAILED follows RUNNING once the details and the chosen file are known.
		updateStatus(STATUS_GET_DETAILED);
		if (isCanceled()) {
			updateStatus(STATUS_CANCEL);
			LogUtil.d(TAG, "user canceled.");
			return;
		}
		/**
		 * 在文件开始下载前保证可以保证下载文件,如果文件夹不存在的话就新建
		 */
		checkCacheDir();
		LogUtil.d(TAG, "start download.");
		// mFilePath is the write target; the filePath parameter receives it.
		startDownload(bestFile.mFileLink, mFilePath);
	}

	/**
	 * 是否需要下载高品质
	 * @return mHighQuality为QUALITY_HIGH时返回true
	 */
	@Deprecated
	private boolean isNeedHighQuality() {
		return mHighQuality == QUALITY_HIGH;
	}

	/**
	 * 判断该目录是否存在,不存在则新建一个
	 */
	private void checkCacheDir() {
		File dirPath = new File(EnvironmentUtilities.getTingOfflineCachingPath());
		FileUtils.createNewDirectory(dirPath);
	}

	/**
	 * 从Music中选择合适的下载url
	 * 挑选条件是比特率在128k以下
	 * 另外还需要选择值比128k近的<br/>
	 * 同比特率则选择m4a<br/>
	 * @param music
	 * @return
	 */
	private MusicFile selectUrl(Music music) {
		// Keeps the first file and replaces it whenever isBetter prefers a later one; if every
		// file is above 128 kbps isBetter never returns true, so the first file is returned.
		MusicFile best = null;
		if (music == null) {
			return best;
		}
		List<MusicFile> files = music.getItems();
		if ((null == files) || files.isEmpty()) {
			return best;
		}

		// Get the 128kbps item or less.
		for (MusicFile curr : files) {
			LogUtil.d(TAG, "select curr=" + curr);
			if (best == null) {
				best = curr;
			} else {
				boolean isBetter = isBetter(curr, best);
				if (isBetter) {
					best = curr;
				}
			}
		}
		LogUtil.i(TAG, "select best=" + best);
		return best;
	}

	/**
	 * 返回在curr和best之间更优的一个 
	 * @param curr
	 * @param best
	 * @return result如果curr更优就返回true,否则返回false
	 */
	private boolean isBetter(MusicFile curr, MusicFile best) {
		boolean result = false;
		// A null bitrate on curr returns false; an unparsable bitrate ranks below any usable one.
		if ((curr == null) || (curr.mFileBitrate == null)) {
			return result;
		}

		// Example: best 320 mp3 and curr 128 mp3 gives true because best is above 128; curr 96 mp3
		// against that 128 gives false; curr 128 m4a against 128 mp3 gives true.
		int currBitrate = parseBitrate(curr.mFileBitrate);
		int bestBitrate = parseBitrate(best.mFileBitrate);
		// A 64kbps m4a item is always preferred, otherwise the higher bitrate wins
		if (currBitrate <= 128) {
			if ((currBitrate == 64)
					&& SupportedFileFormat.M4A.getFilesuffix().equalsIgnoreCase(
							curr.mFileExt)) {
				result = true;
			} else if ((bestBitrate == 64)
					&& SupportedFileFormat.M4A.getFilesuffix().equalsIgnoreCase(
							best.mFileExt)) {
				result = false;
			} else {
				if ((currBitrate > bestBitrate) || (bestBitrate > 128)) {
					result = true;
				} else if ((currBitrate == bestBitrate)
						&& SupportedFileFormat.M4A.getFilesuffix().equalsIgnoreCase(
								curr.mFileExt)
								&& SupportedFileFormat.MP3.getFilesuffix().equalsIgnoreCase(
										best.mFileExt)) {
					// if bitrate is same, choose m4a over mp3
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * A null or non-numeric string becomes MAX_VALUE; for example a best of "abc" is above 128, so
	 * any curr at or below 128 replaces it.
	 */
	private static int parseBitrate(String bitrate) {
		try {
			return Integer.parseInt(bitrate);
		} catch (NumberFormatException nfe) {
			return Integer.MAX_VALUE;
		}
	}

	private void initFileAndSize() {
		File tmpFile = new File(mFilePath);
		mDownloadSize = tmpFile.length();
	}

	private void startDownload(String urlStr, String filePath) {
		InputStream in = null;
		FileOutputStream out = null;
		DefaultHttpClient client = null;
		try {
			/* Create a URL for the desired page */
			HttpGet request = getRequest(urlStr);
			// A new client is made for each download, and its connection manager is shut down in
			// finally.
			client = HttpHelper.createHttpClientSimple();
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			switch (statusCode) {
			case HttpStatus.SC_OK:
			// Both 200 and 206 write the body from the start of filePath, because the stream is
			// opened without append.
			case HttpStatus.SC_PARTIAL_CONTENT: {
				HttpEntity resEntity = response.getEntity();
				// Example: with mDownloadSize 0 and a length of 3000000, the total is 3000000, and
				// only exactly 3000000 bytes at end of stream count as complete.
				long len = resEntity.getContentLength();
				// getContentLength() is negative when unknown; then the total is -1 and the end of
				// the stream ends the file.
				mTotalSize = len < 0 ? -1 : mDownloadSize + len;
				in = resEntity.getContent();
				boolean append = false;
				/* Open a connection to that file. */
				out = new FileOutputStream(filePath, append);
				/* Define write buffer and read buffer. */
				byte[] data = new byte[BUFFER_SIZE];
				int size;

				/* Write in to Output. */
				while (!isCanceled()) {
					// read blocks until data arrives, so cancel is seen only between reads; -1
					// marks the end of the body.
					size = in.read(data);
					if (size >= 0) {
						out.write(data, 0, size);
						// Each chunk is also added to the flow-rate tally, which can cancel the
						// task.
						mDownloadSize += size;
						// 限流量处理
						updateFlowManagement(size);
					} else {
						in.close();
						out.close();

						// A short body calls cancel() and skips the lyric and image fetches, which
						// run only for a complete file or one of unknown length.
						if (mTotalSize < 0 || mDownloadSize == mTotalSize) {
							if (isCanceled()) {
								updateStatus(STATUS_CANCEL);
								LogUtil.d(TAG, "user canceled.");
								return;
							}
							// 下载歌词
							LyricDownloadController.fetchLyric(mInfo.mTrackName, mInfo.mArtistName,
									mInfo.mLyricLink);

							if (isCanceled()) {
								updateStatus(STATUS_CANCEL);
								LogUtil.d(TAG, "user canceled.");
								return;
							}
							// 下载图片
							MusicImageApi.fetch(mInfo);

						} else {// 文件没有下载完全
							cancel();
						}
						break;
					}
				}
				// A canceled task whose count differs from mTotalSize ends as CANCEL; a canceled
				// task whose bytes all arrived still reports SUCCESS.
				if (isCanceled()) {
					if (mDownloadSize != mTotalSize) {
						LogUtil.d(TAG, "user canceled.");
						updateStatus(STATUS_CANCEL);
						return;
					}
				}
				updateStatus(STATUS_SUCCESS);
				// download complete.
				LogUtil.d(TAG, "task complete: " + mInfo.mId_1 + ", " + hashCode());
				return;
			}
			default:
				// Any other status code, such as 403 or 404, cancels without reading the body.
				cancel();
				updateStatus(STATUS_CANCEL);
				break;
			}
		} catch (Exception ex) {
			// Any exception, including a malformed URL from getRequest or an IO error mid-stream,
			// ends as CANCEL.
			ex.printStackTrace();
			cancel();
			// Update State - if unknown error.
			updateStatus(STATUS_CANCEL);
		} finally {
			try {
				if (out != null)
					out.close();
				if (in != null)
					in.close();
			} catch (IOException ie) {
				ie.printStackTrace();
			}
			// The client is shut down on every path, including the early returns inside the loop.
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}
	}

	private HttpGet getRequest(String urlStr) throws URISyntaxException {
		// A malformed URL throws URISyntaxException, which startDownload's handler turns into
		// CANCEL.
		URI uri = new URI(urlStr);
		return new HttpGet(uri);
	}

	/**
	 * Length of the already downloaded part of the file.
	 * @return 
	 */
	private long getRangeHead() {
		// File.length() gives 0 when the file does not exist, so a fresh download reads 0.
		File tmpFile = new File(mFilePath);
		return tmpFile.length();
	}

	public static final String TAG_RANGE = "RANGE";
	private static final int KB = 1024;

	private void updateFlowManagement(long size) {
		// When addFlowRate returns true, the task is canceled and CANCEL is reported at once; the
		// read loop stops at its next check.
		if (FlowRateManagement.addFlowRate(size)) {
			cancel();
			updateStatus(STATUS_CANCEL);
		}
	}

	/**
	 * 更新任务状态
	 * @param status
	 */
	private void updateStatus(int status) {
		mStatus = status;
		// The listener is called synchronously on the calling thread, so a slow listener delays
		// the download.
		if (mStatusListener != null) {
			mStatusListener.onStatusUpdate(mInfo, mStatus);
		}
	}

}
