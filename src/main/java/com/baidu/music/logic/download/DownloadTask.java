/*
 * Downloads one song on its own low-priority thread and resumes into a partial file with an HTTP
 * Range request. run() first gets a DownloadEntry: it reuses the one cached on the
 * BaiduMp3MusicFile while that is still available, and otherwise fetches it through
 * DownloadDetailHelper. It then copies the link, lyric link and cover image into the song record
 * and passes the URL to startDownload. startDownload connects with retries and streams the body
 * into the file while reporting throttled progress and flow use; it ends with STATUS_SUCCESS plus
 * lyric and image fetches, or with an error. Status lives both in mStatus and in the shared
 * DownloadInfo, whose status is polled to stop the loop, and every error goes through notifyError,
 * which cancels the task before calling the error listener.
 */
package com.baidu.music.logic.download;

import android.content.Context;
import android.util.Log;

import com.baidu.music.common.http.HttpHelper;
import com.baidu.music.common.utils.CollectionUtil;
import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.FlowRateManagement;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.logic.loader.image.MusicImageApi;
import com.baidu.music.logic.loader.lyric.LyricDownloadController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.DownloadEntry;
import com.baidu.music.logic.model.Music;
import com.baidu.music.logic.model.MusicCharge;
import com.baidu.music.logic.model.MusicFile;
import com.baidu.music.logic.preference.PreferencesController;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadTask extends Thread
{
	private static final String TAG = "DownloadTask";
	
	/**
	 * Header name sent by getRequest; HTTP header names are case-insensitive, so this upper-case
	 * spelling works as the standard Range header.
	 */
	public static final String TAG_RANGE = "RANGE";
	
	public static final String QUALITY_NORMAL_FILE_PREFIX = "128";
	public static final String QUALITY_HIGH_FILE_PREFIX = "256";
	public static final String QUALITY_FLAC_PREFIX = "flac";
	public static final String QUALITY_SUPER_HIGH_FILE_PREFIX = "320";
	
	/**
	 * BUFFER_SIZE is 8 KB, and the 416 recovery steps back by twice that, 16 KB.
	 * UPDATE_PROGRESS_KB_PERIOD is 4096 and is compared with byte counts, not KB.
	 */
	private static final int KB = 1024;

	/** 读写缓冲区大小 */
	private static final int BUFFER_SIZE = KB * 8;
	
	/** 下载文件时,更新进度时间间隔 */
	private static final long UPDATE_PROGRESS_TIME_PERIOD = 400;

	/** 下载文件时,更新进度时Kb间隔,这里指流量 */
	private static final long UPDATE_PROGRESS_KB_PERIOD = KB * 4;

	public static final int IDLE = 0;
	
	public static final int ERROR_NO_URL = 258;
	public static final int ERROR_NO_SUCH_SONG = 257;
	public static final int ERROR_HTTP_FORBID = 259;
	public static final int ERROR_HTTP = 260;
	public static final int ERROR_UNKNOWN = 256;
	/**
	 * Reason codes passed as the third argument of DownloadErrorListener.onError; getErrorReason
	 * maps server error codes onto them, and notifyError falls back to DLTrackInfoError.
	 */
	public static int ERROR_REASON_DLTrackInfoError = 1;  //歌曲资源信息有误
	public static int ERROR_REASON_DLParamError = 2;  //参数错误
	public static int ERROR_REASON_DLIPLimitError = 3;  //IP受限
	public static int ERROR_REASON_DLUnLogin = 4;  //用户未登录
	public static int ERROR_REASON_DLTimeNotMatchError = 5; //时间不匹配
	public static int ERROR_REASON_DLConnectError = 6; //连接出错
	public static int ERROR_REASON_DLDecodeError = 7; //解码错误
	public static int ERROR_REASON_DLUserNotPayError = 8; //用户未支付
	public static int ERROR_REASON_DLUserPayReachLimitError = 9; //用户付费超出限制
	public static int ERROR_REASON_DLPessmissionDeny = 10; //权限拒绝
	public static int ERROR_REASON_DLRequestUrl = 11; //请求地址出错
	public static int ERROR_REASON_DLingNetworkerror = 12; //网络异常
	public static int ERROR_REASON_DLWriteFile = 13; //写文件失败
	public static int ERROR_REASON_DLSuccess = 14; //成功
	public static int ERROR_REASON_DLNetworkerror = 15; //网络异常
	public static int ERROR_REASON_DLOther = 16; //其它
	/**
	 * Receives each status change from updateStatus with the song record and the new value, which
	 * may be a download status constant or a raw HTTP status code passed through handleHttpError.
	 */
	public static interface DownloadStatusListener {

		public void onStatusUpdate(BaiduMp3MusicFile info, int status);

		public void onStatusBatchUpdate(int status);

	}
	public static interface DownloadUserStatusListener {
		public void onStatusUpdate(BaiduMp3MusicFile info, int status);
		public void onStatusBatchUpdate(int status);

	}

	/**
	 * Called by notifyError with the song id mId_1, an error code and a reason from the
	 * ERROR_REASON list.
	 */
	public static interface DownloadErrorListener {

		public void onError(long id, int error, int reason);
	}
	
	/**
	 * current and total arrive in KB by integer division, so anything under 1024 bytes reports as
	 * 0.
	 */
	public static interface DownloadProgressListener {

		public void onProgressUpdate(long id, long current, long total);
	}

	public static interface DownloadRefreshCallback {

		public void onRefresh(List<DownloadInfo> list);
	}
	public static interface DownloadErrorDeleteListener{
		public void onDelete(long id);
	}

	private DownloadStatusListener mStatusListener;
	private DownloadProgressListener mProgressListener;
	private DownloadErrorListener mErrorListener;
	private DownloadErrorDeleteListener mErrorDeleteListener;
	private Context mContext;
	private BaiduMp3MusicFile mInfo;

	private long mTotalSize = 0;
	private long mDownloadSize = 0;
	/**
	 * Bytes already reported and the time of the last report; updateProgress uses them to throttle
	 * callbacks, and cancel resets the time to 0.
	 */
	private long mBytesNotified;
	private long mTimeLastNotification;
	private String mFilePath;
	private int mStatus;
	/**
	 * One-shot guard for cancel(). Unlike isCanceled(), which reads mStatus, this flag is only
	 * ever set to true in this class and is never cleared.
	 */
	boolean isCanceled = false;
	/**
	 * Detail currently in use; notifyError and getErrorReason read its error codes.
	 */
	DownloadEntry entry = null;
	/**
	 * Copied from mInfo.mId_1 in the constructor and left at 0 when info is null.
	 */
	private long songid;

	
	public long getSongid() {
		return songid;
	}

	/**
	 * Sets mStatus to running without telling the status listener and without clearing the
	 * isCanceled flag.
	 */
	public void restart() {
		mStatus = TingMp3DB.DownloadItemColumns.STATUS_RUNNING;
	}

	public static final int QUALITY_DEFAULT = -1;
	public static final int QUALITY_NORMAL = 0;
	public static final int QUALITY_HIGH = 1;
	public static final int QUALITY_SUPER_HIGH = 2;
	public static final int QUALITY_FLAC = 3;
	/**
	 * Shared record whose mStatus startDownload polls and writes; only the five-argument
	 * constructor sets it, and cancel, startDownload and notifyError dereference it.
	 */
	private DownloadInfo mDownloadInfo;
	/**
	 * Requested quality; isNeedHighQuality is true only for QUALITY_HIGH, not for the super-high
	 * or FLAC values.
	 */
	private int mHighQuality;

	/**
	 * Starts in IDLE. mFilePath is the target file, and run may replace it for batch downloads
	 * whose delivered bitrate differs from the requested quality.
	 */
	public DownloadTask(Context context, BaiduMp3MusicFile info, String filepath, int highQuality) {
		mStatus = IDLE; // 0
		mContext = context;
		mInfo = info;
		mFilePath = filepath;
		mHighQuality = highQuality;
		if(mInfo != null) {
			songid = mInfo.mId_1;
		}
	}
	
	public DownloadTask(Context context, BaiduMp3MusicFile info, String filepath) {
		this(context, info, filepath, QUALITY_NORMAL);
	}

    public DownloadTask(Context context, BaiduMp3MusicFile info, String filepath, int highQuality, DownloadInfo downloadInfo) {
        this(context, info, filepath, highQuality);
        mDownloadInfo = downloadInfo;
    }



	/**
	 * Acts only on its first call. Before success it reports STATUS_CANCELED unless mStatus
	 * already holds an error, resets the progress clock and interrupts the thread, so that the
	 * next sleep in startDownload throws InterruptedException.
	 */
	public void cancel() {
		if (!isCanceled) {
			if (mDownloadInfo.mStatus == TingMp3DB.DownloadItemColumns.STATUS_SUCCESS) {
				// Once the download has succeeded, cancelling only sets the flag: the status is not
				// turned into STATUS_CANCELED and the thread is not interrupted.
				// mDownloadInfo must be set, which only the five-argument constructor does.
				isCanceled = true;
			} else {
				if (!DownloadHelper.isStatusError(mStatus)) {
					mStatus = TingMp3DB.DownloadItemColumns.STATUS_CANCELED;
					updateStatus(TingMp3DB.DownloadItemColumns.STATUS_CANCELED);
				}
				mTimeLastNotification = 0;
				this.interrupt();
				isCanceled = true;
				if (mInfo != null) {
					Log.w("dl_trace", "取消下载 －－ 》 " + mInfo.mTrackName);
				}
			}
		}

	}

	/**
	 * Reads mStatus, so it turns false again if a later updateStatus writes another value, even
	 * though the isCanceled flag stays set.
	 */
	public boolean isCanceled() {
		return mStatus == TingMp3DB.DownloadItemColumns.STATUS_CANCELED;
	}

	public void setStatusListener(DownloadStatusListener l) {
		mStatusListener = l;
	}
	public void setErrorDeleteListener(DownloadErrorDeleteListener l){
		mErrorDeleteListener = l;
	}
	public void setProgressListener(DownloadProgressListener lis) {
		this.mProgressListener = lis;
	}

	/**
	 * Reports only when more than 4096 bytes and more than 400 ms have both passed since the last
	 * report. For example, with 0 bytes reported 500 ms ago and 10,000 bytes now, it calls back
	 * with 10000/1024 = 9 KB.
	 */
	private void updateProgress() {

		final long now = System.currentTimeMillis();
		if (mDownloadSize - mBytesNotified > UPDATE_PROGRESS_KB_PERIOD
				&& now - mTimeLastNotification > UPDATE_PROGRESS_TIME_PERIOD) {
			mBytesNotified = mDownloadSize;
			mTimeLastNotification = now;
			if (mProgressListener != null && !isCanceled()) {
				mProgressListener.onProgressUpdate(mInfo.mId_1, mDownloadSize/ KB, mTotalSize / KB);
			}
		}
	}

	public void setErrorListener(DownloadErrorListener l) {
		mErrorListener = l;
	}

	@Override
	public void run() {
		
		try {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
			
			LogUtil.d(TAG, "get song detail.");
			PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
			// With the Wi-Fi-only preference on a mobile network, the code only writes a log line
			// and the download carries on.
			if(pc.getOnlyUseWifi() && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
				LogUtil.d("dl_trace", "出错  －－－ > 5");
			}
			// A cached detail is reused only while isAvailable() holds; otherwise it is fetched
			// again and cached on mInfo. With no network the task stops with error 495.
			if (mInfo.mSongDetailData != null) {
				entry = mInfo.mSongDetailData;
				if(!entry.isAvailable()) {
					if(!NetworkHelpers.isNetworkAvailable(mContext)) {
						LogUtil.d("dl_trace", "出错  －－－ > 6");
						notifyError(495);
						return;
					}
					entry = getSongDownloadDetail(mInfo.mId_1, mInfo.mQuality, mInfo.mIsFavDownload, mInfo.mIsBatchDownload);
					mInfo.mSongDetailData = entry;
				}
			} else {
				if(!NetworkHelpers.isNetworkAvailable(mContext)) {
					LogUtil.d("dl_trace", "出错  －－－ > 7");
					notifyError(495);
					return;
				}
				entry = getSongDownloadDetail(mInfo.mId_1, mInfo.mQuality, mInfo.mIsFavDownload, mInfo.mIsBatchDownload);
				mInfo.mSongDetailData = entry;
			}
			// A null detail or error code -1 ends with error 503; notifyError then picks reason
			// DLTrackInfoError, because entry is null or its code is -1.
			if (entry == null || entry.getErrorCode() == -1) {
				LogUtil.d(TAG, "fail to get song detail.");
				LogUtil.d("dl_trace", "出错  －－－ > 8");
                notifyError(503);
			}else if (!entry.isAvailable()) {
				MusicCharge mc = entry.getMusicCharge();
				if(mc != null) {
					if(!StringUtils.isEmpty(mc.mMsg)) {
						if(entry.getErrorCode() == 22466) {
							LogUtil.d("dl_trace", "出错  －－－ > 9");
							this.notifyError(22466);
						} else {
							LogUtil.d("dl_trace", "出错  －－－ > 10");
							this.notifyError(22465);
						}
					} else { // 错误代码，但是无提示
						LogUtil.d("dl_trace", "出错  －－－ > 11");
						this.notifyError(entry.getErrorCode());
					}
				} else {
					this.notifyError(entry.getErrorCode());
				}
			} else if (isCanceled()) {
				LogUtil.d(TAG, "user canceled.");
			} else {
				Music music = entry.getMusic();
				MusicFile mf = entry.getMusicFile();
				if (music != null && music.isAvailable()) {
					mInfo.mRealUrl = mf.mFileLink;
					mInfo.mLyricLink = music.mLrcLink;
					mInfo.mHaveHigh = music.mHaveHigh;
					mInfo.mAllRates = music.mAllRates;
					
					// The cover image falls back from mPicRadio to mPicBig to mArtistAvatar, and
					// is null when all three are empty.
					if (!StringUtils.isEmpty(music.mPicRadio)) {
						mInfo.mAlbumImage = music.mPicRadio;
					} else if (!StringUtils.isEmpty(music.mPicBig)) {
						mInfo.mAlbumImage = music.mPicBig;
					} else if (!StringUtils.isEmpty(music.mArtistAvatar)) {
						mInfo.mAlbumImage = music.mArtistAvatar;
					} else {
						mInfo.mAlbumImage = null;
					}
					mInfo.mAlbumNo = music.mAlbumNo;

					LogUtil.d(TAG, "select url.");
					final String url = mf.mFileLink;
					
					
					if (StringUtils.isEmpty(url)) {
						mStatus = TingMp3DB.DownloadItemColumns.STATUS_CANCELED;
						LogUtil.d("dl_trace", "出错  －－－ > 13");
						this.notifyError(TingMp3DB.DownloadItemColumns.STATUS_URL_NOT_FOUND);
					} else if (isCanceled()) {
						LogUtil.d(TAG, "user canceled.");
					} else {
						// In a batch download the delivered bitrate can map to a quality other
						// than the requested one. The file name is then rebuilt from that quality
						// and a .part path replaces mFilePath, so the resume size is read from the
						// new file.
						if (mInfo.mIsBatchDownload) {
							int rqt = DownloadHelper.getQualityNum(mf.mFileBitrate);
							if (rqt != mInfo.mQuality) {
								String fileName = DownloadHelper.generateFileName(mInfo.mArtistName, mInfo.mAlbumName, mInfo.mTrackName,
										rqt);
								String filepath = DownloadHelper.generateFullPath(fileName);
								String filepathTmp = filepath + ".part";
								LogUtil.d(TAG, "file: " + filepath);
								mFilePath = filepathTmp;
							}
						}
						
						updateFileInfo(entry);
						// initFileAndSize has to run after the path is final, because that file's
						// length becomes the resume offset in the Range header.
						initFileAndSize();
						LogUtil.d(TAG, "start download.");
						startDownload(url, mFilePath);
					}

				} else {
					LogUtil.d("dl_trace", "出错  －－－ > 12");
					notifyError(503);
				}
			}
		} catch (InterruptedException ie) {
			// A cancel interrupts this thread, so the interrupt lands here and is reported as
			// STATUS_CANCELED.
			updateStatus(TingMp3DB.DownloadItemColumns.STATUS_CANCELED);
		} catch (Exception e) {
			e.printStackTrace();
			notifyError(503);
		}

	}

	private void updateFileInfo(DownloadEntry entry) {
	}

	/**
	 * Negative ids return null, which run reports as error 503; otherwise the request goes to
	 * DownloadDetailHelper with a fixed last argument of 2.
	 */
	private DownloadEntry getSongDownloadDetail(long trackId, int quality, boolean favorite, boolean isBatch) {
		if(trackId < 0) {
			return null;
		}
		return DownloadDetailHelper.getSongDownloadDetail(
				TingApplication.getAppContext(), 
				trackId, 
				quality, 
				favorite, 
				isBatch, 
				2);
	}

	private boolean isNeedHighQuality() {
		return mHighQuality == QUALITY_HIGH;
	}

	/**
	 * Sorts the list in place by numeric mFileBitrate, highest first, and counts rates that fail
	 * to parse as 0. For high quality it returns the first entry. Otherwise it returns the first
	 * normal-quality file or, if there is none, the last entry whose mIsUditionUrl is "1", which
	 * after sorting has the lowest such bitrate. For example, rates 320, 128 (marked "1") and 64
	 * (marked "1") with no normal file give the 64 entry.
	 */
	private MusicFile selectUrl(Music music) {
		if (music != null) {
			List<MusicFile> urls = music.getItems();
			if (!CollectionUtil.isEmpty(urls)) {
				//按码率从高到低排序
				Collections.sort(urls, new Comparator<MusicFile>() {
					@Override
					public int compare(MusicFile lhs, MusicFile rhs) {
						int lq = 0;
						int rq = 0;
						try {
							lq = Integer.parseInt(lhs.mFileBitrate);
						} catch (Exception e) {
						}
						try {
							rq = Integer.parseInt(rhs.mFileBitrate);
						} catch (Exception e) {
						}
						return lq < rq ? 1 : (lq > rq ? -1 : 0);
					}
				});
				
				final boolean isHighQuality = isNeedHighQuality();
				LogUtil.d(TAG, "high quality: " + isHighQuality);
				
				MusicFile backupUrl = null;
				if (!isHighQuality) {
					for (MusicFile mf : urls) {
						if(mf.isNormalQuality()) {
							backupUrl = mf;
							break;
						} else if("1".equals(mf.mIsUditionUrl)) {
							backupUrl = mf;
						}
					}
				} else {
					backupUrl = urls.get(0);
				}
				return backupUrl;
			}
		}
		return null;
	}

	/**
	 * The existing file's length becomes mDownloadSize, the resume offset. Any failure, including
	 * one from checkDownloadDir, resets it to 0, so the request asks for bytes=0- and the file is
	 * rewritten.
	 */
	private void initFileAndSize() {
		mBytesNotified = 0;
		try {
			DownloadHelper.checkDownloadDir();
			File f = new File(mFilePath);
			if (f.exists()) {
				mDownloadSize = f.length();
			} else {
				mDownloadSize = 0;
			}
		} catch (Exception e) {
			LogUtil.d(TAG, "++++initFileAndSize,Exception :" + e);
			mDownloadSize = 0;
		} finally {
			LogUtil.d(TAG, "++++initFileAndSize,mFilePath:" + mFilePath + ",mDownloadSize:" + mDownloadSize);
		}
	}

	/**
	 * Returns without connecting when the shared status is not running, and reports that status
	 * instead.
	 */
	private void startDownload(String url, String filepath) throws InterruptedException {
		//断点续传.
		if(!DownloadHelper.isStatusRunning(mDownloadInfo.mStatus) ) { //非下载状态.
			updateStatus(mDownloadInfo.mStatus);
			return;
		}
		updateStatus(TingMp3DB.DownloadItemColumns.STATUS_RUNNING);
		InputStream entityStream = null;
		FileOutputStream out = null;
		HttpGet hr = null;
		HttpResponse response = null;
		DefaultHttpClient httpClient = null;
			
		//重试总次数
		int reTryCount = 3;
		// With reTryCount 3 there are at most four requests in all: the first plus three retries,
		// each on a fresh client, made while the reply is neither 200 nor 206.
		int conectCount = 0;
		try {
			hr = getRequest(url);
			httpClient = HttpHelper.createHttpClientSimple();
			response = httpClient.execute(hr);
			int statusCode = response.getStatusLine().getStatusCode();
			
			while (conectCount++ < reTryCount && statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
				hr = getRequest(url);
				httpClient.getConnectionManager().shutdown();
				httpClient = HttpHelper.createHttpClientSimple();
				response = httpClient.execute(hr);
				statusCode = response.getStatusLine().getStatusCode();
			}

			if (response == null || (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT)) {
				// On 416 the server rejects the stored offset. mDownloadSize drops by 16 KB
				// (BUFFER_SIZE << 1), the file is truncated to match, and one more request is
				// sent. For example, 20,000 bytes becomes 3,616 and 10,000 becomes 0.
				if (statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
					// 请求范围无法满足时，下载数回退16K后重新请求
					LogUtil.d("dl_trace", "1>>>>>  SC_REQUESTED_RANGE_NOT_SATISFIABLE");
					mDownloadSize = Math.max(0, mDownloadSize - (BUFFER_SIZE << 1));
					RandomAccessFile raf = new RandomAccessFile(filepath, "rw");
					try {
						raf.setLength(mDownloadSize);
					} finally {
						raf.close();
					}
					hr = getRequest(url);
					httpClient.getConnectionManager().shutdown();
					httpClient = HttpHelper.createHttpClientSimple();
					response = httpClient.execute(hr);
					statusCode = response.getStatusLine().getStatusCode();
					// If that request fails too, the partial file is deleted, so the next attempt
					// starts from zero.
					if (response == null || (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT)) {
						handleHttpError(statusCode);
						LogUtil.d("dl_trace", "2>>>>>  SC_REQUESTED_RANGE_NOT_SATISFIABLE");
						File f = new File(filepath);
						f.delete();
						return ;
					}
				} else {
					handleHttpError(statusCode);
					return;
				}
			}
			// A 200 reply ignores the range and carries the whole file, which is written again.
			if (statusCode == HttpStatus.SC_OK) {
				mDownloadSize = 0;
			}
			HttpEntity resEntity = response.getEntity();
			// For a 206 resume at 1,000,000 bytes with a 3,000,000-byte body, mTotalSize is
			// 4,000,000. After a 200 the offset was reset, so mTotalSize is just the body length.
			long len = resEntity.getContentLength();
			mTotalSize = mDownloadSize + len; // 已下载数＋本次内容长度
			LogUtil.d("dl_trace", "len >>>>>  " + len);
			LogUtil.d(TAG, "++++startDownload,len:" + len + ",mDownloadSize:" + mDownloadSize + ",mTotalSize:" + mTotalSize);
			entityStream = resEntity.getContent();

			// The file is opened in append mode only when resuming (mDownloadSize > 0); at 0 it is
			// truncated and written again.
			final byte[] buf = new byte[BUFFER_SIZE];
			/** 写歌曲文件 **/
			out = new FileOutputStream(filepath, mDownloadSize > 0);

			// The status is checked again after connecting, because it may have changed while the
			// request was pending.
			if (!DownloadHelper.isStatusRunning(mDownloadInfo.mStatus)) {
				updateStatus(mDownloadInfo.mStatus);
				return;
			}
			updateStatus(TingMp3DB.DownloadItemColumns.STATUS_READING);
			int bytesRead = 0;
			int i = 0;
			// Each pass reads up to 8 KB, rechecks the shared status and stops after reporting it
			// if it is no longer running, then sleeps 5 ms, which also gives an interrupt from
			// cancel() a point to surface, before writing and counting the bytes.
			while (!isCanceled()) {
				bytesRead = entityStream.read(buf);
				if (!DownloadHelper.isStatusRunning(mDownloadInfo.mStatus)) {
					updateStatus(mDownloadInfo.mStatus);
					break;
				}
				Thread.sleep(5);
				if (bytesRead < 0) {
					// 读到流末尾
					entityStream.close();
					out.close();
					if (mDownloadSize >= mTotalSize) {
						Log.v("dl_trace", "下载完成 －－> " + mInfo.mTrackName + "  " + mDownloadSize * 100 / mTotalSize + "%");
						// The shared status becomes STATUS_SUCCESS before the last progress and
						// status updates. This way a cancel() arriving during the 200 ms pause only
						// sets the flag and cannot turn the finished file into STATUS_CANCELED.
						mDownloadInfo.mStatus = TingMp3DB.DownloadItemColumns.STATUS_SUCCESS;
						updateProgress();
						Thread.sleep(200);
						updateStatus(TingMp3DB.DownloadItemColumns.STATUS_SUCCESS);
						// 下载音乐-》存储-》下载歌词
						LyricDownloadController.fetchLyric(mInfo.mTrackName, mInfo.mArtistName, mInfo.mLyricLink);
						MusicImageApi.fetch(mInfo);
					} else {
						//不符合mDownloadSize >= mTotalSize 也是下载失败.
						LogUtil.d("dl_trace", "出错  －－－ > 1");
						mStatus = TingMp3DB.DownloadItemColumns.STATUS_HTTP_DATA_ERROR;
						notifyError(TingMp3DB.DownloadItemColumns.STATUS_HTTP_DATA_ERROR);
					}
					break;
				}
				out.write(buf, 0, bytesRead);
				mDownloadSize += bytesRead;
				// Progress is attempted on every 200th read, starting with the first, and
				// updateProgress applies its own byte and time limits on top of that.
				if (i++ % 200 == 0) {
					LogUtil.d("dl_trace", "正在下载 －－> " + mInfo.mTrackName + "  " + mDownloadSize * 100 / mTotalSize + "%");
					updateProgress();
				}
				// Every chunk is added to the flow counter, which may cancel the task mid-stream.
				updateFlowManagement(bytesRead);
			}
			// A cancel seen by the loop condition, including one from the flow counter, is
			// reported as STATUS_CANCELED here.
			if (isCanceled()) {
				updateStatus(TingMp3DB.DownloadItemColumns.STATUS_CANCELED);
			}
		} catch (InterruptedException e) {
			// The status becomes canceled only if no error status is already recorded, so an error
			// set by notifyError is not overwritten.
			if (!DownloadHelper.isStatusError(mStatus)) {
				updateStatus(TingMp3DB.DownloadItemColumns.STATUS_CANCELED);
			}
			//这里抛出中断异常，被run方法中的catch捕获
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.v(TAG, "js:" + e.toString());
			// Other exceptions are sorted by checking storage. No free space or no SD card gives a
			// write-file reason and marks mStatus canceled; anything else is reported with the
			// network-error reason.
			if(!MusicUtils.isAvaiableSpace()){
				// 存储空间不足
				LogUtil.d("dl_trace", "出错  －－－ > 2");
				notifyError(TingMp3DB.DownloadItemColumns.STATUS_INSUFFICIENT_SPACE_ERROR,
						ERROR_REASON_DLWriteFile);
				mStatus = TingMp3DB.DownloadItemColumns.STATUS_CANCELED;
			} else if(!EnvironmentUtilities.isSdcardExist()){
				// 存储卡不存在
				LogUtil.d("dl_trace", "出错  －－－ > 3");
				notifyError(TingMp3DB.DownloadItemColumns.STATUS_DEVICE_NOT_FOUND_ERROR,
						ERROR_REASON_DLWriteFile);
				mStatus = TingMp3DB.DownloadItemColumns.STATUS_CANCELED;
			} else {
				LogUtil.d("dl_trace", "出错  －－－ > 4");
				notifyError(TingMp3DB.DownloadItemColumns.STATUS_UNKNOWN_ERROR,
						ERROR_REASON_DLingNetworkerror);
			}
		} finally {
			// The streams are closed here as well as on the success path, and the connection
			// manager is shut down last.
			try {
				if (out != null) {
					out.close();
				}
				if (entityStream != null) {
					entityStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
	}
	

    /**
     * A Range header is always added, since mDownloadSize is never negative; at 0 it asks for
     * bytes=0-.
     */
    private HttpGet getRequest(String url) throws URISyntaxException {
        URI uri = new URI(url);
        HttpGet hr = new HttpGet(uri);
        long ranghead = getRangeHead();
        if (ranghead >= 0)
            hr.setHeader(TAG_RANGE, "bytes=" + ranghead + "-");
        return hr;
    }

    private long getRangeHead() {
        return mDownloadSize;
    }

	/**
	 * The raw HTTP code is stored in both statuses before notifyError, so the cancel inside it
	 * checks that code. 403 maps to STATUS_HTTP_FORBID_ERROR and anything else to
	 * STATUS_HTTP_DATA_ERROR, and the listener finally receives the raw code as the status.
	 */
	private void handleHttpError(int error) {
		LogUtil.d("dl_trace", "出错  －－－ > handleHttpError");
		mDownloadInfo.mStatus = error;
		mStatus = error;
		if (error == HttpStatus.SC_FORBIDDEN) {
			notifyError(TingMp3DB.DownloadItemColumns.STATUS_HTTP_FORBID_ERROR);
		} else {
			notifyError(TingMp3DB.DownloadItemColumns.STATUS_HTTP_DATA_ERROR);
		}
		updateStatus(error);
	}

	//更新流量统计
	private void updateFlowManagement (long size) {
		// The task cancels itself when addFlowRate returns true, and STATUS_CANCELED is then
		// reported again.
		if (FlowRateManagement.addFlowRate(size)) {
			cancel();
			updateStatus(TingMp3DB.DownloadItemColumns.STATUS_CANCELED);
		}
	}
	
	/**
	 * The only path to the status listener; mStatus is written even when no listener is set.
	 */
	private void updateStatus(int status) {
		mStatus = status;
		if (mStatusListener != null) {
			mStatusListener.onStatusUpdate(mInfo, mStatus);
		}
	}

	/**
	 * Reason -1 means unspecified; the two-argument form resolves it.
	 */
	private void notifyError(int error) {
		notifyError(error, -1);
	}

	/**
	 * Because cancel() runs first, any STATUS_CANCELED update comes before the error callback, and
	 * only the first cancel of a task interrupts the thread. An unspecified reason comes from
	 * getErrorReason when entry has an error code other than -1, and is DLTrackInfoError
	 * otherwise.
	 */
	private void notifyError(int error, int reason) {
		cancel(); //下载错误，需要cancel下
		
		if (mErrorListener != null) {
            if (reason == -1) {//未指定时获取错误类型
				if (entry != null && entry.getErrorCode() != -1) {
					reason = getErrorReason();
				} else {
					reason = ERROR_REASON_DLTrackInfoError;
				}
			}
			LogUtil.e("dl_trace", mDownloadInfo.mTrackTitle + " >  " + error);
			mErrorListener.onError(mInfo.mId_1, error, reason);
		}
	}
	
	/**
	 * Maps the entry's native error code to a reason constant. A null entry, error code -1 or an
	 * unlisted code all give DLOther, and -900 gives DLNetworkerror.
	 */
	private int getErrorReason() {
        // entry为null（获取不到网络数据时）直接返回其它
        if (entry != null && entry.getErrorCode() != -1) {
            switch (entry.getNativeErrorCode()) {
                case -900:
                    return ERROR_REASON_DLNetworkerror;

                case 22005:      //参数错误
                    return ERROR_REASON_DLParamError;

                case 22013:    //时间戳不匹配
                    return ERROR_REASON_DLTimeNotMatchError;

                case 22014:     //连接出错
                    return ERROR_REASON_DLConnectError;

                case 22015: //解码错误
                    return ERROR_REASON_DLDecodeError;

                case 22452: //用户未登录
                    return ERROR_REASON_DLUnLogin;

                case 22463: //IP受限
                    return ERROR_REASON_DLIPLimitError;

                case 22465: //用户未支付
                    return ERROR_REASON_DLUserNotPayError;

                case 22466: //用户付费超出限制
                    return ERROR_REASON_DLUserPayReachLimitError;

                case 22467: //权限拒绝
                    return ERROR_REASON_DLPessmissionDeny;

                default:
                    return ERROR_REASON_DLOther;
            }
        }
        return ERROR_REASON_DLOther;

	}

}
