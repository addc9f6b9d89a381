/*
 * Fetches an artist's details, songs and albums and reports each to a listener. It uses the same
 * lazily created singleton as the album controller. Each public method submits a Job to
 * DataRequestThreadPool. The Job's run fills fields that start as null or -1, and its onPostRun
 * forwards them to the matching callback. Private helpers build URLs from a WebConfig base with
 * the artist id. Song and album lists add offset/limits paging from a page index and page size.
 */
package com.baidu.music.logic.online;

import android.content.Context;

import com.baidu.music.common.config.WebConfig;
import com.baidu.music.common.imagemanager.DataRequestThreadPool;
import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.logic.model.AlbumList;
import com.baidu.music.logic.model.Artist;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.MusicList;

import java.util.List;

/**
 * TODO: 这个类可以抽象，为所有的OnlineXxController,做一个基类。
 */
public class OnlineArtistDataController {
    static final String TAG = OnlineArtistDataController.class.getSimpleName();

    private static volatile OnlineArtistDataController mInstance;

    /**
     * Each callback matches one public method. Album lists are also delivered as BaiduMp3MusicFile
     * lists.
     */
    public interface ArtistDataListener {
        void onGetArtistDetail(Artist bmu);

        void onGetSongList(int iTotalCount, List<BaiduMp3MusicFile> retList);

        void onGetAlbumList(int iTotalCount, List<BaiduMp3MusicFile> retList);
    }

    private Context mContext;

    /**
     * 30 minutes in milliseconds: 30 × 60 × 1000 = 1,800,000.
     */
    private static final long CACHE_VAILD_TIME = 30 * 60 * 1000;

    /**
     * Double-checked creation on a volatile field. The first caller's Context is the one kept.
     */
    public static OnlineArtistDataController getInstance(Context context) {
        if (mInstance != null) {
            return mInstance;
        }

        synchronized (OnlineArtistDataController.class) {
            if (mInstance == null) {
                mInstance = new OnlineArtistDataController(context);
            }
        }
        return mInstance;
    }

    private OnlineArtistDataController() {

    }

    private OnlineArtistDataController(Context context) {
        mContext = context;
    }

    /**
     * The listener receives null when uid is negative, because no request is made.
     */
    public Job getArtistDetail(final long uid, final ArtistDataListener listener) {
        Job job = new Job() {
            Artist mArtist;

            @Override
            protected void run() {
                mArtist = getArtistDetail(uid);
            }

            @Override
            protected void onPostRun() {
                if (listener != null) {
                    listener.onGetArtistDetail(mArtist);
                }
            }
        };
        DataRequestThreadPool.submit(job);
        return job;
    }

    /**
     * 获取歌手歌曲列表
     */
    public Job getArtistSongData(final long uid, final int page, final int pageNo,
            final ArtistDataListener listener) {
        Job job = new Job() {
            List<BaiduMp3MusicFile> mList;

            // -1 reaches the listener when the song fetch returns null.
            int mTotalCount = -1;

            @Override
            protected void run() {
                MusicList artistSong = getArtistSongs(uid, page, pageNo);
                if (artistSong != null) {
                    // The MusicList is converted directly. The total is taken from getCount(), not
                    // from the converted list's size.
                    mList = OnlineDataHelper.convertToBaiduMusicFile(artistSong);
                    if (mTotalCount < 0) {
                        mTotalCount = artistSong.getCount();
                    }
                }
            }

            @Override
            protected void onPostRun() {
                if (listener != null) {
                    listener.onGetSongList(mTotalCount, mList);
                }
            }
        };
        DataRequestThreadPool.submit(job);
        return job;
    }

    /**
     * 获取歌手专辑列表
     */
    public Job getArtistAlbumData(final long uid, final int page, final int pageNo,
            final ArtistDataListener listener) {
        Job job = new Job() {
            List<BaiduMp3MusicFile> mList;

            // -1 reaches the listener when the album fetch returns null.
            int mTotalCount = -1;

            @Override
            protected void run() {
                AlbumList artistAlbumList = getArtistAlbums(uid, page, pageNo);
                if (artistAlbumList != null) {
                    // Albums are converted to BaiduMp3MusicFile entries, the same type as songs.
                    mList = OnlineDataHelper.convertToBaiduMusicFile(artistAlbumList);
                    if (mTotalCount < 0) {
                        mTotalCount = artistAlbumList.getCount();
                    }
                }
            }

            @Override
            protected void onPostRun() {
                if (listener != null) {
                    listener.onGetAlbumList(mTotalCount, mList);
                }
            }
        };
        DataRequestThreadPool.submit(job);
        return job;
    }

    /**
     * 获取歌手信息
     */
    private Artist getArtistDetail(long uid) {
        Artist artist = null;
        // A negative uid returns null without a request; 0 is allowed.
        if (uid < 0) {
            return artist;
        }

        String BASE_URL = WebConfig.getGetArtistUrl();
        // The same id is sent as both tinguid and artistid.
        String createUrl = BASE_URL + "&tinguid=" + Long.toString(uid) + "&artistid="
                + Long.toString(uid);

        artist = OnlineDataHelper.getArtist(createUrl);

        return artist;
    }

    /**
     * 获取歌手歌曲列表
     */
    private MusicList getArtistSongs(Long uid, int page, int pageSize) {
        String BASE_URL = WebConfig.getGetArtistMusicUrl();
        // Songs also send the id as both tinguid and artistid.
        BASE_URL += "&tinguid=" + Long.toString(uid) + "&artistid=" + Long.toString(uid);

        String url = BASE_URL;
        // page is a page index, not a row offset: page 2 with 20 per page sends
        // offset=40&limits=20. A negative page sends no paging parameters at all. The product is
        // computed as an int.
        if (page >= 0) {
            int start = page * pageSize;
            url += "&offset=" + start + "&limits=" + pageSize;
        }
        LogUtil.i(TAG, "+++getArtistSongs ,url: " + url);

        return OnlineDataHelper.getMusicList(url);
    }

    /**
     * 获取歌手专辑列表
     */
    private AlbumList getArtistAlbums(Long uid, int page, int pageSize) {
        String BASE_URL = WebConfig.getGetArtistAlbumUrl();
        // Album lookups send only tinguid, without artistid.
        BASE_URL += "&tinguid=" + Long.toString(uid);

        String url = BASE_URL;
        // Paging works as for songs. For example, page 1 with size 10 sends offset=10&limits=10,
        // and a negative page sends no paging parameters.
        if (page >= 0) {
            int start = page * pageSize;
            url += "&offset=" + start + "&limits=" + pageSize;
        }

        return OnlineDataHelper.getAlbumList(url);
    }

}
