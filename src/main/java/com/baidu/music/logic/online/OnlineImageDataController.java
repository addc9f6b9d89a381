/*
 * Loads cover-style lists (new albums, hot singers and topics) from the server page by page and
 * reports them through ImageDataListener. getInstance returns one shared controller.
 * getOnlineImageData builds a Job whose run chooses a fetch helper by the type constant. Each
 * helper appends its own paging parameters to a WebConfig URL and parses the response through
 * OnlineDataHelper, and run then converts the result to BaiduMp3MusicFile items. The list, total
 * count and error code live in the job's fields, and onPostRun reports them to the listener.
 */
package com.baidu.music.logic.online;

import android.content.Context;

import com.baidu.music.common.config.WebConfig;
import com.baidu.music.common.imagemanager.DataRequestThreadPool;
import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.logic.model.AlbumList;
import com.baidu.music.logic.model.ArtistList;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.TopicList;

import java.util.List;

public class OnlineImageDataController {
    static final String TAG = OnlineImageDataController.class.getSimpleName();
    private static final long CACHE_VAILD_TIME = 1800 * 1000;

    // 数据类型
    public static final int DATA_TYPE_NEW_ALBUM_LIST = 0;// 新碟上架
    public static final int DATA_TYPE_HOT_SINGERS_LIST = 1;// 热门歌手
    public static final int DATA_TYPE_OFFICIALALBUMS_LIST = 2;// 精选大碟
    public static final int DATA_TYPE_PLAYLIST = 3;// 用户歌单

    private Context mContext;

    private static volatile OnlineImageDataController mInstance;

    private OnlineImageDataController() {}

    /**
     * Double-checked creation with a volatile field; only the first creating call's Context is
     * kept, and later Context arguments are ignored.
     */
    public static OnlineImageDataController getInstance(Context context) {
        if (mInstance != null) {
            return mInstance;
        }

        synchronized (OnlineImageDataController.class) {
            if (mInstance == null) {
                mInstance = new OnlineImageDataController(context);
            }
        }
        return mInstance;
    }

    private OnlineImageDataController(Context context) {
        mContext = context;
    }

    /**
     * 获取线上列表封面数据，主要展示封面＋名字
     * 
     * @param type
     *            DATA_TYPE_NEW_ALBUM_LIST-新碟上架、DATA_TYPE_HOT_SINGERS_LIST-热门歌手、
     *            DATA_TYPE_OFFICIALALBUMS_LIST-精选大碟、DATA_TYPE_PLAYLIST-歌单
     * @param page
     * @param pageNo
     * @param listener
     * @return
     */
    public Job getOnlineImageData(final int type, final int page,
            final int pageNo, final ImageDataListener listener) {
        final Job job = new Job() {
            List<BaiduMp3MusicFile> mList;
            // mType copies the requested type so the callback can tell which list it answers, and
            // mTotalCount starts at -1, which it keeps when no total is found.
            int mType = type;
            int mTotalCount = -1;
            int error;

            @Override
            protected void run() {
                // 后台读数据
                if (type == OnlineImageDataController.DATA_TYPE_NEW_ALBUM_LIST) {
                    final AlbumList albumList = getNewAlbumList(page, pageNo);
                    if (null != albumList) {
                        // The error code is read only from a non-null result; otherwise it stays 0
                        // and the job ends in onError(0).
                        error = albumList.getErrorCode();
                    }
                    mList = OnlineDataHelper.convertToBaiduMusicFile(albumList);
                    if (mTotalCount < 0 && null != albumList) {
                        mTotalCount = albumList.getCount();
                    }
                } else if (type == OnlineImageDataController.DATA_TYPE_HOT_SINGERS_LIST) {
                    final ArtistList artistList = getHotArtistList(page,
                            pageNo);
                    if (null != artistList) {
                        error = artistList.getErrorCode();
                    }
                    mList = OnlineDataHelper
                            .convertToBaiduMusicFile(artistList);
                    // The hot-singer response supplies no count, so a fixed total of 100 is
                    // reported only when mFlippable is set; otherwise the listener receives -1.
                    if (mTotalCount < 0 && null != artistList
                            && artistList.mFlippable) {
                        // 热门歌手
                        mTotalCount = 100;
                    }
                } else if (type == OnlineImageDataController.DATA_TYPE_OFFICIALALBUMS_LIST) {
                    final TopicList topicList = getTopicList(page, pageNo);
                    if (null != topicList) {
                        error = topicList.getErrorCode();
                    }
                    mList = OnlineDataHelper.convertToBaiduMusicFile(topicList);
                    if (mTotalCount < 0 && null != topicList) {
                        mTotalCount = topicList.getCount();
                    }
                }
            }

            @Override
            protected void onPostRun() {
                if (null != listener) {
                    // Only error code 50000 is treated as success; every other code, including the
                    // default 0, is passed to onError.
                    if (error == 50000) {
                        listener.onGetImageDataList(mType, mTotalCount, mList);
                    } else {
                        listener.onError(error);
                    }
                }
            }
        };
        DataRequestThreadPool.submit(job);
        return job;
    }

    // 从网上获取热门歌手数据
    private ArtistList getHotArtistList(final int page, final int pageNo) {
        String url = WebConfig.getGetHotArtistUrl();

        // For page 3 with pageNo 10 this appends '&offset=30&limit=10'; a negative page requests
        // the base URL without paging.
        if (page >= 0) {
            int offset = page * pageNo;
            int limit = pageNo;
            url += "&offset=" + offset + "&limit=" + limit;
        }

        LogUtil.i(TAG, "+++getHotArtistList from http,url: " + url);
        return OnlineDataHelper.getHotArtistList(url);
    }

    // 从服务器获取最新专辑数据
    private AlbumList getNewAlbumList(final int page, final int pageNo) {
        String url = WebConfig.getGetNewAlbumListUrl();
        // Same paging rule as the hot-singer request: offset is page times pageNo and limit is
        // pageNo.
        if (page >= 0) {
            int offset = page * pageNo;
            int limit = pageNo;
            url += "&offset=" + offset + "&limit=" + limit;
        }

        LogUtil.i(TAG, "+++getNewAlbumList from http,url: " + url);
        return OnlineDataHelper.getAlbumList(url);
    }

    // 获取专题列表从服务器
    private TopicList getTopicList(final int page, final int pageNo) {
        String url = WebConfig.getGetTopicListUrl();
        if (page >= 0) {
            // The topic endpoint names its parameters pn and rn, with pn still an item offset, so
            // page 2 with pageNo 20 gives '&pn=40&rn=20'.
            int pn = pageNo * page;
            url += "&pn=" + pn + "&rn=" + pageNo;
        }
        LogUtil.i(TAG, "+++getDiyalbumList from http,url: " + url);
        return OnlineDataHelper.getTopicList(url);
    }

    /**
     * The type passed back in onGetImageDataList matches the type argument of getOnlineImageData,
     * so one listener can serve several list kinds.
     */
    public interface ImageDataListener {
        /** - 获取封面列表数据 */
        public void onGetImageDataList(int type, int totalCount,
                List<BaiduMp3MusicFile> list);

        /** - 查询错误 */
        public void onError(int errorcode);
    }
}
