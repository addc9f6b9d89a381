/*
 * Collects download constants and static helpers: status-code tests, network checks, file-name and
 * path builders, and routines that record finished downloads. A completed file reaches the app's
 * music table through immediateDownload, which looks the path up and either relabels an existing
 * row or calls DownloadInsertIntoDb. That method builds a MusicFile from the file on disk and
 * hands it to insertIntoDb, which inserts or updates a row keyed on the path.
 * insertIntoMeidiaStore separately registers the file with the system MediaStore and reads its row
 * id back. handleErrorMessage turns a failure code or bundle into a dialog or a toast, and all
 * fields are static, so the class holds no instance state.
 */
package com.baidu.music.logic.download;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.MediaColumns;
import android.telephony.TelephonyManager;

import com.baidu.music.audiotag.MusicFile;
import com.baidu.music.common.pinyin.PinyinParser;
import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.FileUtils;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.TextUtil;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.logic.favorites.FavoriteController;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.ui.download.DownloadErrorNotifyDialog;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.io.File;
import java.util.Random;

/**
 * 下载相关的常量与工具方法
 */
public class DownloadHelper {
	/**
	 * Log tag passed to every LogUtil.d call in the network helpers below.
	 */
	public static final String TAG = "DownloadManager";

	/** Download */
	public static final int DOWNLOAD_MESSAGE_LOAD_DATA_COMPLETED = 100;
	public static final int DOWNLOAD_MESSAGE_DATA_CHANGED = 101;
	public static final int DOWNLOAD_MESSAGE_STATUS_PAUSE = 102;
	public static final int DOWNLOAD_MESSAGE_PROGRESS_CHANGED = 103;
	public static final int DOWNLOAD_MESSAGE_PROGRESS_FINISH = 104;
	public static final int DOWNLOAD_MESSAGE_STATUS_RESUME = 105;

	/**
	 * Server result codes; handleErrorMessage shows a specific toast for FAIL, TIME_UNMATCH,
	 * LINK_INVALID, DECRYPTION_FAIL, IP_LIMIT and NOT_LOGIN, while SUCCESS, PARAMETER,
	 * NOT_PAY_USER and LIMIT_PAY fall to the unknown-error toast.
	 */
	public static final int  ERRORCODE_UNKNOW = -1 ;
	public static final int  ERRORCODE_SUCCESS = 22000 ;//成功
	public static final int  ERRORCODE_FAIL = 22001 ;//失败
	public static final int  ERRORCODE_PARAMETER = 22005 ;// 参数错误
	public static final int  ERRORCODE_TIME_UNMATCH = 22013 ;// 时间不匹配
	public static final int  ERRORCODE_LINK_INVALID = 22014 ;// 下载链接无效
	public static final int  ERRORCODE_DECRYPTION_FAIL = 22015 ;// 解密失败
	public static final int  ERRORCODE_NOT_LOGIN = 22452 ;// 	用户未登录
	public static final int  ERRORCODE_IP_LIMIT = 22463 ;// IP受限
	public static final int  ERRORCODE_NOT_PAY_USER = 22465 ;// 非付费用户下载
	public static final int  ERRORCODE_LIMIT_PAY = 22466 ;// 限付费用户下载
	/**
	 * Intent action strings; each value must match the action used wherever the intent is sent or
	 * filtered, so renaming one breaks that pairing.
	 */
	public static final String ACTION_DOWNLOAD_PAUSE = "com.ixderex.mp3.oemc.android.DOWNLOAD_PAUSE";
	public static final String ACTION_DOWNLOAD_CONTINUE = "com.ixderex.mp3.oemc.android.DOWNLOAD_CONTINUE";
	public static final String ACTION_DOWNLOAD_CHECK = "com.ixderex.mp3.oemc.android.DOWNLOAD_CHECK";

    public static final String ACTION_LIST = "com.baidu.mp3.android.provider.download.DOWNLOAD_LIST";
    public static final String ACTION_HIDE = "com.baidu.mp3.android.provider.download.DOWNLOAD_HIDE";
    public static final String ACTION_OPEN = "com.baidu.mp3.android.provider.download.DOWNLOAD_OPEN";
    public static final String ACTION_RETRY = "com.baidu.mp3.download.DOWNLOAD_WAKEUP";
    public static final String ACTION_COMPLETE_ITEM_CLICK = "com.ixderex.mp3.oemc.android.complete_item_click";
    public static final String ACTION_FAIL_ITEM_CLICK = "com.ixderex.mp3.oemc.android.fail_item_click";
    public static final String ACTION_RUNNING_ITEM_CLICK = "com.ixderex.mp3.oemc.android.running_item_click";
    
    public static final int MAX_DOWNLOADS = 20;

    /** The number of download threads */
    public static final int MAX_DOWNLOAD_THREADS = 1;

    public static final int MIN_PROGRESS_STEP = 4096;

    public static final long MIN_PROGRESS_TIME = 400;

    /** The maximum time for the download manager to wait before retrying a network error */
    public static final int MAX_RETRY_AFTER = 24 * 60 * 60; // 24 hours

    /** The minimum time for the download manager to wait before retrying a network error */
    public static final int MIN_RETRY_AFTER = 30; // 30s

    /** The maximum number of redirects. */
    public static final int MAX_REDIRECTS = 5;

    /** The default download directory */
    public static final String DEFAULT_DL_SUBDIR = EnvironmentUtilities.getTingDownloadPath();
    /**
     * Built once when the class loads, whereas generateFullPath, generateDownloadFilePath and
     * checkDownloadDir ask EnvironmentUtilities for the path on every call.
     */
    public static final File DOWNLOAD_DIRECTORY = new File(DEFAULT_DL_SUBDIR);

    public static final String FILENAME_SEQUENCE_SEPARATOR = "-";

    public static final boolean SUPPORT_NOTIFICATION = false;

    /**
     * Seeded with the uptime clock when the class loads, so each process run gets a different
     * sequence.
     */
    public static Random sRandom = new Random(SystemClock.uptimeMillis());
    
    public static final String DEFAULT_USER_AGENT = "BaiduMp3DownloadManager";
    
    public static final boolean DEBUG = true;
    public static final int BUFFER_SIZE = 4096;
    public static final String NOTIFICAION_ID = "notify_id";
    public static final String TEMP = "temp";
    public static final String TEMP_POSTFIX = ".temp";
    public static final String EXT_MP3 = ".mp3";
    public static final String FILE_SEPARATOR = File.separator;
    
    /**
     * True for 100 to 199 inclusive, e.g. 150 is informational and 200 is not.
     */
    public static boolean isStatusInformational(int statusCode) {
        return (statusCode >= 100 && statusCode < 200);
    }

    /**
     * Returns whether the Download has a running status
     * 
     * @param status
     */
    public static boolean isStatusRunning(int status) {
        // Both the running and the reading states count as running, so callers treat a download
        // that is reading as active.
        return (status == TingMp3DB.DownloadItemColumns.STATUS_RUNNING
                || status == TingMp3DB.DownloadItemColumns.STATUS_READING);
    }

    /**
     * Returns whether the Download has a waiting status
     * 
     * @param status
     */
    public static boolean isStatusPending(int status) {
        return status == TingMp3DB.DownloadItemColumns.STATUS_PENDING;
    }

    /**
     * Returns whether the Download has a suspended status
     * 
     * @param status
     */
    public static boolean isStatusSuspended(int status) {
        // Only the two paused states count as suspended; plain STATUS_PENDING is reported by
        // isStatusPending instead.
        return (status == TingMp3DB.DownloadItemColumns.STATUS_PENDING_PAUSED
                || status == TingMp3DB.DownloadItemColumns.STATUS_RUNNING_PAUSED);
    }

    public static boolean isStatusSuccess(int statusCode) {
        return statusCode == TingMp3DB.DownloadItemColumns.STATUS_SUCCESS;
    }

    public static boolean isStatusError(int statusCode) {
        // Covers HTTP-style 400 to 599 and any code of 1000 or more, e.g. 404 and 1001 are errors,
        // 200 is not.
        return (statusCode >= 400 && statusCode < 600) || (statusCode >= 1000);
    }

    public static boolean isStatusClientError(int statusCode) {
        return (statusCode >= 400 && statusCode < 500);
    }

    public static boolean isStatusServerError(int statusCode) {
        return (statusCode >= 500 && statusCode < 600);
    }

    public static boolean isStatusCompleted(int statusCode) {
        // Success range 200 to 299 plus the HTTP error range 400 to 599; codes of 1000 or more are
        // errors here but not completed, e.g. 1001 returns false.
        return (statusCode >= 200 && statusCode < 300) || (statusCode >= 400 && statusCode < 600);
    }

    /**
     * Returns whether the Download has a http error
     * 
     * @param status
     */
    public static boolean isStatusHttpError(int status) {
        // Only the forbidden and data-error statuses count; other error codes return false.
        return (status == TingMp3DB.DownloadItemColumns.STATUS_HTTP_FORBID_ERROR
                || status == TingMp3DB.DownloadItemColumns.STATUS_HTTP_DATA_ERROR);
    }
    
    /**
     * 检查是否有网络
     * 
     * @param context
     * @return
     */
    public static boolean isNetworkAvailable(Context context) {
    	// A mobile active network counts as available without a connected check; otherwise Wi-Fi
    	// must be switched on and the active network, of any type, must report connected.
    	boolean isAvailable = false;
    	ConnectivityManager connectivity = (ConnectivityManager) context
    			.getSystemService(Context.CONNECTIVITY_SERVICE);
    	// With no ConnectivityManager the result stays false.
    	if (connectivity == null) {
    		LogUtil.d(TAG, "+++couldn't get connectivity manager");
    	} else {
    		NetworkInfo info = connectivity.getActiveNetworkInfo();
    		if (info != null
    				&& info.getType() == ConnectivityManager.TYPE_MOBILE) {
    			isAvailable = true;
    		}
    		// Reached for Wi-Fi, other network types, or no active network; with info null the &&
    		// chain yields false.
    		if (!isAvailable) {
    			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    			isAvailable = wifiManager.isWifiEnabled() && info != null && info.isConnected();
    		}
    	}
    	LogUtil.d(TAG, "+++network available = " + isAvailable);
    	return isAvailable;
    }

	/**
	 * True only when the active network is Wi-Fi; no active network gives false.
	 */
	public static boolean isWifi(Context mContext) {  
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext  
                .getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();  
        if (activeNetInfo != null  
                && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {  
            return true;  
        }   
        return false;  
    }  
    
    /**
     * 检查是否是漫游
     *
     * @param {Context}
     * @return boolean
     */
    public static boolean isNetworkRoaming(Context context) {
        // Roaming is reported only when the active network is mobile and TelephonyManager says
        // roaming; Wi-Fi or no network returns false even if the phone is roaming.
        boolean isRoaming = false;
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            LogUtil.d(TAG, "+++couldn't get connectivity manager");
        } else {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (info != null
                    && info.getType() == ConnectivityManager.TYPE_MOBILE) {
                if (tm.isNetworkRoaming()) {
                    LogUtil.d(TAG, "+++network is roaming");
                    isRoaming = true;
                } else {
                    LogUtil.d(TAG, "+++network is not roaming");
                }
            } else {
                LogUtil.d(TAG, "+++not using mobile network");
            }
        }
        return isRoaming;
    }
    
	/**
	 * 生成下载的文件名(列表页显示的名字)
	 */
	public static String generateFileName(final String artistName,
			final String albumName, final String trackName) {

		// Question marks are stripped from the built name, e.g. "Who?" becomes "Who".
		String fileName = MusicUtils.buildSongName(artistName, albumName, trackName);
		// 去掉文件名中的"?"
		fileName = fileName.replace("?", "");
		 
		return fileName;
	}
	
	/**
	 * 生成下载的文件名(列表页显示的名字)
	 */
	public static String generateFileName(final String artistName,
			final String albumName, final String trackName, int bitrate) {

		// Unlike the three-argument form, this keeps any "?" and turns a null or empty result into
		// "", so callers never get null.
		String fileName = MusicUtils.buildSongNameWithQuality(artistName, albumName, trackName, bitrate);
		if(TextUtil.isEmpty(fileName)){
			fileName = "";
		}
		 
		return fileName;
	}
	
	
	/** 0与128，1与256，2与320，3与flac对应，其余为0 */
	public static int getQualityNum(String quality) {
		// Unknown or empty strings map to 0, the same as "128", e.g. "192" gives 0, "320" gives 2,
		// "flac" gives 3.
		int rs = 0;
		if (!StringUtils.isEmpty(quality)) {
			if (quality.equals("128")) {
				rs = 0;
			} else if (quality.equals("256")) {
				rs = 1;
			} else if (quality.equals("320")) {
				rs = 2;
			} else if(quality.equals("flac")){
				rs = 3;
			}
		}
		return rs;
	}
	
	/**
	 * 生成下载的显示名(下载页显示的名字，存储在DB中)
	 */
	public static String generateDisplayName(final String downloadFileName) {

		// Null or empty input gives "" rather than ".mp3".
		if (TextUtil.isEmpty(downloadFileName)) {
			return "";
		}

		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(downloadFileName).append(".mp3");
		return strBuilder.toString();
	}
	
	/**
	 * 生成文件全路径
	 */
	public static String generateFullPath(String downloadFileName) {
		// Always appends ".mp3", e.g. "a-b" becomes <download dir>/a-b.mp3 regardless of the real
		// format.
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(EnvironmentUtilities.getTingDownloadPath())
				.append(File.separator).append(downloadFileName)
				.append(".mp3");
		return strBuilder.toString();
	}
	
	public static String generateDownloadFilePath(String artistName,
 			String albumName, String trackName, int quality , String ext) {
 		String file_path = null;
 		// A quality of zero or more uses the quality-tagged name with the given ext; a negative
 		// quality falls back to the plain song name with ".mp3", and ext is then ignored.
 		if (quality >= 0) {
 			StringBuilder strBuilder = new StringBuilder();
 			strBuilder.append(EnvironmentUtilities.getTingDownloadPath())
 					.append(File.separator)
 					.append(DownloadHelper.generateFileName(artistName,
 							albumName, trackName, quality)).append(".").append(ext);
 			file_path = strBuilder.toString();
 		} else {
 			file_path = generateFullPath(MusicUtils.buildSongName(
 					artistName, albumName, trackName));
 		}
 		return file_path;
 	}
	
	/**
	 * 检查是否存在下载目录,若不存在则创建
	 */
	public static void checkDownloadDir() {

		// Reads the current download path and has FileUtils create that directory.
		File f = new File(EnvironmentUtilities.getTingDownloadPath());
		FileUtils.createNewDirectory(f);
	}
	
	/**
	 * 查找该歌曲以其他品质已下载的文件路径，找不到时再按songid查找
	 */
	public static String getOtherQualityFileExist(long songid,String artistname,String albumName,String trackName,int quality){
		// Checks each quality in QUALITY_LIST order, skipping the requested one, and returns the
		// first path LocalController reports; the song id lookup runs only when no other quality
		// matched.
		String fullpath_other = null;
		for(int i=0;i<QualityChargeController.QUALITY_LIST.length;i++){
			int otherQuality = QualityChargeController.QUALITY_LIST[i];
			if(otherQuality != quality){
				fullpath_other = LocalController.whereIsDownloaded( TingApplication.getAppContext(),  artistname, albumName,
						 trackName, otherQuality);
				if(StringUtils.isEmpty(fullpath_other)){
				}else{
					return fullpath_other;
				}
			}
		}
		// After the loop fullpath_other holds the last, empty lookup result, so this branch always
		// runs when the loop found nothing.
		if(StringUtils.isEmpty(fullpath_other)){
			fullpath_other = LocalController.whereIsDownloaded( TingApplication.getAppContext(),  songid);
			if(StringUtils.isEmpty(fullpath_other)){
			}else{
				return fullpath_other;
			}
		}
		// Returns the empty result of the song id lookup when nothing was found.
		return fullpath_other;
	}
	
	public static void DownloadInsertIntoDb(final Context context, String savePath,
			String trackName, String artiestName, String albumName, int quality,
			long songId, int equalizerLevel, double replayGainLevel, boolean fromFavDownload,
			boolean isOfflineCached, int havehigh, String allrates, int track) {
		MusicFile mf = new MusicFile();
		mf.title = trackName;
		mf.artist = artiestName;
		mf.album = albumName;
		mf.bitrate = quality;
		mf.path = savePath;

		// Size and modification time come from the file on disk, so the file should exist at
		// savePath before this runs; lastModified is divided by 1000 to store seconds.
		File f = new File(savePath);
		mf.size = f.length();
		mf.modifyTime = f.lastModified() / 1000;
		// savepath holds the parent directory, while path holds the full file path used as the row
		// key.
		mf.savepath = f.getParentFile().getAbsolutePath();

		// Seconds since the epoch, narrowed to int to fit the dateAdded field.
		mf.dateAdded = (int) (System.currentTimeMillis() / 1000);
		// 离线缓存的歌曲，储存时拼接上下载的码率
		if (isOfflineCached) {
			// Offline-cached songs get a name built with the bitrate plus ".mp3" instead of the
			// file name on disk.
			mf.filename = DownloadHelper.generateDisplayName(MusicUtils
					.buildSongNameWithBitrate(artiestName, albumName,
							trackName, quality));
		} else {
			mf.filename = f.getName();
		}

		mf.songid = songId;
		mf.equalizerLevel = equalizerLevel;
		mf.replaygainLevel = replayGainLevel;
		mf.isFavDownload = fromFavDownload;
		mf.havehigh = havehigh;
		mf.allrates = allrates;
		mf.track = track;
		

		LogUtil.v("js:f.getName()" + f.getName());
		LogUtil.v("js:file.filename()" + mf.filename);
		PinyinParser parser = new PinyinParser();

		// 1：下载，6：离线缓存
		if (!isOfflineCached) {
			// data_from 1 marks a download and 6 an offline cache; insertIntoDb also sets
			// is_offline_cache from this value.
			DownloadHelper.insertIntoDb(context, mf, 1, parser);
		} else {
			DownloadHelper.insertIntoDb(context, mf, 6, parser);
		}
	}
	
	/**
	 * 将歌曲信息写入数据库，已有同路径的记录时更新
	 *
	 * @param context
	 * @param f
	 * @param from
	 * @param parser
	 */
	public static void insertIntoDb(final Context context, MusicFile f, int from,
			PinyinParser parser) {
		// Builds one row of the music table and then inserts it or updates the existing row with
		// the same _data path.
		ContentValues values = new ContentValues();
		String pinyin, first;

		values.put("date_modified", f.modifyTime);
		values.put("_data", f.path);

		// Empty title, album or artist are replaced with MediaStore.UNKNOWN_STRING on the passed
		// MusicFile itself, so the caller sees the change.
		if (StringUtils.isEmpty(f.title)) {
			f.title = MediaStore.UNKNOWN_STRING;
		}
		pinyin = StringUtils.getPinyinString(parser, f.title);
		values.put("title", f.title);
		values.put("title_key", pinyin);

		// Reads the first character of the pinyin key, so that key must be non-empty;
		// formatFirstLetter turns it into the letter stored for index grouping.
		first = String.valueOf(StringUtils.formatFirstLetter(pinyin.charAt(0)));
		values.put("title_letter",
				first + "");

		if (StringUtils.isEmpty(f.album)) {
			f.album = MediaStore.UNKNOWN_STRING;
		}
		pinyin = StringUtils.getPinyinString(parser, f.album);
		values.put("album", f.album);
		values.put("album_key", pinyin);

		if (StringUtils.isEmpty(f.artist)) {
			f.artist = MediaStore.UNKNOWN_STRING;
		}
		pinyin = StringUtils.getPinyinString(parser, f.artist);
		values.put("artist", f.artist);
		values.put("artist_key", pinyin);

		values.put("save_path", f.savepath);
		values.put("_size", f.size);
		values.put("data_from", from);
		values.put("_display_name", f.filename);
		values.put("song_id", f.songid);
		values.put("equalizer_level", f.equalizerLevel);
		values.put("replay_gain_level", f.replaygainLevel);
		values.put("date_added", f.dateAdded);

		// Only data_from 6 marks the row as an offline cache; any other source stores 0.
		if(from == 6){
			values.put("is_offline_cache", 1);
		}else{
			values.put("is_offline_cache", 0);
		}

		
		boolean faved = FavoriteController.isFavedBySongId(TingApplication.getAppContext(), f.songid);
		values.put("is_faved", faved);
		values.put("have_high", f.havehigh);
		values.put("all_rates", f.allrates);
		// Written after the earlier is_faved put and so replaces it, this time checked with the
		// passed context.
		values.put("is_faved", FavoriteController.isFavedBySongId(context, f.songid));
		
		values.put("bitrate", f.bitrate);
		values.put("track", f.track);
		// 检查数据库中有没有这条记录
		Cursor cursor = null;
		try {
			// The path is escaped with sqlEscapeString, so quotes in file names cannot break the
			// WHERE clause.
			String where = "_data="
					+ DatabaseUtils.sqlEscapeString(String.valueOf(f.path));
			cursor = context.getContentResolver().query(
					TingMp3DB.MusicInfoColumns.getContentUri(),
					new String[] { "_data" },
					where, null, null);
			// Any matching row means update in place, so one path never gets a second row through
			// this method.
			if (cursor != null && cursor.getCount() > 0) {
				context.getContentResolver().update(
						TingMp3DB.MusicInfoColumns.getContentUri(), values,
						where, null);
			} else { 
				context.getContentResolver().insert(
						TingMp3DB.MusicInfoColumns.getContentUri(), values);
			}

		} catch (Exception e) {
			// Query, insert and update failures are printed and swallowed; the caller gets no
			// signal that the row was not written.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static void handleErrorMessage(int errorCode, Bundle data) {
		// A bundle holding both a notify message and a detail URL opens the error dialog and skips
		// the toast; otherwise the code alone picks the toast text.
		if (data != null) {
			String mMesg = data.getString("error_notify_messgae");
			String mUrl = data.getString("error_url_detail");
			if (!StringUtils.isEmpty(mMesg) && !StringUtils.isEmpty(mUrl)) {
				Intent intent = new Intent(TingApplication.getAppContext(), DownloadErrorNotifyDialog.class);
				// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
				// application context, not from an activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtras(data);
				TingApplication.getAppContext().startActivity(intent);
				return;
			}
		}
		switch (errorCode) {
		// These four negative codes all show the same network-failure toast.
		case -907:
		case -905:
		case -904:
		case -901:
			ToastUtils.showShortToast(TingApplication.getAppContext(), "网络获取失败");
			break;
		case -902:
			ToastUtils.showShortToast(TingApplication.getAppContext(), "数据获取错误");
			break;
		case DownloadHelper.ERRORCODE_FAIL:
			ToastUtils.showShortToast(TingApplication.getAppContext(), TingApplication.getAppContext().getString(R.string.download_fail_get));
			break;
		case DownloadHelper.ERRORCODE_TIME_UNMATCH:
			ToastUtils.showShortToast(TingApplication.getAppContext(),
					TingApplication.getAppContext().getString(R.string.download_fail_time));
			break;
		case DownloadHelper.ERRORCODE_LINK_INVALID:
			ToastUtils.showShortToast(TingApplication.getAppContext(),
					TingApplication.getAppContext().getString(R.string.download_fail_link));
			break;
		case DownloadHelper.ERRORCODE_DECRYPTION_FAIL:
			ToastUtils.showShortToast(TingApplication.getAppContext(),
					TingApplication.getAppContext().getString(R.string.download_fail_decrption));
			break;
		case DownloadHelper.ERRORCODE_IP_LIMIT:
			ToastUtils.showShortToast(TingApplication.getAppContext(),
					TingApplication.getAppContext().getString(R.string.download_fail_ip));
			break;
		case DownloadHelper.ERRORCODE_NOT_LOGIN:
			ToastUtils.showShortToast(TingApplication.getAppContext(),
					TingApplication.getAppContext().getString(R.string.download_fail_login));
			break;
		default:
			ToastUtils.showShortToast(TingApplication.getAppContext(),
					TingApplication.getAppContext().getString(R.string.download_fail_unknow));
			break;
		}
	}
	
	/**
	 * Does nothing for an empty savePath; otherwise matches the exact path in the music table
	 * before deciding to update or insert.
	 */
	public static void immediateDownload(BaiduMp3MusicFile bmmf , String savePath) {
		// 先通过全路径匹配,检查是否已经有了
		if (!StringUtils.isEmpty(savePath)) {
			String[] songIDCols = new String[] {
					"_id", 
					"_data",
					"data_from" 
			};
			String whereName = "_data"
					+ " = " + DatabaseUtils.sqlEscapeString(savePath);
			Cursor cursor = null;
			try {
				try {
					cursor = TingApplication
							.getAppContext()
							.getContentResolver()
							.query(TingMp3DB.MusicInfoColumns
											.getContentUri(),
											songIDCols, whereName, null, null);
				} catch (Exception e) {
					// A failed query is treated as no match, so the method falls through to
					// inserting a new row.
					e.printStackTrace();
					cursor = null;
				}
				// 已经有了
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					int dbID = cursor.getInt(cursor
							.getColumnIndexOrThrow("_id"));
					int dataFroms = cursor.getInt(cursor
							.getColumnIndexOrThrow("data_from"));
					// Only a row whose data_from is 0 is rewritten; it becomes source 1 and gains
					// quality, rates, favourite flag, song id, equalizer, gain and track, while
					// rows with any other source are left untouched.
					if (dataFroms == 0) {
						ContentValues values = new ContentValues();
						values.put("data_from", 1);
						// 下载完成记录下来下载的品质
						values.put("have_high",
								bmmf.mQuality);
						values.put("all_rates",
								bmmf.mAllRates);
						values.put(
								"is_faved",
								FavoriteController
								.isFavedBySongId(
										TingApplication
												.getAppContext(),
												bmmf.mId_1));
						values.put(
								"song_id",
								bmmf.mId_1);
						values.put(
								"equalizer_level",bmmf.mEqualizerType);
						values.put(
								"replay_gain_level",bmmf.mReplayGainLevel);
						values.put("track", bmmf.mAlbumNo);
						// Updates by the _id read from the matched row rather than by path.
						String where = "_id"
								+ "=" + dbID;
						try {
							TingApplication.getAppContext().getContentResolver().update(TingMp3DB.MusicInfoColumns.getContentUri(),values, where, null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					// No row for this path, so the full record is built from the file and inserted
					// as a normal download, never as an offline cache.
					DownloadInsertIntoDb(TingApplication.getAppContext(),
							savePath, bmmf.mTrackName, bmmf.mArtistName,
							bmmf.mAlbumName, bmmf.mQuality, bmmf.mId_1,
							bmmf.mEqualizerType,
							bmmf.mReplayGainLevel,
							bmmf.mIsFavDownload, false,
							bmmf.mHaveHigh, bmmf.mAllRates, bmmf.mAlbumNo);
				}
			} finally {
				// Closed here whichever branch ran, including after a failed update.
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}	
	}
	
	/**
	 * @param bmmf
	 * @param date_added
	 */
	public static long insertIntoMeidiaStore(BaiduMp3MusicFile bmmf , int date_added){
		// Returns -1 when the path is empty or the file is missing; otherwise inserts into the
		// system MediaStore and reads the new row id back by path.
		long mediaid = -1;
		String savePath = bmmf.mPath;
		LogUtil.v("insertIntoMeidiaStore: filepath:"+ savePath );
		if (!StringUtils.isEmpty(savePath)) {
			File file = new File(savePath);
			if(!file.exists()){
				LogUtil.v("insertIntoMeidiaStore: file not exsit:"+ savePath );
				return -1;
			}

			ContentValues values = new ContentValues();
			values.put(MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaColumns.TITLE, bmmf.mTrackName);
			// The MIME type is fixed at audio/mpeg whatever the file's real format.
			values.put(MediaColumns.MIME_TYPE, "audio/mpeg");
			values.put(AudioColumns.ARTIST, bmmf.mArtistName);
			values.put(AudioColumns.ALBUM, bmmf.mAlbumName);
			values.put(MediaColumns.DATE_ADDED, date_added);

			values.put(AudioColumns.IS_MUSIC, true);
			TingApplication
			.getAppContext()
			.getContentResolver()
			.insert(MediaStore.Audio.Media
					.getContentUriForPath(file.getAbsolutePath()),
					values);
			// The id comes from a second query on the path instead of from the Uri the insert
			// returns.
			mediaid = getMediaStoreId(file.getAbsolutePath());
		}
		return mediaid;
	}

	/**
	 * Queries the external audio table for a row whose DATA equals the path and returns the first
	 * row's _ID, or -1 when none matches.
	 */
	private static long getMediaStoreId(String filepath) {
		String[] cols = new String[] { AudioColumns._ID, AudioColumns.DATA };
		ContentResolver resolver = TingApplication.getAppContext()
				.getContentResolver();
		long mIDx = -1;

		Cursor cursor = null;
		try {
			String where = AudioColumns.DATA + "=" + DatabaseUtils.sqlEscapeString(filepath);
			cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, where, null,
					MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
			if (cursor != null && cursor.getCount() != 0) {
				cursor.moveToFirst();
				mIDx = cursor.getLong(cursor
						.getColumnIndexOrThrow(AudioColumns._ID));
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			LogUtil.v("getMediaStoreId:" + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		LogUtil.v("filepath:"+filepath + " mediaId "+mIDx );
		return mIDx;
	}

	/**
	 * Package-private, so only classes in this download package can read this key.
	 */
	static final String EXTERNAL_CONTENT = "externalContent";
}
