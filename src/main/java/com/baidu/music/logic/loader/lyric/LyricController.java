/*
 * Loads Lyric objects for a LyricGetRequest, using a local lyric file first and downloading one
 * when allowed. loadLyricFromLocal checks the app's lyric folder by song and artist name, then a
 * file next to the song with its charset detected. loadLyricFromNetwork resolves a link from the
 * request, then the song id, then a name search, before downloading into the lyric folder.
 * LoadLyricByLink downloads from a given URL with no link resolution or network checks.
 */
package com.baidu.music.logic.loader.lyric;

import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.FileUtils;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.model.Lyric;
import com.baidu.music.logic.online.LyricPicController;
import com.baidu.music.logic.preference.PreferencesController;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.io.File;

public class LyricController {
	private static final String TAG = "LyricController";

	/**
	 * 加载歌词，先读本地文件，没有则按需去网上下载
	 *
	 * @param request
	 * @return
	 */
	public static Lyric loadLyric(LyricGetRequest request, boolean userSearchLyric, boolean isDownload) {
		// 第一步，初始化
		Lyric lyric = null;
		// Null is returned only here. Every other path returns at least the empty Lyric built
		// below.
		if (request == null) {
			return null;
		}
		// 检查本地文件夹是否存在，文件夹的检查放到这里，是为了使其放到线程中执行
		LocalController.checkSdcardFolder();

		// Fallback result: an uninitialised Lyric carrying the request, returned when neither
		// source yields a file.
		lyric = new Lyric(request);
		// 先尝试由本地加载歌词，不成功则上网下载
		if (!userSearchLyric) {
			Lyric localLyric = loadLyricFromLocal(request);
			if (localLyric != null) {
				return localLyric;
			}
		}
		if (isDownload) {
			Lyric netLyric = loadLyricFromNetwork(request);
			if (netLyric != null) {
				lyric = netLyric;
			}

		}
		return lyric;
	}

	/**
	 * 从网上下载歌词
	 *
	 * @param request
	 * @return
	 */
	private static Lyric loadLyricFromNetwork(LyricGetRequest request) {
		if (request == null) {
			return null;
		}
		Lyric l = null;
		// check onlyWifi for lyric
		PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
		// The Wi-Fi-only preference on mobile data blocks the download.
		if (pc.getOnlyUseWifi() && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
			return null;
		}
		String lyricLink = "";

		if (NetworkHelpers.isNetworkAvailable(TingApplication.getAppContext())) {
			// Link priority: request.lyricLink, then a lookup by songId when it is positive, then
			// a search by song and artist name.
			if (StringUtils.isEmpty(request.lyricLink)) {
				// no lyric link, req songid
				if (request.songId > 0) {
					lyricLink = LyricNetworkHelper.getLyricLinkBySongId(request.songId);
				}
			} else {
				lyricLink = request.lyricLink;
			}

			// try get lyric link by http get info with candidates
			if (StringUtils.isEmpty(lyricLink)) {
				lyricLink = LyricPicController.getLyric(request.songName, request.artistName);
				LogUtil.i(TAG, "Job Lyric, http download, lyricLink=" + lyricLink);
			}

			showLog("+++lyricLink is:" + lyricLink);
			if (!StringUtils.isEmpty(lyricLink)) {
				// Relative links get a fixed host prefix, and absolute http or https links are
				// used as given.
				if (!lyricLink.startsWith("http://") && !lyricLink.startsWith("https://")) {
					lyricLink = "http://ting.baidu.com" + lyricLink;
				}
				// Links ending in "txt" are not downloaded, so l stays null and loadLyric keeps
				// its empty fallback.
				if (!lyricLink.endsWith("txt")) {
					showLog("+++lyricLink is:" + lyricLink);
					String mFileName = LocalController.buildLyricName(request.songName, request.artistName);
					String mFilePath = EnvironmentUtilities.getTingLyricPath();
					String lyricPath = LyricNetworkHelper.downloadLyricFile(request, mFilePath, mFileName, lyricLink);
					showLog("+++downloadLyricile,lyricPath is:" + lyricPath);
					if (!StringUtils.isEmpty(lyricPath)) {
						l = new Lyric(request);
						// 创建歌词
						l.setLyricPath(lyricPath);
						l.init(new File(lyricPath));
					}
				}
			}
		}
		return l;
	}

	/**
	 * No Wi-Fi-only or connectivity check here. The file is saved under the song and artist name,
	 * and null is returned if the download yields no path.
	 */
	public static Lyric LoadLyricByLink(final long songid, final String songName, final String artistName,
			final String fullUrl) {
		Lyric l = null;
		LyricGetRequest request = new LyricGetRequest();
		request.songId = songid;
		request.songName = songName;
		request.artistName = artistName;

		String mFileName = LocalController.buildLyricName(songName, artistName);
		String mFilePath = EnvironmentUtilities.getTingLyricPath();
		String lyricPath = LyricNetworkHelper.downloadLyricFile(request, mFilePath, mFileName, fullUrl);
		showLog("+++downloadLyricile,lyricPath is:" + lyricPath);
		if (!StringUtils.isEmpty(lyricPath)) {
			l = new Lyric(request);
			// 创建歌词
			l.setLyricPath(lyricPath);
			l.init(new File(lyricPath));
		}
		return l;
	}

	/**
	 * 本地加载歌词
	 *
	 * @param request
	 * @return
	 */
	private static Lyric loadLyricFromLocal(LyricGetRequest request) {
		Lyric l = null;
		// Without mounted storage, local lookup is skipped and loadLyric moves on to the network.
		if (!EnvironmentUtilities.isMount()) {
			// 没有插入SD卡时，不加载本地歌词
			return null;
		}
		// 查找歌词文件路径
		String lyricPath = getLyricFromFile(request.songName, request.artistName);

		// Files in the app's lyric folder are read as UTF-8, while a file found beside the song
		// gets its charset detected first.
		String charset = "UTF-8";
		if (StringUtils.isEmpty(lyricPath)) {
			// Fallback: a lyric file matched to the song's own path.
			lyricPath = LocalController.getLyricFromExternal(request.songPath);
			if (!StringUtils.isEmpty(lyricPath)) {
				charset = FileUtils.getFileCharset(lyricPath);
			}
		}

		// 如果能读取到文件歌词就返回,否则返回null
		if (!StringUtils.isEmpty(lyricPath)) {
			// 通过文件路径创建歌词
			showLog("+++getLyricFromFile lyricPath:" + lyricPath + ", charset: " + charset);
			l = new Lyric(request);
			l.setLyricPath(lyricPath);
			l.init(new File(lyricPath), charset);
		}
		return l;
	}

	private static String getLyricFromFile(String song, String artist) {
		// Empty when either name is empty, which sends loadLyricFromLocal to the song-path
		// fallback.
		String lyricPath = "";
		if (!StringUtils.isEmpty(song) && !StringUtils.isEmpty(artist)) {
			String findLyric = LocalController.buildLyricName(song, artist);
			lyricPath = LocalController.getLyricPath(findLyric);
		}
		return lyricPath;
	}

	private static void showLog(String str) {
		LogUtil.d(TAG, str);
	}

}
