/*
 * Fetches music-service data from server URLs and reshapes it into the list entries the player
 * screens use. Each getter checks its URL, hands it to a DataAcquirer or DataJsonAcquirer along
 * with a fresh model object and usually a cache lifetime, and returns the parsed model or null.
 * Every fetch uses the static Context stored by setContext, so that call must come first. The
 * convertToBaiduMusicFile overloads flatten those models into file entries, and several of them
 * advance static id counters on the file-entry class, so the ids they hand out depend on call
 * order. The Job methods run a fetch on DataRequestThreadPool and then report the result to a
 * listener interface declared here.
 */
package com.baidu.music.logic.online;

import android.content.Context;
import android.util.Log;

import com.baidu.music.common.config.WebConfig;
import com.baidu.music.common.http.DataAcquirer;
import com.baidu.music.common.http.DataJsonAcquirer;
import com.baidu.music.common.http.cache.DataCache;
import com.baidu.music.common.imagemanager.DataRequestThreadPool;
import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.player.Song;
import com.baidu.music.common.utils.CollectionUtil;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.TextUtil;
import com.baidu.music.logic.log.DeviceInfo;
import com.baidu.music.logic.model.Album;
import com.baidu.music.logic.model.AlbumList;
import com.baidu.music.logic.model.Artist;
import com.baidu.music.logic.model.ArtistList;
import com.baidu.music.logic.model.AvatarList;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.BaseObject;
import com.baidu.music.logic.model.Channel;
import com.baidu.music.logic.model.DownloadEntry;
import com.baidu.music.logic.model.EqualizerValueList;
import com.baidu.music.logic.model.FavoriteLists;
import com.baidu.music.logic.model.FocusList;
import com.baidu.music.logic.model.HomeDescriptionList;
import com.baidu.music.logic.model.LyricLinkList;
import com.baidu.music.logic.model.LyricPic;
import com.baidu.music.logic.model.LyricPicMulti;
import com.baidu.music.logic.model.Music;
import com.baidu.music.logic.model.MusicList;
import com.baidu.music.logic.model.OPActivity;
import com.baidu.music.logic.model.OnlineGedanHotList;
import com.baidu.music.logic.model.OnlineRecmdDailyList;
import com.baidu.music.logic.model.Playlist;
import com.baidu.music.logic.model.PlaylistCategroyList;
import com.baidu.music.logic.model.PlaylistList;
import com.baidu.music.logic.model.PushSongList;
import com.baidu.music.logic.model.Radio;
import com.baidu.music.logic.model.RadioList;
import com.baidu.music.logic.model.RankDetailList;
import com.baidu.music.logic.model.RankList;
import com.baidu.music.logic.model.SaveFavoriteListResult;
import com.baidu.music.logic.model.SearchHotArtistList;
import com.baidu.music.logic.model.SearchResult;
import com.baidu.music.logic.model.SearchSuggestion;
import com.baidu.music.logic.model.SoftwareRecommend;
import com.baidu.music.logic.model.Songlist;
import com.baidu.music.logic.model.SplashImage;
import com.baidu.music.logic.model.Topic;
import com.baidu.music.logic.model.TopicList;
import com.baidu.music.logic.model.User;
import com.baidu.music.logic.model.WebSearchSuggestion;
import com.baidu.music.ui.goodvoice.model.GoodVoiceListModel;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class OnlineDataHelper {

    private static final String TAG = "OnlineDataHelper";
    
    /**
     * Shared by every getter and by the DataCache lookup in getTopic. Only setContext assigns it,
     * so it holds whatever Context was last passed there.
     */
    private static Context mContext;
    
    public static void setContext(Context context){
        mContext = context;
    }
    /**
     * 2G网络类型
     */
    public static final int NETORK_TYPE_2G = 0;

    /**
     * 3G网络类型
     */
    public static final int NETORK_TYPE_3G = 1;

    /**
     * wifi网络类型
     */
    public static final int NETORK_TYPE_WIFI = 2;

    /**
     * 其它网络类型
     */
    public static final int NETORK_TYPE_OTHER = 3;

    /**
     * 不读取缓存
     */
    private static final int CACHE_TIME_NONE = -1;

    /**
     * 10秒
     */
    private static final int CACHE_TIME_TEN_SECONDS = 10000;

    /**
     * 半个小时
     */
    private static final int CACHE_TIME_HALF_AN_HOUR = 1800000;

    /**
     * 3600000指一小时
     */
    private static final int CACHE_TIME_AN_HOUR = 3600000;

    /**
     * A URL that TextUtil.isEmpty rejects skips the request and yields null. Otherwise the JSON
     * acquirer fills a new User through the overload without a lifetime, so caching follows that
     * acquirer's default.
     */
    public static User getUserInfo(String url) {
        User user = null;
        if (!TextUtil.isEmpty(url)){
            DataJsonAcquirer<User> acquirer = new DataJsonAcquirer<User>();
            user = acquirer.acquire(mContext, url, new User());
        }
        return user;
        
    }

    /**
     * Uses the one-hour lifetime, CACHE_TIME_AN_HOUR = 3600000 ms (60 × 60 × 1000), widened to
     * long for the DataAcquirer overload.
     */
    public static LyricLinkList getLyricLinkList(String url) {
        LyricLinkList mLyricLinkList = null;
        if (!TextUtil.isEmpty(url)) {
            DataAcquirer<LyricLinkList> acquirer = new DataAcquirer<LyricLinkList>();
            mLyricLinkList = acquirer.acquire(mContext, url, new LyricLinkList(), (long)CACHE_TIME_AN_HOUR);
        }
        return mLyricLinkList;
    }

    /**
     * Unlike most getters, the caller supplies the cache key. It is logged first, then passed to
     * the JSON acquirer together with the ten-second lifetime (10000 ms).
     */
    public static LyricPic getLyricPic(String url, String cacheKey) {
        LyricPic mResult = null;
        if (!TextUtil.isEmpty(url)) {
            LogUtil.d(TAG, "getLyricPic, cacheKey=" + cacheKey);
            DataJsonAcquirer<LyricPic> acquirer = new DataJsonAcquirer<LyricPic>();
            mResult = acquirer.acquire(mContext, url, new LyricPic(), cacheKey, CACHE_TIME_TEN_SECONDS);
        }
        return mResult;
    }

    // 多张背景
    public static LyricPicMulti getLyricPicMulti(String url, String cacheKey) {
        // Follows the same pattern as getLyricPic, with the caller's cacheKey and the ten-second
        // lifetime, but parses into the multi-picture model and does not log the key.
        LyricPicMulti mResult = null;
        if (!TextUtil.isEmpty(url)) {
            DataJsonAcquirer<LyricPicMulti> acquirer = new DataJsonAcquirer<LyricPicMulti>();
            mResult = acquirer.acquire(mContext, url, new LyricPicMulti(), cacheKey, CACHE_TIME_TEN_SECONDS);
        }
        return mResult;
    }

    /**
     * The request URL itself doubles as the cache key, with the ten-second lifetime.
     */
    public static SoftwareRecommend getSoftwareRecommend(String url) {
        SoftwareRecommend mResult = null;
        if (!TextUtil.isEmpty(url)) {
            LogUtil.d(TAG, "getSoftwareRecommend");
            DataJsonAcquirer<SoftwareRecommend> acquirer = new DataJsonAcquirer<SoftwareRecommend>();
            mResult = acquirer.acquire(mContext, url, new SoftwareRecommend(), url, CACHE_TIME_TEN_SECONDS);
        }
        return mResult;
    }
    
    /**
     * 
     * @param url
     *        地址
     * @param parseSongOnly
     *        是否只请求搜索歌曲
     */
    public static SearchResult search(String url, boolean parseSongOnly) {
        // Results use the half-hour lifetime (1800000 ms = 30 × 60 × 1000). An empty URL returns
        // null without any request.
        SearchResult result = null;
        if (!TextUtil.isEmpty(url)){
            DataAcquirer<SearchResult> acquirer = new DataAcquirer<SearchResult>();
            result = acquirer.acquire(mContext, url, new SearchResult(), (long)CACHE_TIME_HALF_AN_HOUR);
        }
        return result;
    }

    /**
     * Uses the overload without a lifetime, so the acquirer's default caching applies.
     */
    public static Artist getArtist(String url) {
        Artist result = null;
        if (!TextUtil.isEmpty(url)){
            DataAcquirer<Artist> acquirer = new DataAcquirer<Artist>();
            result = acquirer.acquire(mContext, url, new Artist());
        }
        return result;
    }

    /**
     * Passes CACHE_TIME_NONE (-1), the value marked as not reading the cache, because a download
     * entry is requested for each download.
     */
    public static DownloadEntry getDownloadEntry(String url) {
        DownloadEntry entry = null;
        if (!TextUtil.isEmpty(url)) {
            DataAcquirer<DownloadEntry> acquirer = new DataAcquirer<DownloadEntry>();
            entry = acquirer.acquire(mContext, url, new DownloadEntry(), (long)CACHE_TIME_NONE);
        }
        return entry;
    }
    
    /**
     * An action-style call that returns only the generic BaseObject status, never cached.
     * getPlugins, saveMusicToCloud and sendGedanPlay follow the same pattern.
     */
    public static BaseObject doRadioPlayAction(String url) {
        if (TextUtil.isEmpty(url))
            return null;

        DataAcquirer<BaseObject> acquirer = new DataAcquirer<BaseObject>();
        return acquirer.acquire(mContext, url, new BaseObject(), (long)CACHE_TIME_NONE);
    }
    
    public static BaseObject getPlugins(String url) {
        if (TextUtil.isEmpty(url)) {
            return null;
        }
        DataAcquirer<BaseObject> acquirer = new DataAcquirer<BaseObject>();
        return acquirer.acquire(mContext, url, new BaseObject(), (long)CACHE_TIME_NONE);
    }
    
    /**
     * Song details are requested with CACHE_TIME_NONE, unlike the list getters below, which use
     * the default lifetime.
     */
    public static Music getMusic(String url) {
        Music result = null;
        if (!TextUtil.isEmpty(url)){
            DataAcquirer<Music> acquirer = new DataAcquirer<Music>();
            result = acquirer.acquire(mContext, url, new Music(), (long)CACHE_TIME_NONE);
        }
        return result;
    }

    public static BaseObject saveMusicToCloud(String url) {
        if (TextUtil.isEmpty(url))
            return null;

        DataAcquirer<BaseObject> acquirer = new DataAcquirer<BaseObject>();
        return acquirer.acquire(mContext, url, new BaseObject(), (long)CACHE_TIME_NONE);
    }

    /**
     * 读取我创建的歌单列表
     * 
     * @param url
     */
    public static FavoriteLists getFavoriteListList(String url) {
        // The JSON acquirer gets the URL as the cache key, together with CACHE_TIME_NONE.
        FavoriteLists mFavoriteLists = null;
        if (!TextUtil.isEmpty(url)) {
            LogUtil.d(TAG, "getFavoriteListList");
            DataJsonAcquirer<FavoriteLists> acquirer = new DataJsonAcquirer<FavoriteLists>();
            mFavoriteLists = acquirer.acquire(mContext, url, new FavoriteLists(), url, CACHE_TIME_NONE);
        }
        return mFavoriteLists;
    }

    /**
     * 删除收藏歌曲
     * 
     * @param url
     */
    public static boolean removeMusicFromCloud(String url) {
        // Returns true only when a response arrives and its isAvailable() holds. An empty URL or a
        // null response gives false.
        boolean isAvaliable = false;
        if (!TextUtil.isEmpty(url)) {
            DataAcquirer<BaseObject> acquirer = new DataAcquirer<BaseObject>();
            BaseObject mFavoriteResult = acquirer.acquire(mContext, url, new BaseObject(), (long)CACHE_TIME_NONE);
            isAvaliable = (mFavoriteResult != null && mFavoriteResult.isAvailable());
        }
        return isAvaliable;
    }

    public static boolean removeFavoriteList(String url) {
        //errorCode 22679 也视为删除成功
        boolean isAvailabel = false;
        if (!TextUtil.isEmpty(url)) {
            DataAcquirer<BaseObject> acquirer = new DataAcquirer<BaseObject>();
            BaseObject mFavoriteResult = acquirer.acquire(mContext, url, new BaseObject(), (long)CACHE_TIME_NONE);
            // The error-code comparison turns that one server error into success, so repeating a
            // delete still reports true.
            isAvailabel = (mFavoriteResult != null && (mFavoriteResult.isAvailable() || mFavoriteResult.getErrorCode() == 22679));
        }
        return isAvailabel;
    }

    public static FocusList getFocusList(String url) {
        FocusList mFocusList = null;
        if (!TextUtil.isEmpty(url)){
            DataAcquirer<FocusList> acquirer = new DataAcquirer<FocusList>();
            // Focus entries use the ten-second lifetime, the shortest of the fixed lifetimes here.
            mFocusList = acquirer.acquire(mContext, url, new FocusList(), (long)CACHE_TIME_TEN_SECONDS);
        }
        return mFocusList;
    }

    public static MusicList getTopLists(Context context, String url) {
        MusicList mTopLists = null;
        if (!TextUtil.isEmpty(url)){
            DataAcquirer<MusicList> acquirer = new DataAcquirer<MusicList>();
            // Parsed into a MusicList with the default lifetime. The request goes through the
            // shared mContext.
            mTopLists = acquirer.acquire(mContext, url, new MusicList());
        }
        return mTopLists;
    }

    public static TopicList getTopicList(String url) {
        TopicList mResult = null;
        if (!TextUtil.isEmpty(url)){
            DataAcquirer<TopicList> acquirer = new DataAcquirer<TopicList>();
            mResult = acquirer.acquire(mContext, url, new TopicList());
        }
        return mResult;
    }

    /**
     * Returns the topic from the default-lifetime fetch. If the parsed topic carries a non-zero
     * mRefreshTime, the cache entry under this URL's key is dropped afterwards, so the next call
     * requests it again instead of reusing this response.
     */
    public static Topic getTopic(String url) {
        Topic mResult = null;
        if (TextUtil.isEmpty(url))
            return mResult;
        DataAcquirer<Topic> acquirer = new DataAcquirer<Topic>();
        mResult = acquirer.acquire(mContext, url, new Topic());
        if (mResult != null && mResult.mRefreshTime != 0) {
            LogUtil.d("OnlineDataHelper", "remove cache: " + url);
            // The key is rebuilt with DataAcquirer.createCacheKey(url, null), the same helper the
            // acquirer exposes for its keys, so the removal targets this URL's entry.
            DataCache.getInstance(mContext).removeCache(DataAcquirer.createCacheKey(url, null));
        }
        return mResult;
    }

    /**
     * Also called, with paged URLs, from the playlist Jobs below while on a pool thread.
     */
    public static PlaylistList getPlaylistList(String url) {
        PlaylistList mResult = null;
        if (!TextUtil.isEmpty(url)){
            DataAcquirer<PlaylistList> acquirer = new DataAcquirer<PlaylistList>();
            mResult = acquirer.acquire(mContext, url, new PlaylistList());
        }
        return mResult;
    }

    // 获取歌单分类数据
    public static PlaylistCategroyList getPlaylistCategory(String url) {
        // Called by getPlaylistCategroyFromServer on a pool thread, with the default lifetime.
        PlaylistCategroyList categoryList = null;
        if (!TextUtil.isEmpty(url)){
            DataAcquirer<PlaylistCategroyList> acquirer = new DataAcquirer<PlaylistCategroyList>();
            categoryList = acquirer.acquire(mContext, url, new PlaylistCategroyList());
        }
        return categoryList;
    }

    public static Songlist getSonglist(String url) {
        Songlist mSonglist = null;
        if (!TextUtil.isEmpty(url)){
            DataJsonAcquirer<Songlist> acquirer = new DataJsonAcquirer<Songlist>();
            // Song lists, rank lists and rank details all use the JSON acquirer with the one-hour
            // lifetime, passed as an int.
            mSonglist = acquirer.acquire(mContext, url, new Songlist(), CACHE_TIME_AN_HOUR);
        }
        return mSonglist;
    }

    public static RankList getRankList(String url) {
        RankList mResult = null;
        if (!TextUtil.isEmpty(url)){
            DataJsonAcquirer<RankList> acquirer = new DataJsonAcquirer<RankList>();
            mResult = acquirer.acquire(mContext, url, new RankList(), CACHE_TIME_AN_HOUR);
        }
        return mResult;
    }

    public static RankDetailList getRankDetailList(String url) {
        RankDetailList mResult = null;
        if (!TextUtil.isEmpty(url)){
            DataJsonAcquirer<RankDetailList> acquirer = new DataJsonAcquirer<RankDetailList>();
            mResult = acquirer.acquire(mContext, url, new RankDetailList(), CACHE_TIME_AN_HOUR);
        }
        return mResult;
    }

    public static AlbumList getAlbumList(String url) {
        AlbumList mAlbumList = null;
        if (!TextUtil.isEmpty(url)){
            DataAcquirer<AlbumList> acquirer = new DataAcquirer<AlbumList>();
            mAlbumList = acquirer.acquire(mContext, url, new AlbumList());
        }
        return mAlbumList;
    }

    public static Album getAlbum(String url) {
        Album mAlbum = null;
        if (!TextUtil.isEmpty(url)){
            DataAcquirer<Album> acquirer = new DataAcquirer<Album>();
            mAlbum = acquirer.acquire(mContext, url, new Album());
        }
        return mAlbum;
    }

    /**
     * Makes the same request as getArtistList. Only the method name differs.
     */
    public static ArtistList getHotArtistList(String url) {
        ArtistList haList = null;
        if (!TextUtil.isEmpty(url)){
            DataAcquirer<ArtistList> acquirer = new DataAcquirer<ArtistList>();
            haList = acquirer.acquire(mContext, url, new ArtistList());
        }
        return haList;
    }

    public static ArtistList getArtistList(String url) {
        ArtistList mArtistList = null;
        if (!TextUtil.isEmpty(url)){
            DataAcquirer<ArtistList> acquirer = new DataAcquirer<ArtistList>();
            mArtistList = acquirer.acquire(mContext, url, new ArtistList());
        }
        return mArtistList;
    }
    
    public static MusicList getMusicList(String url) {
        MusicList musciList = null;
        if (!TextUtil.isEmpty(url)) {
            DataAcquirer<MusicList> acquirer = new DataAcquirer<MusicList>();
            musciList = acquirer.acquire(mContext, url, new MusicList());
        }

        return musciList;
    }

    public static GoodVoiceListModel getOnePhaseData(String url) {
        GoodVoiceListModel onePhase = null;
        if (!TextUtil.isEmpty(url)){
            DataAcquirer<GoodVoiceListModel> acquirer = new DataAcquirer<GoodVoiceListModel>();
            // Phase data is always requested fresh, with CACHE_TIME_NONE.
            onePhase = acquirer.acquire(mContext, url, new GoodVoiceListModel(), (long)CACHE_TIME_NONE);
        }
        return onePhase;
    }

    /**
     * 不使用缓存
     * 
     * @param url
     */
    public static MusicList getMusicListNoCache(String url) {
        MusicList musciList = null;
        if (!TextUtil.isEmpty(url)){
            DataAcquirer<MusicList> acquirer = new DataAcquirer<MusicList>();
            musciList = acquirer.acquire(mContext, url, new MusicList(), (long)CACHE_TIME_NONE);
        }   
        return musciList;
    }

    public static OnlineRecmdDailyList getRecommendDaily(String url) {
        OnlineRecmdDailyList mRecmdDailyList = null;
        if (!TextUtil.isEmpty(url)) {
            DataAcquirer<OnlineRecmdDailyList> acquirer = new DataAcquirer<OnlineRecmdDailyList>();
            // 7200000L ms is two hours (2 × 3600000), a lifetime without a named constant.
            // getRecommendHotList uses the same value.
            mRecmdDailyList = acquirer.acquire(mContext, url, new OnlineRecmdDailyList(), 7200000L);
        }
        return mRecmdDailyList;
    }

    public static OnlineGedanHotList getRecommendHotList(String url) {
        OnlineGedanHotList mGedanHotList = null;
        if (!TextUtil.isEmpty(url)) {
            DataAcquirer<OnlineGedanHotList> acquirer = new DataAcquirer<OnlineGedanHotList>();
            mGedanHotList = acquirer.acquire(mContext, url, new OnlineGedanHotList(), 7200000L);
        }
        return mGedanHotList;
    }

    public static boolean hasCache(){
        // The focus URL is rebuilt with a limit of 5. The check returns true only when both this
        // URL and the daily recommendation URL report a cache entry.
        String baseUrl = WebConfig.getGetFocusListUrl();
        String foucs_Url = baseUrl + "&limit=" + 5;

        String rec_url = WebConfig.getDailyRecommendUrl();
        boolean foucs_img = new DataAcquirer<FocusList>().hasCacheByUrl(foucs_Url);
        boolean recmd_img = new DataAcquirer<FocusList>().hasCacheByUrl(rec_url);
        return foucs_img && recmd_img;
    }
    
    public static RadioList getRadioList(String url)
    {
        RadioList mRadioList = null;
        if (!TextUtil.isEmpty(url)){
            DataAcquirer<RadioList> acquirer = new DataAcquirer<RadioList>();
            mRadioList = acquirer.acquire(mContext, url, new RadioList());
        }
        return mRadioList;
    }

    public static EqualizerValueList getEqualizer(String url) {
        EqualizerValueList list = null;
        if (!TextUtil.isEmpty(url)){
            DataAcquirer<EqualizerValueList> acquirer = new DataAcquirer<EqualizerValueList>();
            list = acquirer.acquire(mContext, url, new EqualizerValueList());
        }
        return list;
    }
    
    public static Channel getChannel(String url) {
        Channel mChannel = null;
        if (!TextUtil.isEmpty(url)){
            DataAcquirer<Channel> acquirer = new DataAcquirer<Channel>();
            // Channel contents change between plays, so they are never read from cache.
            mChannel = acquirer.acquire(mContext, url, new Channel(), (long)CACHE_TIME_NONE);
        }
        return mChannel;
    }

    public static SearchSuggestion getSearchSuggestion(String url) {
        SearchSuggestion search = null;
        if (!TextUtil.isEmpty(url)) {
            DataAcquirer<SearchSuggestion> acquirer = new DataAcquirer<SearchSuggestion>();
            // Search suggestions, web suggestions, top searched artists and avatars all use the
            // default lifetime and return null for an empty URL.
            search = acquirer.acquire(mContext, url, new SearchSuggestion());
        }
        return search;
    }

    public static WebSearchSuggestion getWebSearchSuggestion(String url)
    {
        WebSearchSuggestion suggestion = null;
        if (!TextUtil.isEmpty(url)) {
            DataAcquirer<WebSearchSuggestion> acquirer = new DataAcquirer<WebSearchSuggestion>();
            suggestion = acquirer.acquire(mContext, url, new WebSearchSuggestion());
        }
        return suggestion;
    }
    
    public static SearchHotArtistList getTopSearchedArtistList(String url) {
        SearchHotArtistList search = null;
        if (!TextUtil.isEmpty(url)) {
            DataAcquirer<SearchHotArtistList> acquirer = new DataAcquirer<SearchHotArtistList>();
            search = acquirer.acquire(mContext, url, new SearchHotArtistList());
        }
        return search;
    }

    public static AvatarList getAvatarList(String url) {
        AvatarList avatarList = null;
        if (!TextUtil.isEmpty(url)) {
            DataAcquirer<AvatarList> acquirer = new DataAcquirer<AvatarList>();
            avatarList = acquirer.acquire(mContext, url, new AvatarList());
        }
        return avatarList;
    }
    
    public static PushSongList getWebPushsongs(String url)
    {
        PushSongList mPushSongList = null;
        if (!TextUtil.isEmpty(url)) {
            DataJsonAcquirer<PushSongList> acquirer = new DataJsonAcquirer<PushSongList>();
            // Passes a lifetime of 0L rather than CACHE_TIME_NONE (-1). How zero is treated is
            // decided inside the JSON acquirer.
            mPushSongList = acquirer.acquire(mContext, url, new PushSongList(), 0L);
        }
        return mPushSongList;
    }

    public static BaseObject registe_UC(String url) {
        if (TextUtil.isEmpty(url)) {
            return null;
        }
        DataAcquirer<BaseObject> acquirer = new DataAcquirer<BaseObject>();
        // Also passes 0L, where the other action-style calls pass CACHE_TIME_NONE.
        return acquirer.acquire(mContext, url, new BaseObject(), 0L);
    }
      
    public static HomeDescriptionList getHomeDescriptionList(String url)
    {
        HomeDescriptionList mHomeDescriptionList = null;
        if (!TextUtil.isEmpty(url)){
            DataAcquirer<HomeDescriptionList> acquirer = new DataAcquirer<HomeDescriptionList>();
            mHomeDescriptionList = acquirer.acquire(mContext, url, new HomeDescriptionList());
        }
        return mHomeDescriptionList;
    }
    
    public static OPActivity getOPActivity() {
        // The only getter without a URL parameter. It reads the address from
        // WebConfig.getOpActivity(), skips the empty check, and never uses the cache.
        DataAcquirer<OPActivity> acquirer = new DataAcquirer<OPActivity>();
        String requestUrl = WebConfig.getOpActivity();
        return acquirer.acquire(mContext, requestUrl, new OPActivity(), (long)CACHE_TIME_NONE);
    }
    
    public static BaseObject postFeedback(String content, String email) {
        // Form fields are added in this order: content, then email only when it is non-empty, then
        // phone type, SDK version, and "android_" followed by the app version name. They are
        // POSTed to the fixed feedback endpoint, and the BaseObject status is returned.
        ArrayList<BasicNameValuePair> mParams = new ArrayList<BasicNameValuePair>();
        mParams.add(new BasicNameValuePair("content", content));
        if (!TextUtil.isEmpty(email)) {
            mParams.add(new BasicNameValuePair("email", email));
        }
        mParams.add(new BasicNameValuePair("phone_type", DeviceInfo.getPhoneVersion()));// 设备信息
        mParams.add(new BasicNameValuePair("sys_version", DeviceInfo.getSdkVersion()));// 系统版本
        mParams.add(new BasicNameValuePair("version", new StringBuilder("android_").append(TingApplication.getVersionName()).toString()));// app版本

        return new DataAcquirer<BaseObject>().post(mContext,
                "http://api.music.example/v1/restserver/api?from=android&method=feedback.info",
                mParams, new BaseObject());
    }
    
    public static BaseObject sendGedanPlay(String url){
        if (TextUtil.isEmpty(url))
            return null;

        DataAcquirer<BaseObject> acquirer = new DataAcquirer<BaseObject>();
        return acquirer.acquire(mContext, url, new BaseObject(), (long)CACHE_TIME_NONE);
    }
    
    public static SaveFavoriteListResult saveFavoriteList(String url,
            String title, long[] songids, String res, String resid) {
        // The title is always sent, while res and resid are added only when non-empty. The song id
        // check comes after that, so a null or empty songids array returns null before anything is
        // posted.
        ArrayList<BasicNameValuePair> mParams = new ArrayList<BasicNameValuePair>();
        mParams.add(new BasicNameValuePair("title", title));

        if (!StringUtils.isEmpty(res)) {
            mParams.add(new BasicNameValuePair("res", res));
        }
        if (!StringUtils.isEmpty(resid)) {
            mParams.add(new BasicNameValuePair("resid", resid));
        }
        if (songids == null || songids.length == 0) {
            return null;
        }

        // Joins the ids with commas and a trailing comma, so {11, 22, 33} first becomes
        // "11,22,33,".
        StringBuilder songIdsString = new StringBuilder();
        int size = songids.length;
        for (int i = 0; i < size; i++) {
            songIdsString.append(songids[i]).append(",");
        }
        // Cuts off the last character to drop the trailing comma. This is only reached with at
        // least one id, so the length is at least 2.
        String songIdsStr = songIdsString.substring(0,
                songIdsString.length() - 1);
        mParams.add(new BasicNameValuePair("songId", songIdsStr));
        return new DataJsonAcquirer<SaveFavoriteListResult>().post(mContext,
                url, mParams, new SaveFavoriteListResult());
    }
    
    /**
     * Merges several MusicLists into one flat list. Each list contributes a header entry followed
     * by its converted songs: two lists with 3 and 0 songs give 1 + 3 + 1 = 5 entries. A null or
     * empty input returns null.
     */
    public static List<BaiduMp3MusicFile> convertToBaiduMusicFile2(List<MusicList> listList) {
        List<BaiduMp3MusicFile> allList = null;

        if(listList != null && listList.size() > 0) {
            allList = new ArrayList<BaiduMp3MusicFile>();

            for (MusicList musicList : listList) {
                // add title
                BaiduMp3MusicFile bmmf = new BaiduMp3MusicFile();

                // The value -2 marks a section header, apart from the -1 that song entries get
                // when their id is missing.
                bmmf.mId_1 = -2L;
                bmmf.mTrackName = musicList.mName;
                allList.add(bmmf);

                // add song
                List<Music> musics = musicList.getItems();
                // A list without songs still keeps its header entry.
                if(musics != null && musics.size() > 0) {
                    List<BaiduMp3MusicFile> musicTempList = convertToBaiduMusicFile(musics);
                    if(musicTempList != null) {
                        allList.addAll(musicTempList);
                    }
                }
            }
        }

        return allList;
    }

    /**
     * Converts a MusicList's items only when the list is non-null and available, and returns null
     * otherwise.
     */
    public static List<BaiduMp3MusicFile> convertToBaiduMusicFile(MusicList musicList) {
        List<BaiduMp3MusicFile> list = null;
        if(musicList != null && musicList.isAvailable()) {
            list = convertToBaiduMusicFile(musicList.mItems);
        }

        return list;
    }

    /**
     * Maps each Music one to one onto a new entry and returns null for a null or empty input. The
     * ids go through parseLong, so a non-numeric id throws NumberFormatException and ends the
     * whole conversion.
     */
    public static List<BaiduMp3MusicFile> convertToBaiduMusicFile(List<Music> tempList) {
        List<BaiduMp3MusicFile> bmmFList = null;
        if(tempList != null  && tempList.size() > 0) {
            bmmFList = new ArrayList<BaiduMp3MusicFile>();
            for (Music info : tempList) {
                BaiduMp3MusicFile bmmf = new BaiduMp3MusicFile();
                // An empty id becomes -1 here. parseLong would give 0 for the same input, so the
                // explicit branch keeps missing ids distinguishable.
                if (StringUtils.isEmpty(info.mId)) {
                    bmmf.mId_1 = -1;
                } else {
                    bmmf.mId_1 = parseLong(info.mId);
                }
                if (StringUtils.isEmpty(info.mUid)) {
                    bmmf.mId_2 = -1;
                } else {
                    bmmf.mId_2 = parseLong(info.mUid);
                }
                bmmf.mTrackName = info.mTitle;
                bmmf.mArtistName = info.mArtist;
                bmmf.mAlbumName = info.mAlbumTitle;
                if (StringUtils.isEmpty(info.mAlbumId)) {
                    bmmf.mAlbumId = -1;
                } else {
                    bmmf.mAlbumId = parseLong(info.mAlbumId);
                }
                bmmf.mLyricLink = info.mLrcLink;
                // The online URL and singer image are cleared, leaving only the small album
                // picture as artwork.
                bmmf.mOnlineUrl = "";
                bmmf.mSingerImage = "";
                bmmf.mSongCopyType = info.mCopyType;
                bmmf.mAlbumImage = info.mPicSmall;
                // The entry's mIdInMusicInfo mirrors mId_1 instead of drawing from a shared
                // counter.
                bmmf.mIdInMusicInfo = bmmf.mId_1;
                bmmf.mHaveHigh = info.mHaveHigh;
                bmmf.mAllRates = info.mAllRates;
                // 设置歌曲是否收费
                bmmf.mCharge = info.mCharge;
                // Every entry gets the same fixed source label, whichever list the songs came
                // from.
                bmmf.mFrom = "新歌速递";
                bmmFList.add(bmmf);
            }
        }
        return bmmFList;
    }
    /**
     * Returns null for a null, unavailable or empty TopicList. Each entry gets mDataType = 1 and a
     * link made of the topic URL plus "&code=" and the topic code.
     */
    public static List<BaiduMp3MusicFile> convertToBaiduMusicFile(TopicList list) {
        List<BaiduMp3MusicFile> retList = null;
        if (list == null || list.isAvailable() == false || list.mItems == null || list.mItems.size() == 0) {
            return retList;
        }
        retList = new ArrayList<BaiduMp3MusicFile>();
        for (Topic info : list.mItems) {
            BaiduMp3MusicFile bmmf = new BaiduMp3MusicFile();

            bmmf.mTrackName = info.mName;
            bmmf.mDataType = 1;
            String diyAlbumId = "&code=" + info.mCode;
            bmmf.mOnlineUrl = WebConfig.getGetTopicUrl() + diyAlbumId;
            bmmf.mSingerImage = info.mPicture;
            bmmf.mAlbumTime = info.mCreateTime;
            // The entry is built before the image check, but topics without a picture are dropped,
            // so a list of such topics yields an empty list, not null.
            if (StringUtils.isEmpty(bmmf.mSingerImage)) {
                continue;
            }
            retList.add(bmmf);
        }
        return retList;
    }
    
    /**
     * Only titles are copied. Ids, images and links are left at the entry's defaults.
     */
    public static List<BaiduMp3MusicFile> convertToBaiduMusicFile(PlaylistList list) {
        List<BaiduMp3MusicFile> retList = null;
        if (list == null || list.isAvailable() == false || list.mList == null || list.mList.size() == 0) {
            return retList;
        }
        retList = new ArrayList<BaiduMp3MusicFile>();
        for (Playlist info : list.mList) {
            BaiduMp3MusicFile bmmf = new BaiduMp3MusicFile();
            bmmf.mTrackName = info.mTitle;
            retList.add(bmmf);
        }
        return retList;
    }

    public static List<BaiduMp3MusicFile> convertToBaiduMusicFile(AlbumList albumList) {
        List<BaiduMp3MusicFile> bmmfList = null;

        // A null or unavailable list returns null, and so does an available list with no items,
        // via the CollectionUtil check below.
        if (albumList == null || !albumList.isAvailable() || albumList == null) {
            return bmmfList;
        }
        List<Album> albumIds = albumList.getItems();

        if (CollectionUtil.isEmpty(albumIds)) {
            return bmmfList;
        }
        bmmfList = new ArrayList<BaiduMp3MusicFile>();
        for (Album info : albumIds) {
            BaiduMp3MusicFile bmmf = new BaiduMp3MusicFile();
            // A missing album or artist id becomes -1. Non-empty ids go through
            // StringUtils.parseLong.
            if (StringUtils.isEmpty(info.mId)) {
                bmmf.mId_1 = -1;
            } else {
                bmmf.mId_1 = StringUtils.parseLong(info.mId);
            }
            if (StringUtils.isEmpty(info.mArtistId)) {
                bmmf.mId_2 = -1;
            } else {
                bmmf.mId_2 = StringUtils.parseLong(info.mArtistId);
            }
            bmmf.mTrackName = info.mTitle;
            bmmf.mArtistName = info.mArtist;
            bmmf.mOnlineUrl = "";
            bmmf.mSingerImage = info.mPicLarge;
            bmmf.mAlbumImage = info.mPicLarge;
            bmmf.mIs1stPublishAlbum = info.mIsFirstPublish;
            bmmf.mIsRecmMisAlbum = info.mIsRecmMis;

            // Extras carry the publish time and the song count as a string, for example
            // mMusicCount 12 gives "12".
            bmmf.mExtras = new HashMap<String, String>();
            bmmf.mExtras.put("publishtime", info.mPublishTime);
            bmmf.mExtras.put("songs_total", String.valueOf(info.mMusicCount));

            // The link uses mId_1: album id "123" gives "&album_id=123", and an album without an
            // id gets "&album_id=-1".
            String diyAlbumId = "&album_id=" + bmmf.mId_1;
            bmmf.mOnlineUrl = WebConfig.getGetAlbumUrl() + diyAlbumId;
            bmmfList.add(bmmf);
        }

        return bmmfList;
    }

    public static List<BaiduMp3MusicFile> convertToBaiduMusicFile(ArtistList mHAList) {
        List<BaiduMp3MusicFile> allList = null;
        if (mHAList == null || !mHAList.isAvailable()) {
            return allList;
        }
        // The total count is read only for the log line. The loop size comes from the item list.
        int mTotalCount = mHAList.getCount();
        LogUtil.i(TAG, "+++covertToBaiduMusicFile,totalCount: " + mTotalCount);

        List<Artist> haLst = mHAList.getItems();
        if (CollectionUtil.isEmpty(haLst)) {
            return allList;
        }
        allList = new ArrayList<BaiduMp3MusicFile>();

        LogUtil.d(TAG, "covertToBaiduMusicFile : " + mHAList.mItems.toString());
        for (Artist artist : haLst) {
            BaiduMp3MusicFile bmmf = new BaiduMp3MusicFile();
            // An artist whose uid StringUtils.parseLong rejects with NumberFormatException is
            // logged and skipped, and the rest of the list is still converted.
            try {
                bmmf.mId_1 = StringUtils.parseLong(artist.mUid);
            } catch (NumberFormatException e) {
                LogUtil.e(TAG, "NumberFormatException haid.mTingUid :" + artist.mUid, e);
                continue;
            }
            bmmf.mTrackName = artist.mName;
            bmmf.mSingerImage = artist.mAvatarSmall;
            bmmf.mAlbumImage = artist.mAvatarMiddle;

            bmmf.mExtras = new HashMap<String, String>();
            bmmf.mExtras.put("albums_total", artist.mAlbumCount);
            bmmf.mExtras.put("songs_total", artist.mMusicCount);

            // The artist link appends "&tinguid=" plus the parsed id, for example uid "88" gives
            // "&tinguid=88".
            bmmf.mOnlineUrl = WebConfig.getGetArtistAlbumUrl() + "&tinguid=" + bmmf.mId_1;
            allList.add(bmmf);
        }
        return allList;
    }
    
    public static ArrayList<BaiduMp3MusicFile> convertToBaiduMusicFile(RadioList list) {
        ArrayList<BaiduMp3MusicFile> result = null;
        // Only a null RadioList yields null. From here on, the result is a list, possibly empty.
        if (list == null)
            return result;
        int totalCount = list.getErrorCode();
        LogUtil.i(TAG, "+++getRadioListFromUrl, errorCode: " + totalCount);

        result = new ArrayList<BaiduMp3MusicFile>();
        // An empty or missing item list returns the empty list created above.
        if (list.mItems == null || list.mItems.size() <= 0)
            return result;
        for (Radio radio : list.mItems) {
            BaiduMp3MusicFile bmmf = new BaiduMp3MusicFile();
            // Each radio adds one entry for itself, followed by one entry per usable channel. A
            // radio with a null id adds nothing, and neither do its channels.
            if (radio.mId != null) {
                try {
                    bmmf.mId_1 = parseLong(radio.mId);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    continue;
                }
                bmmf.mTrackName = radio.mTitle;
                bmmf.mId_2 = -1;
                // The shared online counter advances once per radio, and the radio entry takes the
                // new value as its mIdInMusicInfo.
                BaiduMp3MusicFile.mOnlineIdInMusicInfo = BaiduMp3MusicFile.mOnlineIdInMusicInfo + 1;
                bmmf.mIdInMusicInfo = BaiduMp3MusicFile.mOnlineIdInMusicInfo;
                result.add(bmmf);

                // Both channel counters are reset for every radio, so each radio's channels
                // restart at 20001 and 30001. Two radios, each with two tagged channels, both
                // produce 20001 and 20002.
                BaiduMp3MusicFile.mPublicChannelIdInMusicInfo = 20000;
                BaiduMp3MusicFile.mArtistChannelIdInMusicInfo = 30000;
                if (radio.mItems == null || radio.mItems.size() <= 0)
                    continue;
                LogUtil.i(TAG, "+++getRadioListFromUrl, item size: " + radio.mItems.size());
                for (Channel channel : radio.mItems) {
                    BaiduMp3MusicFile bmmInfo = new BaiduMp3MusicFile();
                    // A non-empty tag means the channel entry stores the tag in mPath. Channels
                    // without a tag are treated as artist channels and take their id from
                    // mArtistId.
                    if (!TextUtil.isEmpty(channel.mTag)) {
                        LogUtil.i(TAG, "+++getRadioListFromUrl, channel id: " + channel.mId);
                        LogUtil.i(TAG, "+++getRadioListFromUrl, channel name: " + channel.mName);
                        bmmInfo.mTrackName = channel.mName;
                        bmmInfo.mPath = channel.mTag;
                        bmmInfo.mSingerImage = channel.mThumb;
                        bmmInfo.mId_2 = 0L;
                        BaiduMp3MusicFile.mPublicChannelIdInMusicInfo =
                                BaiduMp3MusicFile.mPublicChannelIdInMusicInfo + 1;
                        // Without a channel id, the freshly advanced counter value doubles as
                        // mId_1.
                        if (TextUtil.isEmpty(channel.mId)) {
                            bmmInfo.mId_1 = BaiduMp3MusicFile.mPublicChannelIdInMusicInfo;
                        } else {
                            bmmInfo.mId_1 = Long.parseLong(channel.mId);
                        }
                        bmmInfo.mIdInMusicInfo = BaiduMp3MusicFile.mPublicChannelIdInMusicInfo;
                        result.add(bmmInfo);
                    } else {
                        LogUtil.i(TAG, "+++getRadioListFromUrl, artist id: " + channel.mArtistId);
                        // An artist channel whose mArtistId fails to parse is skipped without
                        // advancing the artist counter.
                        try {
                            bmmInfo.mId_1 = Long.parseLong(channel.mArtistId);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            continue;
                        }
                        bmmInfo.mTrackName = channel.mName;
                        bmmInfo.mSingerImage = channel.mThumb;
                        bmmInfo.mId_2 = 0L;
                        BaiduMp3MusicFile.mArtistChannelIdInMusicInfo =
                                BaiduMp3MusicFile.mArtistChannelIdInMusicInfo + 1;
                        bmmInfo.mIdInMusicInfo = BaiduMp3MusicFile.mArtistChannelIdInMusicInfo;
                        result.add(bmmInfo);
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Builds a single entry for one channel, or returns null when the channel is null or
     * unavailable. Unlike convertToBaiduMusicFile_artistChannel, it also fills mArtistName.
     */
    public static BaiduMp3MusicFile convertToBaiduMusicFile(Channel list) {
        BaiduMp3MusicFile result = null;
        if (list == null || list.isAvailable() == false)
            return result;
        int totalCount = list.getErrorCode();
        LogUtil.i(TAG, "+++getArtistChannelListFromUrl, errorCode: " + totalCount);

        result = new BaiduMp3MusicFile();
        // parseLong turns an empty artist id into 0 and throws on a non-numeric one.
        result.mId_1 = parseLong(list.mArtistId);
        result.mId_2 = 1;// Artist
        result.mTrackName = list.mName;
        result.mArtistName = list.mName;
        result.mSingerImage = list.mThumb;
        result.mMusicType = 0;

        // Advances the same artist counter used by the radio and artist-channel conversions, so
        // the id depends on earlier calls.
        BaiduMp3MusicFile.mArtistChannelIdInMusicInfo = BaiduMp3MusicFile.mArtistChannelIdInMusicInfo + 1;
        result.mIdInMusicInfo = BaiduMp3MusicFile.mArtistChannelIdInMusicInfo;
        return result;
    }
    
    /**
     * Same as convertToBaiduMusicFile(Channel), except that mArtistName is left unset.
     */
    public static BaiduMp3MusicFile convertToBaiduMusicFile_artistChannel(Channel list) {
        BaiduMp3MusicFile result = null;
        if (list == null || list.isAvailable() == false)
            return result;
        int totalCount = list.getErrorCode();
        LogUtil.i(TAG, "+++getArtistChannelListFromUrl, errorCode: " + totalCount);

        result = new BaiduMp3MusicFile();
        result.mId_1 = parseLong(list.mArtistId);
        result.mId_2 = 1L;// Artist
        result.mTrackName = list.mName;
        result.mSingerImage = list.mThumb;
        result.mMusicType = 0;
        BaiduMp3MusicFile.mArtistChannelIdInMusicInfo = BaiduMp3MusicFile.mArtistChannelIdInMusicInfo + 1;
        result.mIdInMusicInfo = BaiduMp3MusicFile.mArtistChannelIdInMusicInfo;
        return result;
    }
    
    public static ArrayList<BaiduMp3MusicFile> convertToBaiduMusicFile(Channel list, int channelType) {
        ArrayList<BaiduMp3MusicFile> result = null;
        // Dispatches to a converter by type code: 103 to convertToBaiduMusicFile_artist, 102 to
        // _public, 105 to _fav and 104 to _personal. Any other code returns null.
        switch (channelType) {
            case 103:
                result = convertToBaiduMusicFile_artist(list);
                break;
    
            case 102:
                result = convertToBaiduMusicFile_public(list);
                break;
    
            case 105:
                result = convertToBaiduMusicFile_fav(list);
                break;
    
            case 104:
                result = convertToBaiduMusicFile_personal(list);
                break;
    
            default:
                break;
        }
    
        return result;
    }
    
    /**
     * Builds playable Song objects from a channel, labelling each with a source string chosen by
     * the same four type codes the converter dispatch uses.
     */
    public static ArrayList<Song> extractSongList(Channel channel, int channelType) {
        ArrayList<Song> list = null;
        // Type codes outside the four cases keep this default label.
        String from = "其它";
        switch (channelType) {
            case 103:
                from = "电台-音乐人";
                break;
            case 102:
                from = "电台-公共";
                break;
            case 105:
                from = "电台-红心";
                break;
            case 104:
                from = "电台-私人";
                break;
        }
    
        // The label is chosen before the null check, but a null channel still returns null.
        if (channel == null) {
            return list;
        }
        list = new ArrayList<Song>();
        if (channel.mItems == null || channel.mItems.size() <= 0)
            return list;
        LogUtil.i(TAG, "+++getPersonalChannelListFromUrl, size: " + channel.mItems.size());
        for (Music info : channel.mItems) {
            // Songs with an empty id are skipped. The rest get type 1 and the id parsed by
            // parseLong.
            if (!StringUtils.isEmpty(info.mId)) {
                Song song = new Song();
                song.type = 1;
                song.songId = parseLong(info.mId);
                song.resourceType = info.mResourceType;
                song.from = from;
                song.songName = info.mTitle;
                song.artistName = info.mArtist;
                song.albumImageLink = info.mPicBig;
                list.add(song);
            }
        }
    
        return list;
    }
    
    private static ArrayList<BaiduMp3MusicFile> convertToBaiduMusicFile_fav(Channel list) {
        ArrayList<BaiduMp3MusicFile> result = null;
        // Returns null for a null channel and an empty list for a channel without items. Songs
        // with an empty id are skipped.
        if (list == null)
            return result;
        result = new ArrayList<BaiduMp3MusicFile>();
        if (list.mItems == null || list.mItems.size() <= 0)
            return result;
        LogUtil.i(TAG, "+++getPersonalChannelListFromUrl, size: " + list.mItems.size());
        for (Music info : list.mItems) {
            if (!StringUtils.isEmpty(info.mId)) {
                BaiduMp3MusicFile bmmInfo = new BaiduMp3MusicFile();
                bmmInfo.mId_1 = parseLong(info.mId);
                // The copy type here comes from mResourceType, where the personal and public
                // converters use mCopyType.
                bmmInfo.mSongCopyType = info.mResourceType;
                // Each kept song advances the shared fav counter and takes the new value as its
                // mIdInMusicInfo.
                BaiduMp3MusicFile.mFavChannelIdInMusicInfo = BaiduMp3MusicFile.mFavChannelIdInMusicInfo + 1;
                bmmInfo.mIdInMusicInfo = BaiduMp3MusicFile.mFavChannelIdInMusicInfo;
                bmmInfo.mFrom = "电台-红心";
                result.add(bmmInfo);
            }
        }
    
        return result;
    }
    
    private static ArrayList<BaiduMp3MusicFile> convertToBaiduMusicFile_personal(Channel list) {
        ArrayList<BaiduMp3MusicFile> lstMb3Infos = null;
        if (list == null)
            return lstMb3Infos;
        LogUtil.i(TAG, "+++getPersonalChannelListFromUrl, channelId: " + list.mId);
        lstMb3Infos = new ArrayList<BaiduMp3MusicFile>();
        // The emptiness check reads mItems, while the loop iterates getItems().
        if (list.mItems == null || list.mItems.size() <= 0)
            return lstMb3Infos;
        LogUtil.i(TAG, "+++getPersonalChannelListFromUrl, size: " + list.mItems.size());
        for (Music info : list.getItems()) {
            if (!StringUtils.isEmpty(info.mId)) {
                BaiduMp3MusicFile bmmInfo = new BaiduMp3MusicFile();
                bmmInfo.mId_1 = parseLong(info.mId);
                bmmInfo.mSongCopyType = info.mCopyType;
                // Advances the shared personal counter once per song with a non-empty id.
                BaiduMp3MusicFile.mPersonalChannelIdInMusicInfo = BaiduMp3MusicFile.mPersonalChannelIdInMusicInfo + 1;
                bmmInfo.mIdInMusicInfo = BaiduMp3MusicFile.mPersonalChannelIdInMusicInfo;
                bmmInfo.mFrom = "电台-私人";
                lstMb3Infos.add(bmmInfo);
            }
        }
        return lstMb3Infos;
    }
    
    private static ArrayList<BaiduMp3MusicFile> convertToBaiduMusicFile_public(Channel list) {
        ArrayList<BaiduMp3MusicFile> lstMb3Infos = null;
        if (list == null)
            return lstMb3Infos;
        int totalCount = list.getErrorCode();
        LogUtil.i(TAG, "+++getPublicChannelListFromUrl, errorCode: " + totalCount);
    
        lstMb3Infos = new ArrayList<BaiduMp3MusicFile>();
        if (list.mItems == null || list.mItems.size() <= 0)
            return lstMb3Infos;
        // No empty-id filter here: parseLong maps an empty id to 0 and the song is kept. Only a
        // non-numeric id, which throws NumberFormatException, is skipped.
        for (Music info : list.getItems()) {
            BaiduMp3MusicFile bmmInfo = new BaiduMp3MusicFile();
            try {
                bmmInfo.mId_1 = parseLong(info.mId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                continue;
            }
            bmmInfo.mTrackName = info.mTitle;
            bmmInfo.mArtistName = info.mArtist;
            bmmInfo.mAlbumImage = info.mPicBig;
            bmmInfo.mSongCopyType = info.mCopyType;
            // Shares the public counter with the radio conversion, which resets it to 20000 for
            // each radio.
            BaiduMp3MusicFile.mPublicChannelIdInMusicInfo = BaiduMp3MusicFile.mPublicChannelIdInMusicInfo + 1;
            bmmInfo.mIdInMusicInfo = BaiduMp3MusicFile.mPublicChannelIdInMusicInfo;
            bmmInfo.mFrom = "电台-公共";
            lstMb3Infos.add(bmmInfo);
        }
    
        return lstMb3Infos;
    }
    
    private static ArrayList<BaiduMp3MusicFile> convertToBaiduMusicFile_artist(Channel list) {
        ArrayList<BaiduMp3MusicFile> lstMb3Infos = null;
        if (list == null)
            return lstMb3Infos;
        int totalCount = list.getErrorCode();
        LogUtil.i(TAG, "+++getArtistChannelListFromUrl, errorCode: " + totalCount);
    
        lstMb3Infos = new ArrayList<BaiduMp3MusicFile>();
        if (list.mItems == null || list.mItems.size() <= 0)
            return lstMb3Infos;
        for (Music info : list.mItems) {
            BaiduMp3MusicFile bmmInfo;
            if (info.mId == null)
                return null;
    
            bmmInfo = new BaiduMp3MusicFile();
            bmmInfo.mId_1 = parseLong(info.mId);
            bmmInfo.mTrackName = info.mTitle;
            bmmInfo.mArtistName = info.mArtist;
            bmmInfo.mAlbumImage = info.mPicBig;
            bmmInfo.mSongCopyType = info.mCopyType;
            bmmInfo.mFrom = "电台-音乐人";
            // Each entry advances the artist counter shared with the single-channel and radio
            // conversions.
            BaiduMp3MusicFile.mArtistChannelIdInMusicInfo = BaiduMp3MusicFile.mArtistChannelIdInMusicInfo + 1;
            bmmInfo.mIdInMusicInfo = BaiduMp3MusicFile.mArtistChannelIdInMusicInfo;
            lstMb3Infos.add(bmmInfo);
        }
        return lstMb3Infos;
    }
    
    public static List<BaiduMp3MusicFile> convertToBaiduMusicFile(SearchResult result) {
        List<BaiduMp3MusicFile> bmmlst = null;
        // A null result and an unavailable result both return null.
        if (result == null) {
            return bmmlst;
        }
        if (!result.isAvailable()) {
            return null;
        }
        Artist artist = result.mArtist;
        Album album = result.mAlbum;
        BaiduMp3MusicFile tempBmmf = null;

        // When the search result has an artist, the album is ignored, even if the artist's uid is
        // empty and no header entry is made.
        if (artist != null) {
            // Artist
            if (StringUtils.isEmpty(artist.mUid)) {
                tempBmmf = null;
            } else {
                tempBmmf = new BaiduMp3MusicFile();
                tempBmmf.mId_1 = parseLong(artist.mUid);
                // Display text goes through filterEmTag, so highlighted names such as
                // "<em>Ad</em>ele" become "Adele".
                tempBmmf.mTrackName = filterEmTag(artist.mName);
                tempBmmf.mId_2 = -1;
                tempBmmf.mAlbumId = -1;
                tempBmmf.mSingerImage = artist.mAvatarSmall;
                tempBmmf.mAlbumImage = artist.mAvatarMiddle;
                tempBmmf.mExtras = new HashMap<String, String>();
                // Extras carry album and song counts, the company and the area, copied as strings
                // from the artist.
                tempBmmf.mExtras.put("albums_total", artist.mAlbumCount);
                tempBmmf.mExtras.put("songs_total", artist.mMusicCount);
                tempBmmf.mExtras.put("company", artist.mCompany);
                tempBmmf.mExtras.put("area", artist.mArea);

                tempBmmf.mOnlineUrl = WebConfig.getGetArtistAlbumUrl() + "&tinguid=" + tempBmmf.mId_1;
            }
        } else if (album != null) {
            // Album
            if (StringUtils.isEmpty(album.mId)) {
                tempBmmf = null;
            } else {
                tempBmmf = new BaiduMp3MusicFile();
                tempBmmf.mId_1 = parseLong(album.mId);
                tempBmmf.mId_2 = -1;
                tempBmmf.mTrackName = filterEmTag(album.mTitle);
                tempBmmf.mArtistName = filterEmTag(album.mArtist);
                // For an album, both mId_1 and mAlbumId hold the parsed album id, and the link
                // uses mAlbumId.
                tempBmmf.mAlbumId = parseLong(album.mId);
                tempBmmf.mSingerImage = album.mPicSmall;
                tempBmmf.mAlbumImage = album.mPicBig;
                tempBmmf.mExtras = new HashMap<String, String>();
                tempBmmf.mExtras.put("publishtime", album.mPublishTime);
                tempBmmf.mExtras.put("songs_total", String.valueOf(album.mMusicCount));

                String diyAlbumId = "&album_id=" + tempBmmf.mAlbumId;
                tempBmmf.mOnlineUrl = WebConfig.getGetAlbumUrl() + diyAlbumId;
            }
        }
        // The artist or album header, if any, always comes first in the list.
        if (tempBmmf != null) {
            bmmlst = new ArrayList<BaiduMp3MusicFile>();
            bmmlst.add(tempBmmf);
        }

        List<Music> tempList = result.mItems;
        // Without songs, the result is just the header list, or null when there was no header.
        if (tempList == null || tempList.size() == 0) {
            return bmmlst;
        }
        if (bmmlst == null) {
            bmmlst = new ArrayList<BaiduMp3MusicFile>();
        }
        // Example: an artist with a uid plus two songs gives three entries, artist first.
        for (Music info : tempList) {
            BaiduMp3MusicFile bmmf = new BaiduMp3MusicFile();
            if (StringUtils.isEmpty(info.mId)) {
                bmmf.mId_1 = -1;
            } else {
                bmmf.mId_1 = parseLong(info.mId);
            }
            bmmf.mId_2 = 0L;
            bmmf.mTrackName = filterEmTag(info.mTitle);
            bmmf.mArtistName = filterEmTag(info.mArtist);
            bmmf.mAlbumName = filterEmTag(info.mAlbumTitle);
            if (StringUtils.isEmpty(info.mAlbumId)) {
                bmmf.mAlbumId = -1;
            } else {
                bmmf.mAlbumId = parseLong(info.mAlbumId);
            }
            bmmf.mLyricLink = info.mLrcLink;
            bmmf.mSongCopyType = info.mCopyType;
            bmmf.mResourceType = info.mResourceType;

            // The shared online counter advances for each song, while the entry's own
            // mIdInMusicInfo takes the song id.
            BaiduMp3MusicFile.mOnlineIdInMusicInfo = BaiduMp3MusicFile.mOnlineIdInMusicInfo + 1;
            bmmf.mIdInMusicInfo = bmmf.mId_1;
            bmmf.mHaveHigh = info.mHaveHigh;
            bmmf.mAllRates = info.mAllRates;
            bmmf.mCharge = info.mCharge;
            bmmf.mFrom = "搜索";
            bmmf.mRelateStatus = info.mRelateStatus;

            bmmf.mOnlineUrl = "";
            bmmlst.add(bmmf);
        }
        return bmmlst;
    }
    
    /**
     * Maps an empty string to 0. Anything else goes to Long.parseLong, which throws
     * NumberFormatException for text like "12a".
     */
    public static long parseLong(String str) {
        return TextUtil.isEmpty(str) ? 0L : Long.parseLong(str);
    }
    
    /**
     * 过滤 <em></em> 标签
     * 
     * @param filterString
     * @return 过滤后的字符串
     */
    public static String filterEmTag(String filterString) {
        // Returns "" for empty input. The pattern removes "<em>" and any four-character tag of
        // "<", one character and "em>", so "<em>Hi</em>" becomes "Hi".
        if (StringUtils.isEmpty(filterString)) {
            return "";
        } else {
            return filterString.replaceAll("(<.em>)|(<em>)", "");
        }
    }
    
    /** 歌单分类 start **/
    /********************
     * 
     * 获取歌单分类数据
     * 
     * @param listener
     *            回调
     * @return Job 取消请求
     ******************** 
     */
    public static Job getPlaylistCategroyFromServer(final PlaylistCategroyListener listener) {
        // The anonymous Job keeps the fetched list in a field, so run can store it and onPostRun
        // can report it after the request finishes.
        Job job = new Job() {
            PlaylistCategroyList playlistCategroyList;

            @Override
            protected void run() {
                // run executes on a DataRequestThreadPool worker and uses the default-lifetime
                // category fetch.
                playlistCategroyList = getPlaylistCategory(WebConfig.getGetPlaylistCategoryUrl());
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                // A null listener means the fetch still happens but nothing is reported.
                if (listener == null)
                    return;
                if (playlistCategroyList == null) {
                    // A null result is reported as error code 0, which keeps it apart from server
                    // error codes.
                    listener.onError(0);
                    return;
                }
                int code = playlistCategroyList.getErrorCode();
                // Only codes 22000 and 50000 deliver the category names. Any other code goes to
                // onError unchanged.
                if (code == 22000 || code == 50000) {
                    listener.onGetPlaylistList(playlistCategroyList.mList);
                } else {
                    listener.onError(code);
                }
            }
        };
        DataRequestThreadPool.submit(job);
        return job;
    }

    /**
     * Rebuilds the URL the playlist Jobs request and asks DataAcquirer whether a cache entry
     * exists for it. With a query, the order is page_no, page_size, then the UTF-8 encoded query:
     * "rock", page 2, size 20 gives "&page_no=2&page_size=20&query=rock". Without a query, it is
     * page_size then page_no. The keys line up only for page_no >= 0, the case in which the Jobs
     * append parameters.
     */
    public static boolean hasPlaylistCache(String query,  int page_no, int page_size) {
        String keyUrl;

        if (StringUtils.isEmpty(query)) {
            keyUrl = WebConfig.getGetPlaylistListUrl();
        } else {
            keyUrl = WebConfig.getGetPlaylistListCategoryUrl();
        }
        boolean hasCache;
        try {
            if (!StringUtils.isEmpty(query)) {
                keyUrl += "&page_no=" + page_no + "&page_size=" + page_size;
                keyUrl += "&query=" + URLEncoder.encode(query, "UTF8");
            } else {
                keyUrl += "&page_size=" + page_size + "&page_no=" + page_no;
            }
            hasCache =  new DataAcquirer<PlaylistList>().hasCacheByUrl(keyUrl);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            hasCache = false;
        }
        return hasCache;
    }

    /********************
     * 
     * 从服务端URL获取歌单分类数据
     * 
     * @param page_no
     *            页码，当前第几页
     * @param page_size
     *            每页大小
     * @param query
     *            查询条件
     * @param listener
     *            回调
     * @return Job 取消请求
     ******************** 
     */
    public static Job getCategoryPlaylistListFromServer(final int page_no, final int page_size, final String query,
            final PlaylistCategoryListener listener) {
        // Fetches one page of playlists for a category query on a pool thread and reports it with
        // its page number, so the caller can tell pages apart when several Jobs are in flight.
        Job job = new Job() {
            PlaylistList playlistList;

            @Override
            protected void run() {
                try {
                    // 请求前先延迟，第一页延迟更久
                    if (page_no == 1) {
                        // Waits before requesting: 1000 ms for page 1 and 100 ms for later pages.
                        // An interrupt only cuts the wait short, is logged, and the request still
                        // goes out.
                        Thread.sleep(1000);
                    } else {
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                playlistList = getPlaylistList(page_no, page_size, query);
            }
            
            private PlaylistList getPlaylistList(int page_no, int page_size, String query) {
                String keyUrl;

                keyUrl = WebConfig.getGetPlaylistListCategoryUrl();

                // A negative page_no leaves the URL without paging or query parameters.
                if (page_no >= 0) {
                    try {
                        // If encoding throws, the exception is raised before the assignment, so
                        // keyUrl stays the bare category URL.
                        keyUrl += "&page_no=" + page_no + "&page_size=" + page_size + "&query=" + URLEncoder.encode(query, "UTF8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // The call is qualified because this inner getPlaylistList hides the outer method
                // of the same name, and an unqualified call with one String would not compile.
                return OnlineDataHelper.getPlaylistList(keyUrl);
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                if (listener == null)
                    return;
                if (playlistList == null) {
                    // A missing response is reported as error 0 together with the page that was
                    // requested.
                    listener.onErrorCategory(page_no, 0);
                    return;
                }
                int code = playlistList.getErrorCode();
                if (code == 22000 || code == 50000) {
                    listener.onGetPlaylistListCategory(page_no, playlistList);
                } else {
                    listener.onErrorCategory(page_no, code);
                }
            }
        };
        DataRequestThreadPool.submit(job);
        return job;
    }

    /**
     * 歌单分类数据回调函数
     */
    public interface PlaylistCategroyListener {
        /**
         * Receives the category list's mList entries when the server code is 22000 or 50000.
         */
        void onGetPlaylistList(List<String> playlists);

        void onError(int errorCode);
    }

    /**
     * 从服务端获取歌单列表回调函数
     */
    public interface PlaylistCategoryListener {
        /**
         * Receives the whole PlaylistList along with the page number it was requested for.
         */
        void onGetPlaylistListCategory(int page_no, PlaylistList playlistLists);

        void onErrorCategory(int page_no, int errorCode);
    }

    /** 歌单分类 end **/
    /********************
     * 
     * 从服务端获取歌单列表
     * 
     * @param page_no
     *            页码，当前第几页
     * @param page_size
     *            每页大小
     * @param listener
     *            回调
     * @return Job 取消请求
     ******************** 
     */
    public static Job getPlaylistListFromServer(final int page_no, final int page_size, final PlaylistListener listener) {
        // Same flow as the category Job, but with no query. The inner method appends page_size
        // before page_no, the order hasPlaylistCache uses when no query is given.
        Job job = new Job() {
            PlaylistList playlistList;

            @Override
            protected void run() {
                try {
                    // 请求前先延迟，第一页延迟更久
                    if (page_no == 1) {
                        Thread.sleep(1000);
                    } else {
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                playlistList = getPlaylistList(page_no, page_size);
            }
            
            private PlaylistList getPlaylistList(int page_no, int page_size) {
                String keyUrl;
                keyUrl = WebConfig.getGetPlaylistListUrl();
                if (page_no >= 0) {
                    // For example, page 3 of size 20 appends "&page_size=20&page_no=3". A negative
                    // page leaves the bare URL.
                    keyUrl += "&page_size=" + page_size + "&page_no=" + page_no;
                }
                return OnlineDataHelper.getPlaylistList(keyUrl);
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                if (listener == null)
                    return;
                if (playlistList == null) {
                    listener.onError(page_no, 0);
                    return;
                }
                // The fetched list is logged under the "Playlist" tag before the error code is
                // checked.
                LogUtil.d("Playlist", ">>" + playlistList);
                int code = playlistList.getErrorCode();
                if (code == 22000 || code == 50000) {
                    listener.onGetPlaylistList(page_no, playlistList);
                } else {
                    listener.onError(page_no, code);
                }
            }
        };
        DataRequestThreadPool.submit(job);
        return job;
    }

    /**
     * 歌单数据回调函数
     * 
     */
    public interface PlaylistListener {
        /**
         * Every call carries the page number the Job was created with, on success and on error
         * alike.
         */
        void onGetPlaylistList(int page_no, PlaylistList playlistLists);

        void onError(int page_no, int errorCode);
    }

    /********************
     * 
     * 从服务端获取歌曲信息
     * 
     * @param musicId
     *            歌曲ID
     * @param listener
     *            回调
     * @return Job 取消请求
     ******************** 
     */
    public static Job getMusicFromServer(final long musicId, final MusicInfoListener listener) {
        // Fetches a song through MusicController.getMusicInfo on a pool thread, then reports the
        // Music or an error code to the listener.
        Job job = new Job() {
            Music music;

            @Override
            protected void run() {
                music = MusicController.getMusicInfo(musicId);
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                if (listener == null)
                    return;
                // A null Music is reported as error 0, and codes other than 22000 or 50000 are
                // passed through unchanged.
                if (music == null) {
                    listener.onError(0);
                    return;
                }
                int code = music.getErrorCode();
                if (code == 22000 || code == 50000) {
                    listener.onGetMusic(music);
                } else {
                    listener.onError(code);
                }
            }
        };
        DataRequestThreadPool.submit(job);
        return job;
    }

    /**
     * 歌曲数据回调函数
     */
    public interface MusicInfoListener {
        /**
         * onGetMusic receives the Music only for the two accepted codes.
         */
        void onGetMusic(Music music);

        void onError(int errorCode);
    }
    
    public static SplashImage getSplash(String url){
      SplashImage splash = null;
      if (!TextUtil.isEmpty(url)){
          DataAcquirer<SplashImage> acquirer = new DataAcquirer<SplashImage>();
          // Splash data is always requested with CACHE_TIME_NONE.
          splash = acquirer.acquire(mContext, url, new SplashImage(),(long)CACHE_TIME_NONE);
      }
      return splash;
    }
    
    /********************
     * 
     * 从服务端获取启动大图
     * 
     * @param imageListener
     * @return Job 取消请求
     ******************** 
     */
    public static Job getSplashImageFromServer(final SplashImageListener imageListener) {
        Job job = new Job() {
            SplashImage image;

            @Override
            protected void run() {
                // Logs at error level under the "dev_splash" tag before the request, and again
                // with the result in onPostRun.
                Log.e("dev_splash", "getSplashImageFromServer >>>");
                image = getSplash(WebConfig.getSplashImageUrl());
            }

            @Override
            protected void onPostRun() {
                super.onPostRun();
                if (imageListener == null)
                    return;
                Log.e("dev_splash", "getSplashImageFromServer >>>"+image);
                // Both a null response and a code other than 22000 or 50000 end in onError, which
                // carries no code, so the listener cannot tell the two apart.
                if (image == null) {
                    imageListener.onError();
                    return;
                }
                int code = image.getErrorCode();
                if (code == 22000 || code == 50000) {
                    imageListener.onGetSplash(image);
                } else {
                    imageListener.onError();
                }
            }
        };
        DataRequestThreadPool.submit(job);
        return job;
    }

    /**
     * 启动大图数据回调函数
     * 
     */
    public interface SplashImageListener {
        /**
         * onGetSplash receives the parsed image only when its error code is one of the two
         * accepted values.
         */
        void onGetSplash(SplashImage image);
        void onError();
    }
}
