/*
 * Finds supported audio files under the device's storage paths on a background thread and rebuilds
 * the local music table from them. A scan runs its phases in a fixed order: reset state and read
 * preferences, load the existing music and download rows, walk the directories, decode tags of new
 * or changed files, then apply one batch of database operations. The phases share the path queue,
 * the file lists, the lookup maps and the counters held in fields. Progress reaches the listener
 * throttled: the first 60 percent creeps up during the walk, and the rest tracks decoding.
 */
package com.baidu.music.logic.local.scan;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.baidu.music.audiotag.MediaDecoder;
import com.baidu.music.audiotag.MusicFile;
import com.baidu.music.common.pinyin.PinyinParser;
import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.StorageUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.logic.download.DownloadHelper;
import com.baidu.music.logic.preference.PreferencesController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ScanController {

	/**
	 * Columns are read by position 0 to 2 in loadMusicFileFromDb, so their order must not change.
	 */
	static final String[] SONG_PROJECTION = new String[] {
			"_id",
			"_data",
			"date_modified" };

	/**
	 * Read by position 0 to 6 in loadMusicFileFromDb; quality at index 6 must parse as an integer.
	 */
	static final String[] DOWNLOAD_PROJECTION = new String[] {
			"_id",
			"save_path",
			"added_time",
			"artist",
			"album",
			"track_title",
			"quality"
			};
	/**
	 * Share of the progress bar given to the directory walk; decoding fills the remaining 40.
	 */
	public static final int PROGRESS_PRE = 60;
	/**
	 * Minimum milliseconds between two progress callbacks.
	 */
	private static final int PROGRESS_UPDATE_TIME = 50;
	private static final int KB = 1024;
	private static final int ONE_SECOND = 1000;
	
	/**
	 * Size threshold in bytes; init replaces it with the preference value times 1024 before each
	 * walk.
	 */
	private int mMinSize = 512 * 1000;
	private static final String TAG = "ScanController";

	private Context mContext;
	
	private OnScanListener mScanListener;

	/**
	 * Starts true, so isCancled reports true before any scan; scan clears it and a finished scan
	 * sets it again.
	 */
	private volatile boolean mIsCanceled = true;
	/**
	 * Each phase that fails stores its own code here before rethrowing, so notifyError reports the
	 * phase that failed.
	 */
	private int mErrorCode = ERROR_INTERNAL;
	private static final int ERROR_INTERNAL = 0x1000;
	private static final int ERROR_LOAD_DB = 0x1001;
	private static final int ERROR_GET_FILE = 0x1002;
	private static final int ERROR_DECODE = 0x1003;
	private static final int ERROR_MERGE_DB = 0x1004;
	/**
	 * Work queue of directories; the walk appends subdirectories while it iterates it by index.
	 */
	private ArrayList<String> mPathList = new ArrayList<String>();
	private ArrayList<MusicFile> mMusicFileList = new ArrayList<MusicFile>();
	private ArrayList<MusicFile> mDownloadingButNotDeal = new ArrayList<MusicFile>();

	/**
	 * Existing music rows keyed by file path, used to spot unchanged files.
	 */
	private HashMap<String, MusicFileInDb> mMusicFilesInDb = new HashMap<String, MusicFileInDb>();
	/**
	 * Download rows keyed by a path rebuilt from song info rather than the stored save_path.
	 */
	private HashMap<String, MusicFileInDb> mMusicFilesInDownloading = new HashMap<String, MusicFileInDb>();

	/**
	 * Ids of rows whose files are unchanged; the delete step keeps exactly these.
	 */
	private ArrayList<Integer> mNoNeedUpdateList = new ArrayList<Integer>();
	/**
	 * Looked up with the lowercased extension; the values are not read.
	 */
	static private HashMap<String, String> mSupportFileSuffix = new HashMap<String, String>();
	static {
		mSupportFileSuffix.put("mp3", "mp3");
		mSupportFileSuffix.put("aac", "aac");
		mSupportFileSuffix.put("flac", "flac");
		mSupportFileSuffix.put("m4a", "m4a");
		mSupportFileSuffix.put("wma", "wma");
		mSupportFileSuffix.put("wav", "wav");
		mSupportFileSuffix.put("ape", "ape");
		
	}

	private MediaDecoder mMediaDecoder;
	private HashMap<String, String> mFilteredPathMap = new HashMap<String, String>();
	private long mLastUpdateProgressTime;
	private PinyinParser mParser;
	private int mLastProgress = 0;
	private boolean mIsStartDecoded = false;
	/**
	 * Set before the merge, so a later merge failure is logged but does not raise onScanError.
	 */
	private volatile boolean mIsCompleted = false;
	/**
	 * Counts every file with a supported extension, including ones too small; mNumOfFileFilered
	 * counts the too-small ones.
	 */
	private int mNumOfTotal = 0;
	private int mNumOfFileFilered = 0;
	private int mNumOfScaned = 0;
	class ScanThread extends Thread {

		@Override
		public void run() {
			// Locks the controller so that a second scan started meanwhile waits until the current
			// one finishes.
			synchronized (ScanController.this) {
			try {
				long startTime = System.currentTimeMillis();
				init();
				// Cancellation is checked between phases; a cancelled scan returns without any
				// listener callback.
				if (mIsCanceled) {
					return;
				}
				loadMusicFileFromDb();
				if (mIsCanceled) {
					return;
				}
				getAllMusicFiles();

				LogUtil.e(TAG, "get file time: " + (System.currentTimeMillis() - startTime));

				if (mIsCanceled) {
					return;
				}
				getTagFromFiles();
				if (mIsCanceled) {
					return;
				}
				
				mIsCompleted = true;
				notifyCompleted(mNumOfTotal, mNumOfFileFilered, mMusicFileList.size());
				
				// Only a scan that met at least one supported file marks the first successful scan
				// and enables the scan guide.
				if( mNumOfTotal > 0 ){
					PreferencesController pc = PreferencesController.getPreferences(mContext);
					if( !pc.hasFileScannedSuccessedOnce() ){
						pc.setFileScannedSuccessedOnce(true);
						pc.setScanUserGuide(true);
					}
				}
				
				LogUtil.e(TAG, "total time: " + (System.currentTimeMillis() - startTime));
				
				if (mIsCanceled)
					return;
				mergeMediaFileToDb();

				Intent i = new Intent("com.ixderex.mp3.scan_finish");
				mContext.sendBroadcast(i);
				// Marks the controller idle again, so isCancled is true after a normal finish too.
				mIsCanceled = true;
			} catch (Exception e) {
				LogUtil.e(TAG, "error accurs when scanning");
				e.printStackTrace();
				if(!mIsCompleted){
					notifyError();
				}
			}
			}
		}
	};

	class MusicFileInDb {
		public int id;
		public String path;
		public long modifytime;
	}

	/**
	 * Construct
	 */
	public ScanController(Context context) {
		if (context == null) {
			try {
				throw new RuntimeException("Context can't be null");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			mContext = context;
			mMediaDecoder = new MediaDecoder();
		}
	}

	public void setOnScanListener(OnScanListener listener) {
		this.mScanListener = listener;
	}

	/**
	 * 开始扫描.
	 */
	public void scan() {
		mIsCanceled = false;
		mIsCompleted = false;
		new ScanThread().start();
	}

	/**
	 * 取消扫描.
	 */
	public void cancel() {
		mIsCanceled = true;
	}

	/**
	 * 判断扫描是否被取消.
	 * 
	 * @return 扫描被取消返回true; 否则返回false.
	 */
	public boolean isCancled() {
		return mIsCanceled;
	}

	public boolean isCompleted(){
		return mIsCompleted;
	}
	
	/**
	 * Callbacks closer than 50 ms to the last one are dropped, and mLastProgress changes only when
	 * a callback is sent.
	 */
	private void notifyProgress(String path) {
		if (mScanListener != null) {
			long time = System.currentTimeMillis();
			if (mLastUpdateProgressTime == 0 || time - mLastUpdateProgressTime >= PROGRESS_UPDATE_TIME) {
				mLastUpdateProgressTime = time;
				mLastProgress = computeProgress();
				mScanListener.onScanProgressUpdate(mLastProgress, mNumOfScaned, path);
			}
		}
	}
	
	private int computeProgress(){
		int progress = 0;
		if(mIsStartDecoded){
			// Example: 120 supported files, 20 too small and 50 scanned give 50*40/100+60 = 80.
			// mNumOfScaned also includes the unchanged files counted during the walk.
			progress = mNumOfScaned * (100 - PROGRESS_PRE)/ (mNumOfTotal - mNumOfFileFilered) + PROGRESS_PRE;
		} else {
			// During the walk, each sent callback adds one point, capped at 60.
			if(mLastProgress < PROGRESS_PRE){
				mLastProgress++;
			}
			progress = mLastProgress;
		}
		
		return progress;
	}

	private void notifyCompleted(int totalsize, int filedFileSize, int totalMusicSize) {
		if (mScanListener != null) {
			mScanListener.onScanCompleted(totalsize, filedFileSize, totalMusicSize);
		}
	}
	
	private void notifyError() {
		if (mScanListener != null) {
			mScanListener.onScanError(mErrorCode);
		}
	}

	/**
	 * 目录可读且不含 .nomedia 文件时, 可能包含音乐文件.
	 *
	 * @param dir
	 * 
	 * @return 符合条件返回true, 否则返回false.
	 */
	private boolean mayHaveMusicFile(File dir) {
		boolean isMayHave = false;
		if (dir == null || !dir.canRead()) {
			LogUtil.d(TAG, "illegal dir: " + dir.getName());
			return isMayHave;
		}

		// A directory holding a .nomedia entry is skipped with all its subdirectories, because
		// they never enter the queue.
		String nomediaPath = dir.getAbsolutePath() + File.separator;
		File nomedia = new File(nomediaPath + ".nomedia");
		if (!nomedia.exists()) {
			isMayHave = true;
		}

		return isMayHave;
	}

	/**
	 * is music file true if: 1. supported format 2. size >= minSize
	 *
	 * @param file
	 * 
	 * @return
	 */
	public boolean isMusicFile(File file) {

		boolean isMusicFile = false;
		String ext = getFileExtension(file);
		// Side effect: each call bumps the counters, so it must run once per file. Example: a
		// filter size of 500 gives 512000 bytes, and a 400000-byte mp3 counts as filtered.
		if (ext != null && !StringUtils.isEmpty(ext) && mSupportFileSuffix.containsKey(ext.toLowerCase())) {
			mNumOfTotal++;
			if (file.length() < mMinSize) {
				mNumOfFileFilered++;
			} else {
				isMusicFile = true;
			}
		}
		return isMusicFile;
	}

	private String getFileExtension(final File f) {
		String ext = null;
		if (f != null) {
			final String name = f.getName();
			if (!StringUtils.isEmpty(name)) {
				// Takes the text after the last dot: "a.b.MP3" gives "MP3", and a name with no dot
				// gives null.
				final int i = name.lastIndexOf(".");
				if (i != -1) {
					ext = name.substring(i + 1);
				}
			}
		}
		return ext;
	}

	/**
	 * 遍历存储路径, 收集新增或已修改的音乐文件.
	 */
	private void getAllMusicFiles() throws Exception {

		if (mPathList == null || mPathList.isEmpty()) {
			return;
		}

		try {
			// mPathList grows inside this loop, so the size is re-read each pass, which makes the
			// walk breadth-first.
			for (int i = 0; i < mPathList.size() && !mIsCanceled; i++) {
				String path = mPathList.get(i);
				if (mFilteredPathMap.containsKey(path)) {
					continue;
				}
				File parentdir = new File(path);
				if (!parentdir.isDirectory()) {
					continue;
				}
				File[] files = parentdir.listFiles();
				if (files == null || files.length < 0) {
					continue;
				}
				for (File file : files) {

					notifyProgress(file.getAbsolutePath());
					if (mIsCanceled)
						return;

					if (file.isHidden()) {
						continue;
					}
					if (file.isDirectory()) {

						if (mFilteredPathMap.containsKey(file.getAbsolutePath())) {
							continue;
						}
						if (mayHaveMusicFile(file) == false) {
							continue;
						}
						// Prevents queueing the same directory twice, for example when two storage
						// paths overlap.
						if (mPathList.contains(file.getAbsolutePath())) {
							LogUtil.d(TAG, "already have this path: " + file.getAbsolutePath());
							continue;
						}
						mPathList.add(file.getAbsolutePath());

					} else {

						if (!isMusicFile(file)) {
							continue;
						}
						String filePath = file.getAbsolutePath();
						if (mMusicFilesInDb.containsKey(filePath)) {
							MusicFileInDb mf = mMusicFilesInDb.get(filePath);
							// The database stores seconds, so milliseconds are divided by 1000:
							// 5500 ms matches a stored 5. Unchanged files skip decoding but still
							// count as scanned.
							if (mf.modifytime == file.lastModified() / 1000) {
								mNoNeedUpdateList.add(mf.id);
								mNumOfScaned++;
								notifyProgress(filePath);
								continue;
							} else {
								LogUtil.d(TAG, "path: " + mf.id + ", " + mf.path);
								LogUtil.d(TAG, "hava modified: " + mf.modifytime + ", " + file.lastModified() / 1000);
							}
						}

						LogUtil.e("hugo_scan", "new >>2>> " + filePath);
						MusicFile musicfile = new MusicFile();
						musicfile.path = filePath;
						musicfile.modifyTime = file.lastModified() / 1000;
						musicfile.size = file.length();
						musicfile.savepath = file.getParentFile().getAbsolutePath();
						musicfile.filename = file.getName();
						mMusicFileList.add(musicfile);
					}
				}
			}
		} catch (Exception e) {
			mErrorCode = ERROR_GET_FILE;
			throw e;
		}
	}

	private void init() {

		clearAll();

		PreferencesController pc = PreferencesController.getPreferences(mContext);
		// The preference is in kilobytes.
		mMinSize = pc.getFilterSize() * KB;
		
		ArrayList<String> filterPaths = pc.getFilterPaths();
		if (filterPaths != null && !filterPaths.isEmpty()) {
			for (final String path : filterPaths) {
				mFilteredPathMap.put(path, path);
			}
		}

		mPathList.addAll(StorageUtil.getStoragePaths(mContext));
		mParser = new PinyinParser();
	}
	
	private void getTagFromFiles() throws Exception {
		
		// Set before the empty check, so computeProgress switches to the decode formula even when
		// nothing needs decoding.
		mIsStartDecoded = true;
		if (mMusicFileList == null || mMusicFileList.isEmpty()) {
			return;
		}
		for (MusicFile file : mMusicFileList) {
			if (mIsCanceled) {
				return;
			}
			decode(file);
			mNumOfScaned++;
			notifyProgress(file.path);
		}
		
	}

	public void decode(MusicFile file) throws Exception {
		try {
			mMediaDecoder.decoderMusicFile(file);
		} catch (Exception e) {
			mErrorCode = ERROR_DECODE;
			throw e;
		}
	}

	/**
	 * 从数据库加载音频文件.
	 */
	private void loadMusicFileFromDb() throws Exception {
		Cursor c = null;
		Cursor dc = null;
		try {
			c = mContext.getContentResolver().query(TingMp3DB.MusicInfoColumns.getContentUri(), SONG_PROJECTION, null,
					null, null);

			dc = mContext.getContentResolver().query(TingMp3DB.DownloadItemColumns.getContentUri(), DOWNLOAD_PROJECTION,
					null, null, null);

			if (c != null && c.getCount() > 0) {
				while (c.moveToNext()) {
					MusicFileInDb f = new MusicFileInDb();
					f.id = c.getInt(0);
					f.path = c.getString(1);
					f.modifytime = c.getLong(2);
					mMusicFilesInDb.put(f.path, f);
				}
			}

			if (dc != null && dc.getCount() > 0) {
				while (dc.moveToNext()) {
					MusicFileInDb f = new MusicFileInDb();
					f.id = dc.getInt(0);
					// This stored path is overwritten below by the rebuilt one, which becomes the
					// map key.
					f.path = dc.getString(1);
					f.modifytime = dc.getLong(2);
					// 根据歌曲信息重新生成下载文件的完整路径
					String artist = dc.getString(3);
					String album = dc.getString(4);
					String title = dc.getString(5);
					String quality = dc.getString(6);

					// A non-numeric quality throws NumberFormatException, which the catch reports
					// as ERROR_LOAD_DB.
					String fileName = DownloadHelper.generateFileName(artist, album,
							title, Integer.valueOf(quality));
					String fullPath = DownloadHelper.generateFullPath(fileName);

					f.path = fullPath;
					LogUtil.d("hugo_scan", ">>" + f.path + ">>" + fullPath);
					mMusicFilesInDownloading.put(f.path, f);
				}
			}

		} catch (Exception e) {
			mErrorCode = ERROR_LOAD_DB;
			throw e;
		} finally {
			if (c != null) {
				c.close();
			}
			if (dc != null) {
				dc.close();
			}
		}
	}

	private void mergeMediaFileToDb() throws Exception {
		ArrayList<ContentProviderOperation> opretaionList = new ArrayList<ContentProviderOperation>();
		// The delete must come first in the batch: it removes every row that is not unchanged,
		// including stale rows for modified files, before their fresh rows are inserted.
		ContentProviderOperation opretaion = buildDeleteOperation();
		opretaionList.add(opretaion);
		if (mMusicFileList != null && !mMusicFileList.isEmpty()) {
			for (MusicFile file : mMusicFileList) {
				opretaion = buildInsertOperation(file);
				opretaionList.add(opretaion);
			}
		}

		try {
			// The batch goes to the provider authority named here; all operations are passed in
			// one call.
			mContext.getContentResolver().applyBatch("TingMp3Oemc", opretaionList);
		} catch (Exception e) {
			mErrorCode = ERROR_MERGE_DB;
			throw e;
		}
	}

	private ContentProviderOperation buildDeleteOperation() {
		// With no unchanged files, every row of the music table is deleted.
		if (mNoNeedUpdateList == null || mNoNeedUpdateList.isEmpty()) {
			return ContentProviderOperation.newDelete(TingMp3DB.MusicInfoColumns.getContentUri()).build();
		} else {
			StringBuilder builder = new StringBuilder();
			builder.append("_id");
			builder.append(" NOT IN");
			builder.append("(");

			boolean isFirst = true;
			for (Integer id : mNoNeedUpdateList) {
				if (isFirst == false) {
					builder.append(",");
				} else {
					isFirst = false;
				}
				// Example: ids 3 and 7 give the selection _id NOT IN('3','7').
				builder.append("'").append(id).append("'");
			}

			builder.append(")");
			builder.append(" ");

			LogUtil.d(TAG, builder.toString());

			return ContentProviderOperation.newDelete(TingMp3DB.MusicInfoColumns.getContentUri()).withSelection(builder
					.toString(), null).build();
		}
	}

	private ContentProviderOperation buildInsertOperation(MusicFile file) {

		ContentValues values = new ContentValues();
		values.put("date_modified", file.modifyTime);
		values.put("_data", file.path);
		// A missing title falls back to the file name without its extension, otherwise to
		// <unknown>; the MusicFile itself is modified.
		if (StringUtils.isEmpty(file.title)) {
			if (!StringUtils.isEmpty(file.filename)) {
				int index = file.filename.lastIndexOf(".");
				file.title = file.filename.substring(0, index);
			} else {
				file.title = "<unknown>";
			}
		}
		// The display name is always built with bitrate 128, whatever the file's real bitrate is.
		values.put("_display_name", DownloadHelper.generateDisplayName(MusicUtils.buildSongNameWithBitrate(file.artist,
				file.album, file.title, 128)));
		String key = StringUtils.getPinyinString(mParser, file.title);
		values.put("title", file.title);
		values.put("title_key", key);
		// The index letter comes from the first character of the pinyin key of the title.
		values.put("title_letter", "" + StringUtils.formatFirstLetter(key.charAt(0)));
		if (StringUtils.isEmpty(file.album)) {
			file.album = "<unknown>";
		}
		key = StringUtils.getPinyinString(mParser, file.album);
		values.put("album", file.album);
		values.put("album_key", key);
		if (StringUtils.isEmpty(file.artist)) {
			file.artist = "<unknown>";
		}
		key = StringUtils.getPinyinString(mParser, file.artist);
		values.put("artist", file.artist);
		values.put("artist_key", key);
		values.put("save_path", file.savepath);
		values.put("_size", file.size);
		values.put("track", String.valueOf(file.track));

		// Marks files whose path matches a rebuilt download path as coming from downloads.
		if (mMusicFilesInDownloading.containsKey(file.path)) {

			values.put("data_from", 1);
		} else {
			values.put("data_from", 0);
		}
		return ContentProviderOperation.newInsert(TingMp3DB.MusicInfoColumns.getContentUri()).withValues(values).build();
	}

	/**
	 * 释放资源
	 */
	public void clearAll() {
		// Resets all per-scan state; init calls this first, so counters never carry over between
		// scans.
		mPathList.clear();
		mMusicFileList.clear();
		mMusicFilesInDb.clear();
		mMusicFilesInDownloading.clear();
		mFilteredPathMap.clear();
		mNoNeedUpdateList.clear();
		mNumOfTotal = 0;
		mNumOfFileFilered = 0;
		mNumOfScaned = 0;
		mIsStartDecoded = false;
		mLastUpdateProgressTime = 0;
		mLastProgress = 0;
	}
	
	/**
	 * Deleting the .nomedia marker lets the next walk enter the offline cache directory.
	 */
	public static void openOfflineCacheForScan(){
		String path = EnvironmentUtilities.getTingDefaultOfflineCachingPath();
		String scanPath = path + EnvironmentUtilities.SYSTEM_SEPARATOR + ".nomedia";
		File file = new File(scanPath);
		if(file.exists()){
			file.delete();
		}
	}
	
	/**
	 * Callbacks run on the scan thread, not the caller's thread.
	 */
	public static interface OnScanListener {

		/**
		 * 更新扫描进度
		 * 
		 * @param progress 进度 [0, 100]
		 * @param scanedNum 当前已扫描的个数.
		 * @param filePath 正在扫描的文件名字.
		 */
		public void onScanProgressUpdate(int progress, int scanedNum, String filePath);

		/**
		 * 扫描完成.
		 * 
		 * @param totalsize 符合条件的文件总数
		 * @param filedFileSize 因为过滤而不能处理的文件数目
		 * @param totalMusicSize 新增或已修改、需要解析的文件数目
		 */
		public void onScanCompleted(int totalsize, int filedFileSize, int totalMusicSize);

		/**
		 * 当扫描过程中出错时调用.
		 */
		public void onScanError(int error);
	}
}
