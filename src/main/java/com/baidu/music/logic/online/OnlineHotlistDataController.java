/*
 * Fetches a paged song chart from the server in the background and reports it through
 * HotlistdataListener. A caller gets the shared instance from getInstance, then calls the public
 * getHotlistSong with a full chart URL. The job's run adds the paging parameters through the
 * private overload and parses the response with OnlineDataHelper using the stored Context. It
 * keeps the total count, converted song list and error code in job fields for onPostRun. The
 * TOP_TYPE constants are public chart type numbers.
 */
package com.baidu.music.logic.online;

import android.content.Context;

import com.baidu.music.common.imagemanager.DataRequestThreadPool;
import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.MusicList;

import java.util.List;

public class OnlineHotlistDataController {
	static final String TAG = OnlineHotlistDataController.class.getSimpleName();
	private static final long CACHE_VAILD_TIME = 1800 * 1000;
	public static final int TOP_TYPE_NEW = 1;
	public static final int TOP_TYPE_HOT = 2;
	public static final int TOP_TYPE_KTV = 6;
	public static final int TOP_TYPE_BILLBOARD = 8;
	public static final int TOP_TYPE_HITO = 18;
	
	/**
	 * volatile lets a thread that takes the unlocked fast path see a fully built instance, and the
	 * second null check inside the lock stops two threads from both creating one.
	 */
	private static volatile OnlineHotlistDataController mInstance;
    private Context mContext;

    private OnlineHotlistDataController() {}
    
	/**
	 * Only the Context from the call that creates the instance is stored; later calls return the
	 * same object and ignore their argument.
	 */
	public static OnlineHotlistDataController getInstance(Context context) {
        if (mInstance != null) {
            return mInstance;
        }
        synchronized (OnlineHotlistDataController.class) {
            if (mInstance == null) {
                mInstance = new OnlineHotlistDataController(context);
            }
        }
        return mInstance;
    }

	private OnlineHotlistDataController(Context context) {
        mContext = context;
    }
    
    /**
     * 联网获取热门歌曲列表接口
     * @param url
     * @param page 页码
     * @param pageNo 一页数据量
     * @return
     */
    private MusicList getHotlistSong(String url, int page, int pageNo) {
        // A negative page leaves the URL unchanged; otherwise page 2 with pageNo 20 appends
        // '&offset=40&size=20', and this endpoint uses 'size' where the image lists use 'limit'.
        if(page >= 0) {
            int offset = page * pageNo;
            int limit = pageNo;
            url += "&offset=" + offset + "&size=" + limit;
        }
		return OnlineDataHelper.getTopLists(mContext, url);
	}
    
    /**
     * 
     * 异步获取热门歌曲列表接口
     * @param url
     * @param page
     * @param pageNo
     * @param listener
     * @return
     */
    public Job getHotlistSong(final String url, final int page, final int pageNo, final HotlistdataListener listener) {
    	final Job job = new Job() {
    		int error;
    		int mTotalCount = 0;
    		List<BaiduMp3MusicFile> mList;
    		
    		@Override
    		protected void run() {
                // 后台读数据
                final MusicList musicList = getHotlistSong(url, page, pageNo);
                // When parsing returns null the fields keep their defaults: count 0, list null,
                // error 0.
                if (null != musicList) {
                    mTotalCount = musicList.getCount();
                    mList = OnlineDataHelper.convertToBaiduMusicFile(musicList);
                    error = musicList.getErrorCode();
                }
    		}

    		@Override
    		protected void onPostRun() {
    			if (null != listener) {
    				// Only error code 50000 reaches onGetMusicList; any other value, including the
    				// 0 left by a null result, goes to onError.
    				if (error == 50000) {
    					listener.onGetMusicList(mTotalCount, mList);
    				} else {
    					listener.onError(error);
    				}
                }
    		}
    	};
    	DataRequestThreadPool.submit(job);
    	return job;
    }

    
    /**
     * 
     * 获取歌曲列表
     *
     */
	public interface HotlistdataListener {
		/** - 线下/后台获取 */
		public void onGetMusicList(int totalCount,List<BaiduMp3MusicFile> list);
		/** - 查询错误 */
		public void onError(int errorcode);
	}
}
