/*
 * Fetches the songs of one song list by id as a Job on DataRequestThreadPool and reports them
 * through a SonglistDataListener. Each returned item is converted into a BaiduMp3MusicFile tagged
 * with that list id. The class also sends a play-count request built from the list id and the
 * device IMEI.
 */
package com.baidu.music.logic.online;

import android.content.Context;

import com.baidu.music.common.config.WebConfig;
import com.baidu.music.common.imagemanager.DataRequestThreadPool;
import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.log.DeviceInfo;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.Songlist;
import com.baidu.music.logic.model.Songlist.SonglistItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 在线歌单数据管理类，用于访问在线服务器获取歌单相关数据
 * 
 */
public class OnlineSonglistDataController {
	/** 查询结果回调 */
	public interface SonglistDataListener {
		public void onGetSongList(Songlist obj, int totalCount,
				List<BaiduMp3MusicFile> list);

		public void onError(int error);
	}

	private Context mContext;

	public OnlineSonglistDataController(Context context) {
		mContext = context;
	}

	static final String TAG = OnlineSonglistDataController.class
			.getSimpleName();

	/**
	 * 获取歌单对应的歌曲列表
	 */
	public Job getData(final int listId, final SonglistDataListener listener) {
		Job job = new Job() {
			int error;
			List<BaiduMp3MusicFile> mList;
			Songlist mTopic;
			int mTotalCount = -1;

			@Override
			protected void run() {
				String url = WebConfig.getSonglistUrl();
				// The list id is appended to the WebConfig base URL as a plain integer.
				url += "&listid=" + listId;
				LogUtil.d("Job", "getData, url=" + url);
				mTopic = getDataFromServer(url);
				if (mTopic != null) {
					List<SonglistItem> topicList = mTopic.contentList;
					error = mTopic.getErrorCode();
					if (topicList != null) {
						// The total is the number of items in this response, not a separate server
						// figure; it stays -1 when nothing was parsed.
						mTotalCount = topicList.size();
						mList = convertToBaiduMusicFile(topicList, listId);
					}
				}
			}

			@Override
			protected void onPostRun() {
				if (listener != null) {
					// Both 22000 and 50000 count as success here. A failed fetch leaves error at
					// 0, which ends in onError(0).
					if (error == 22000 || error == 50000) {
						listener.onGetSongList(mTopic, mTotalCount, mList);
					} else {
						listener.onError(error);
					}
				}
			}
		};
		DataRequestThreadPool.submit(job);
		return job;
	}

	private Songlist getDataFromServer(String url) {
		if (StringUtils.isEmpty(url))
			return null;
		LogUtil.i(TAG, "getData, url=" + url);
		return OnlineDataHelper.getSonglist(url);
	}

	/**
	 * 歌单听歌计数
	 * 
	 * @param listId
	 */
	public void addListenCount(int listId) {
		// Runs directly rather than as a Job. The URL carries the list id and the IMEI, which
		// DeviceInfo reads using the stored context.
		String url = WebConfig.getGedanPlayUrl();
		url = url + "&listid=" + listId;
		url = url + "&id=" + DeviceInfo.getIMEI(mContext) + "******";
		OnlineDataHelper.sendGedanPlay(url);
	}

	/**
	 * The input list must be non-null. The output has one entry per item in the same order, so an
	 * empty input gives an empty list.
	 */
	public static List<BaiduMp3MusicFile> convertToBaiduMusicFile(
			List<SonglistItem> musicList, int listId) {
		List<BaiduMp3MusicFile> baiduMp3MusicFileList = new ArrayList<BaiduMp3MusicFile>(
				musicList.size());
		for (SonglistItem musicListItem : musicList) {
			baiduMp3MusicFileList.add(new BaiduMp3MusicFile(musicListItem,
					listId));
		}
		return baiduMp3MusicFileList;
	}
}
