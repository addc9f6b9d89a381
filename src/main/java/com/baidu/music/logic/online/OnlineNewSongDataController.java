/*
 * Fetches the new-song list from the server in the background and reports it through
 * FreshdataListener. The shared instance comes from getInstance. The public getFreshMusic submits
 * a Job whose run calls the private overload to build the URL and parse the response via
 * OnlineDataHelper. run stores the converted list and error code in the job's fields for
 * onPostRun.
 */
package com.baidu.music.logic.online;

import android.content.Context;

import com.baidu.music.common.config.WebConfig;
import com.baidu.music.common.imagemanager.DataRequestThreadPool;
import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.MusicList;

import java.util.List;

public class OnlineNewSongDataController {
	static final String TAG = OnlineNewSongDataController.class.getSimpleName();
	private static final long CACHE_VAILD_TIME = 1800 * 1000;

	private Context mContext;
    
	private static volatile OnlineNewSongDataController mInstance;

	private OnlineNewSongDataController() {}

	/**
	 * The first call creates the instance and keeps its Context; any later Context argument is
	 * ignored.
	 */
	public static OnlineNewSongDataController getInstance(Context context) {
        if (mInstance != null) {
            return mInstance;
        }

        synchronized (OnlineNewSongDataController.class) {
            if (mInstance == null) {
                mInstance = new OnlineNewSongDataController(context);
            }
        }
        return mInstance;
    }
    
	private OnlineNewSongDataController(Context context) {
        mContext = context;
	}

	public Job getFreshMusic(final int page, final int pageNo, final FreshdataListener listener) {
	    final Job job = new Job() {
            int error;
            List<BaiduMp3MusicFile> mList;
            
            @Override
            protected void run() {
                final MusicList musicList = getFreshMusic(page,pageNo);
                // A null response returns early with error still 0, so onPostRun then reports
                // onError(0).
                if (musicList == null) {
                    return;
                }
                mList = OnlineDataHelper.convertToBaiduMusicFile(musicList);
                error = musicList.getErrorCode();
            }

            @Override
            protected void onPostRun() {
                if (null != listener) {
                    // Unlike the other list controllers no total count is passed, and success is
                    // judged only by error code 50000.
                    if (error == 50000) {
                        listener.onGetFreshMusicList(mList);
                    }else {
                        listener.onError(error);
                    }
                }
            }
            
        };
        DataRequestThreadPool.submit(job);
        return job;
    }

    //从网上获取新歌列表数据
	private MusicList getFreshMusic(final int page,final int pageNo){
        String url = WebConfig.getGetFreshMusicUrl();
        
        // Only the page size is sent: page 3 with pageNo 20 appends '&limit=20', exactly as page 0
        // does, while a negative page sends no limit at all.
        if(page >= 0 ){
           int limit = pageNo;
           url += "&limit=" + limit;
        }
        LogUtil.i(TAG, "+++getFocusImages from http,url: " + url);
        return OnlineDataHelper.getMusicList(url);
    }

	
	 public interface FreshdataListener {
	        /** - 获取新歌列表数据 */
	        public void onGetFreshMusicList(List<BaiduMp3MusicFile> list);
	        /** - 查询错误 */
	        public void onError(int errorcode);
	    }

	
}
