/*
 * Loads an album's song list off the caller's path and reports the result to a listener. The
 * controller is a lazily created singleton that keeps the Context from the first call.
 * getAlbumSongs wraps the fetch in a Job and submits it to DataRequestThreadPool. The Job's run
 * does the fetch and the conversion to BaiduMp3MusicFile, and its onPostRun passes the fields run
 * set to the listener.
 */
package com.baidu.music.logic.online;

import android.content.Context;

import com.baidu.music.common.imagemanager.DataRequestThreadPool;
import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.model.Album;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.Music;

import java.util.List;

public class OnlineAlbumDataController {
    static final String TAG = OnlineAlbumDataController.class.getSimpleName();

    /**
     * volatile lets the unlocked first check in getInstance see a fully built instance.
     */
    private static volatile OnlineAlbumDataController mInstance;

    public interface AlbumDataListener {
        void onError(int errorCode);

        void onGetSongList(Album album, int totalCount, List<BaiduMp3MusicFile> retList);
    }

    private Context mContext;

    /**
     * 30 minutes in milliseconds: 30 × 60 × 1000 = 1,800,000.
     */
    private static final long CACHE_VAILD_TIME = 30 * 60 * 1000;

    /**
     * After the first call, later contexts are ignored and the existing instance is returned.
     */
    public static OnlineAlbumDataController getInstance(Context context) {
        if (mInstance != null) {
            return mInstance;
        }

        synchronized (OnlineAlbumDataController.class) {
            if (mInstance == null) {
                mInstance = new OnlineAlbumDataController(context);
            }
        }
        return mInstance;
    }

    private OnlineAlbumDataController() {

    }

    private OnlineAlbumDataController(Context context) {
        mContext = context;
    }

    public Job getAlbumSongs(final String url, final int page, final int pageNo,
            final AlbumDataListener listener) {
        Job job = new Job() {
            Album mAlbum;

            List<BaiduMp3MusicFile> mList = null;

            // The count stays -1 if the album fetch returns null. The listener then gets (null,
            // -1, null).
            int mTotalCount = -1;

            @Override
            protected void run() {
                mAlbum = getAlbum(url, page, pageNo);
                if (mAlbum != null) {
                    // The total comes from the album's mMusicCount, not from the size of the
                    // returned list.
                    mTotalCount = mAlbum.mMusicCount;
                    List<Music> list = mAlbum.getItems();
                    if (list != null) {
                        // mList stays null when the album has no items list.
                        mList = OnlineDataHelper.convertToBaiduMusicFile(list);
                    }
                }
            }

            @Override
            protected void onPostRun() {
                if (listener != null) {
                    listener.onGetSongList(mAlbum, mTotalCount, mList);
                }
            }
        };
        DataRequestThreadPool.submit(job);
        return job;
    }

    private Album getAlbum(String urlString, int page, int pageNo) {
        Album ret = null;

        // An empty URL returns null and makes no request.
        if (StringUtils.isEmpty(urlString)) {
            return ret;
        }
        LogUtil.i(TAG, "+++getAlbumSongs ,url: " + urlString);

        ret = OnlineDataHelper.getAlbum(urlString);

        return ret;
    }
}
