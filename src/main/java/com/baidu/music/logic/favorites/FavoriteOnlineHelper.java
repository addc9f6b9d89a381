/*
 * Wraps the favorites web requests. Each method reads the user's bduss value from
 * PreferencesController. If that value is empty, the method returns null or false without sending
 * anything; otherwise it appends query parameters to a WebConfig base URL and passes the string to
 * OnlineDataHelper. getAllFavoritesSongs and getAllFavoritesLists call the single-page fetchers in
 * a loop until the server reports no further page, collecting the items. The fetchers log their
 * URL with the bduss value replaced by "***".
 */
package com.baidu.music.logic.favorites;

import android.content.Context;

import com.baidu.music.common.config.WebConfig;
import com.baidu.music.common.utils.CollectionUtil;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.exception.RequestException;
import com.baidu.music.logic.model.FavoriteLists;
import com.baidu.music.logic.model.Music;
import com.baidu.music.logic.model.MusicList;
import com.baidu.music.logic.model.SaveFavoriteListResult;
import com.baidu.music.logic.online.OnlineDataHelper;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.favorites.FavoritesList;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏在线操作帮助类
 */
public class FavoriteOnlineHelper {
    private final static String TAG = "FavoriteOnlineHelper";

    private Context mContext;

    public FavoriteOnlineHelper(Context context) {
        mContext = context;
    }

    /**
     * 获取自定义收藏列表歌曲
     * 
     * @param listid
     * @return
     * @throws RequestException
     */
    public MusicList getFavoratesOnlineListSongs(int listid)
            throws RequestException {
        // Stays null when no bduss is stored, so callers get null without a network request.
        MusicList musicList = null;
        PreferencesController preferences = PreferencesController
                .getPreferences(mContext);
        String bdussCode = preferences.getUserBduss();
        if (!StringUtils.isEmpty(bdussCode)) {
            StringBuilder sb = new StringBuilder();
            String url = WebConfig.getUrlGetCustomMusic();
            sb.append(url);
            sb.append("&id=" + listid);
            String bduss = "&bduss=" + bdussCode;
            sb.append(bduss);
            // 日志中隐藏bduss
            LogUtil.i(TAG, "getFavoratesOnlineListSongs from http,url: "
                    + sb.toString().replace(bdussCode, "***"));
            musicList = OnlineDataHelper.getMusicListNoCache(sb.toString());
        }
        return musicList;
    }

    /**
     * Page size used by both paging loops in this class.
     */
    private static int ONE_PAGE_COUNT = 50; // 每页的数量

    /**
     * 获取所有的喜欢歌曲
     * 
     * @return 出错时返回null
     */
    public ArrayList<Music> getAllFavoritesSongs() {
        MusicList musicList = null;
        int page = 0;
        int count = ONE_PAGE_COUNT;

        ArrayList<Music> al = new ArrayList<Music>();
        boolean flippable = true;

        while (flippable) {
            musicList = getFavoritesSongs(page, count);

            // A failed page (null or not available) discards everything collected so far. Callers
            // therefore get either the full list or null, never part of it.
            if (musicList == null || (!musicList.isAvailable())) {
                al = null;
                break;
            }

            // The server's mFlippable flag decides whether another page is requested. With count
            // 50, page 0 asks for offset 0, page 1 for offset 50, and so on.
            flippable = musicList.mFlippable;

            page++;

            List<Music> musicListPage = musicList.getItems();
            // A page with no items still lets the loop continue if the page is flippable.
            if (musicListPage != null) {
                al.addAll(musicListPage);
            }
        }

        return al;
    }

    /**
     * 获取收藏的歌曲.page开始于0
     * 
     * @param page
     * @param count
     * @return
     */
    public MusicList getFavoritesSongs(int page, int count) {
        MusicList musicList = null;
        PreferencesController preferences = PreferencesController
                .getPreferences(mContext);
        String bdussCode = preferences.getUserBduss();
        if (!StringUtils.isEmpty(bdussCode)) {
            StringBuilder sb = new StringBuilder();
            String url = WebConfig.getUrlGetCloudFavoriteMusicList();
            sb.append(url);
            // 如果不是分页的数据，使用默认的数据
            if (page >= 0) {
                int offset = page * count;
                sb.append("&pn=" + offset);
                sb.append("&rn=" + count);
            }
            String bduss = "&bduss=" + bdussCode;
            sb.append(bduss);
            // 日志中隐藏bduss
            LogUtil.i(TAG, "getFavoritesSongs from http,url: "
                    + sb.toString().replace(bdussCode, "***"));
            musicList = OnlineDataHelper.getMusicListNoCache(sb.toString());
        }
        return musicList;
    }

    /**
     * 从云端删除收藏的歌曲
     * 
     * @param songid
     * @return
     */
    public boolean cancelFavorite(long songid) {
        boolean ok = false;

        // A negative song id returns false without a request.
        if (songid >= 0) {

            PreferencesController preferences = PreferencesController
                    .getPreferences(mContext);
            String bdussCode = preferences.getUserBduss();
            String token = preferences.getUserPtoken();
            // Only the bduss value is checked for emptiness; the token is appended exactly as
            // read.
            if (!StringUtils.isEmpty(bdussCode)) {
                StringBuilder sb = new StringBuilder();
                String url = WebConfig.getUrlRemoveMusicFromFavorites();
                sb.append(url);
                String temp = "&songId=" + songid;
                String tokenParam = "&token=" + token;
                // This request sends the bduss value as session_key rather than as bduss, unlike
                // the other requests here.
                String sessionParam = "&session_key=" + bdussCode;
                sb.append(temp);
                sb.append(tokenParam);
                sb.append(sessionParam);
                LogUtil.d(TAG, "cancelFavorite, songId:" + songid);
                // Unlike the fetchers, this method does not log its URL; it logs only the song id.
                ok = OnlineDataHelper.removeMusicFromCloud(sb.toString());
            }
        }
        return ok;
    }

    /**
     * 从某个歌单中删除某首歌
     * 
     * @param listid
     * @param songid
     * @return
     */
    public boolean deleteSongFromList(int listid, long songid) {
        boolean ok = false;

        // Only songid is range-checked; listid is appended as given.
        if (songid >= 0) {

            PreferencesController preferences = PreferencesController
                    .getPreferences(mContext);
            String bdussCode = preferences.getUserBduss();
            String token = preferences.getUserPtoken();
            if (!StringUtils.isEmpty(bdussCode)) {
                StringBuilder sb = new StringBuilder();
                String url = WebConfig.getUrlRemoveMusicFromFavoritesList();
                sb.append(url);
                String listId = "&listId=" + listid;
                String temp = "&songId=" + songid;
                String bduss = "&bduss=" + bdussCode;
                sb.append(listId);
                sb.append(temp);
                sb.append(bduss);
                LogUtil.d(TAG, "deleteSongFromList, listid:" + listid
                        + "songId:" + songid);
                ok = OnlineDataHelper.removeMusicFromCloud(sb.toString());
            }
        }
        return ok;
    }

    /**
     * 获取所有的在线喜欢列表数据
     * 
     * @return 所有的在线喜欢列表
     * @throws RequestException
     *             返回的错误码不是成功时抛出
     */
    public ArrayList<FavoriteLists.FavoriteListsItem> getAllFavoritesLists()
            throws RequestException {
        boolean isOk = true;

        int page = 0;
        int count = ONE_PAGE_COUNT;

        ArrayList<FavoriteLists.FavoriteListsItem> allLists = new ArrayList<FavoriteLists.FavoriteListsItem>();
        while (isOk) {
            // A null page ends the loop and returns what was collected so far, which may be an
            // empty list.
            FavoriteLists srcLists = getFavoritesOnlineLists(page, count);
            if (null == srcLists) {
                isOk = false;
            } else if (srcLists.getErrorCode() != 50000) {
                // Any error code other than 50000 throws RequestException(5), discarding the pages
                // already collected.
                throw new RequestException(5);
            } else {
                // A havemore value of 1 requests the next page; any other value stops the loop.
                isOk = srcLists.havemore == 1;
                List<FavoriteLists.FavoriteListsItem> onePageLists = srcLists.mItems;
                if (!CollectionUtil.isEmpty(onePageLists)) {
                    allLists.addAll(onePageLists);
                }
            }
            // Here page is sent as a page number (page_no), not as an item offset as in
            // getFavoritesSongs.
            page++;
        }
        return allLists;
    }

    /**
     * 获取在线喜欢列表数据
     * 
     * @param page
     *            页数 开始于0
     * @param pagecount
     * @return
     */
    public FavoriteLists getFavoritesOnlineLists(int page, int pagecount)
            throws RequestException {
        PreferencesController preferences = PreferencesController
                .getPreferences(mContext);
        String bdussCode = preferences.getUserBduss();
        FavoriteLists lists = null;
        if (!StringUtils.isEmpty(bdussCode)) {
            StringBuilder sb = new StringBuilder();
            String url = WebConfig.getUrlGetCustomMusicList();
            sb.append(url);
            sb.append("&page_no=" + page);
            sb.append("&page_size=" + pagecount);
            sb.append("&bduss=" + bdussCode);
            // 日志中隐藏bduss
            LogUtil.i("getFavoritesOnlineList from http,url: "
                    + sb.toString().replace(bdussCode, "***"));
            // Returns whatever OnlineDataHelper.getFavoriteListList parses. getAllFavoritesLists
            // relies on this value's getErrorCode, havemore and mItems.
            lists = OnlineDataHelper.getFavoriteListList(sb.toString());
        }
        return lists;
    }

    /**
     * 删除收藏列表
     * 
     * @param listid
     *            列表的id
     * @return true：成功，false否则
     */
    public boolean delFavoriteOnlineList(int listid) {
        PreferencesController preferences = PreferencesController
                .getPreferences(mContext);
        String bdussCode = preferences.getUserBduss();
        boolean ret = false;
        if (!StringUtils.isEmpty(bdussCode)) {
            StringBuilder sb = new StringBuilder();
            String url = WebConfig.getUrlRemoveFavoritesList();
            sb.append(url);
            sb.append("&listId=" + listid);
            sb.append("&bduss=" + bdussCode);
            // 日志中隐藏bduss
            LogUtil.i("delFavoriteOnlineList from http,url: "
                    + sb.toString().replace(bdussCode, "***"));
            // The result is what OnlineDataHelper.removeFavoriteList reports, or false when no
            // bduss is stored.
            ret = OnlineDataHelper.removeFavoriteList(sb.toString());
        }
        return ret;
    }

    /**
     * 云端列表创建。创建到站云端。
     * 
     * @param title
     * @param mp3Files
     * @param from
     * @param listUrl
     * @return 创建过程中异常 或者 列表创建失败返回null
     */
    public FavoritesList saveToFavoriteList(String title, long[] mp3Files,
            String from, String listUrl) {
        FavoritesList favoritesList = null;
        PreferencesController preferences = PreferencesController
                .getPreferences(mContext);
        String bdussCode = preferences.getUserBduss();
        if (!StringUtils.isEmpty(bdussCode)) {
            StringBuilder sb = new StringBuilder();
            String url = WebConfig.getUrlSaveFavoritesList();
            sb.append(url);
            String bduss = "&bduss=" + bdussCode;
            // Only the bduss value goes into the URL. The title, song ids, from and listUrl are
            // passed to saveFavoriteList as separate arguments.
            sb.append(bduss);

            SaveFavoriteListResult result = OnlineDataHelper
                    .saveFavoriteList(sb.toString(), title, mp3Files, from,
                            listUrl);
            // Four outcomes. An available result with listData yields a FavoritesList holding the
            // title, the server's list id, the song count and the current time. An available
            // result without listData is logged and yields null. Error codes 22452 and 22331 yield
            // an otherwise empty FavoritesList carrying that code in mErrorCode. Anything else,
            // including a null result, yields null.
            if (null != result && result.isAvailable()) {
                if (result.listData == null) {
                    LogUtil.e(TAG, "parse error");
                } else {
                    favoritesList = new FavoritesList();
                    favoritesList.title = title;
                    favoritesList.listid = result.listData.listId;
                    favoritesList.songCount = result.listData.songCount;
                    // favTime comes from the device clock, not from the server response.
                    favoritesList.favTime = System.currentTimeMillis();
                }
            } else if (null != result
                    && result.getErrorCode() == 22452) {
                favoritesList = new FavoritesList();
                favoritesList.mErrorCode = 22452;
            } else if (null != result
                    && result.getErrorCode() == 22331) {
                favoritesList = new FavoritesList();
                favoritesList.mErrorCode = 22331;
            }

        }
        return favoritesList;
    }
}
