/*
 * Loads a topic from a caller-supplied URL as a Job on DataRequestThreadPool and reports the
 * result through a TopicDataListener. Its music lists are converted to BaiduMp3MusicFile entries
 * with OnlineDataHelper.convertToBaiduMusicFile2. The controller is a single, lazily created
 * instance that holds the context passed on the first getInstance call.
 */
package com.baidu.music.logic.online;

import android.content.Context;

import com.baidu.music.common.imagemanager.DataRequestThreadPool;
import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.MusicList;
import com.baidu.music.logic.model.Topic;

import java.util.List;

/**
 * 在线TOPIC数据管理类，用于访问在线服务器获取TOPIC相关数据
 * 
 * @note 可通过获取单例实例进行操作
 */
public class OnlineTopicDataController {

	static final String TAG = OnlineTopicDataController.class.getSimpleName();

	/** 查询结果回调 */
	public interface TopicDataListener {
		public void onGetSongList(Topic obj, int totalCount,
				List<BaiduMp3MusicFile> list);

		public void onError(int error);
	}

	private OnlineTopicDataController() {

	}

	/** 单例模型 */
	private static volatile OnlineTopicDataController mInstance;

	/**
	 * Same double-checked locking as the other singletons: a volatile field, a class-level lock
	 * and a second null check inside the lock.
	 */
	public static OnlineTopicDataController getInstance(Context context) {
		if (mInstance != null)
			return mInstance;
		synchronized (OnlineTopicDataController.class) {
			if (mInstance == null)
				mInstance = new OnlineTopicDataController(context);
		}
		return mInstance;
	}

	/** 缓存数据的有效时间 */
	private static final long CACHE_VAILD_TIME = 1800 * 1000;

	private Context mContext;

	private OnlineTopicDataController(Context context) {
		mContext = context;
	}

	public Job getTopicSongs(final String url, final int page,
			final int pageNo, final TopicDataListener listener) {
		Job job = new Job() {
			Topic mTopic;
			List<BaiduMp3MusicFile> mList;
			int mTotalCount = -1;

			int error;

			@Override
			protected void run() {
				mTopic = getTopic(url, page, pageNo);
				if (mTopic != null) {
					List<MusicList> topicList = mTopic.getMusicLists();
					error = mTopic.getErrorCode();
					if (topicList != null) {
						// The total is the number of music lists in the topic; it stays -1 when
						// the topic or its lists are missing.
						mTotalCount = topicList.size();
						mList = OnlineDataHelper
								.convertToBaiduMusicFile2(topicList);
					}
				}
			}

			@Override
			protected void onPostRun() {
				if (listener != null) {
					// Unlike the singer and song list Jobs, only 50000 counts as success here.
					// Both 22000 and the default 0 left by a failed fetch go to onError.
					if (error == 50000) {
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

	private Topic getTopic(String url, final int page, final int pageNo) {
		// An empty URL returns null without a request, which the Job then reports as onError(0).
		if (StringUtils.isEmpty(url))
			return null;
		LogUtil.i(TAG, "+++getTopic ,url: " + url);
		return OnlineDataHelper.getTopic(url);
	}
}
