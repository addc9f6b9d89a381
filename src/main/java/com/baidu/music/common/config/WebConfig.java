/*
 * Builds the HTTP endpoint URLs the music app calls, plus a few string constants for hybrid pages,
 * mail, protocols and image suffixes. Most getters append a private query fragment such as
 * "method=...&format=json" to the shared prefix URL_PRE and return the result. The only shared
 * state is URL_PRE, which is public and mutable. It is read at each call, so assigning another
 * prefix moves every such getter to the new server at once. getAppUpdateUrl, getAppDownloadUrl and
 * getWebSearchSugUrl return fixed URLs that ignore URL_PRE.
 */
package com.baidu.music.common.config;

public class WebConfig {
	/**
	 * Private fragments like this hold only the method name and options, not a host. They reach
	 * callers only through a getter that prepends URL_PRE, so each must not start with "?" or "&".
	 */
	private static final String ADD_TING_AGE_URL = "method=baidu.ting.user.listenAge&format=json";

	/**
	 * Separator for callers that add their own parameters after a built URL, e.g. getSearchUrl() +
	 * AND + "key=value", since the fragments end without a trailing "&".
	 */
	public static final String AND = "&";

	/**
	 * A complete URL, not a fragment. getAppDownloadUrl returns it unchanged, so changing URL_PRE
	 * does not affect it.
	 */
	public static final String APP_DOWNLOAD_URL = "http://download.musicapp.example/cms/mobile/static/apk/Music_App.apk";

	/**
	 * Also complete and returned as is by getAppUpdateUrl. Its version option is part of the
	 * literal, not taken from PARAM_VERSION.
	 */
	public static final String APP_UPDATE_URL = "http://www.musicapp.example/mobile/app/app-android.apk?from=android&version=4.3.0";

	private static final String ARTIST_CHANNEL_URL = "method=baidu.ting.radio.getArtistChannelSong&format=json";

	/**
	 * Starting value of URL_PRE. It ends in "&" so a fragment beginning with "method=" appends
	 * directly, giving "...ting?from=android&version=4.3.0&method=...".
	 */
	private static final String BASE_URL = "http://api.musicapp.example/v1/restserver/ting?from=android&version=4.3.0&";

	private static final String CHECK_APP_VERSION_URL = "method=baidu.ting.user.checkSuggestVersion&format=json&from=android&version=4.3.0";
	/**
	 * Public but still a bare fragment. Used on its own it is not a URL; getDailyRecommendUrl
	 * prepends URL_PRE to it.
	 */
	public static final String DAILY_RECOMMEND_URL = "method=ting.baidu.plaza.recdaily&num=6";

	public static final String ENCRYPT_CODE = "ENCRYPT_CODE_PLACEHOLDER";

	private static final String EQUALIZER_REPLAY_URL = "method=baidu.ting.search.playback&format=json";

	private static final String FAV_CHANNEL_URL = "method=baidu.ting.radio.getFavoriteSong&format=json";
	private static final String GEDAN_PLAY = "method=baidu.ting.diy.addListenCount";

	private static final String GET_ALBUM_URL = "method=baidu.ting.album.getAlbumInfo&format=json";

	private static final String GET_ARTIST_ALBUM_URL = "method=baidu.ting.artist.getAlbumList&format=json&order=1";

	private static final String GET_ARTIST_MUSIC_URL = "method=baidu.ting.artist.getSongList&format=json&order=2";

	private static final String GET_ARTIST_URL = "method=baidu.ting.artist.getinfo&format=json";

	private static final String GET_DOWNLOAD_ENTRY_URL = "method=baidu.ting.song.down&format=json&from=android";

	private static final String GET_FAV_DOWNLOAD_ENTRY_URL = "method=baidu.ting.song.cloud&format=json&from=android";

	private static final String GET_FOCUS_LIST_URL = "method=baidu.ting.plaza.getFocusPic&format=json";

	private static final String GET_FRESH_MUSIC_URL = "method=baidu.ting.plaza.getNewSongs&format=json";

	private static final String GET_HOT_ARTIST_URL = "method=baidu.ting.artist.get72HotArtist&format=json&order=1";

	private static final String GET_MUSIC_URL = "method=baidu.ting.song.getInfos&format=json";

	private static final String GET_NEW_ALBUM_LIST_URL = "method=baidu.ting.plaza.getRecommendAlbum&format=json";

	private static final String GET_PALYLIST_CATEGORY_URL = "method=baidu.ting.diy.category";

	private static final String GET_PLAYLIST_LIST_CATEGORY_URL = "method=baidu.ting.diy.search";

	private static final String GET_PLAYLIST_LIST_URL = "method=baidu.ting.diy.gedan";

	public static final String GET_PLUGINS_URL = "method=baidu.ting.game.gamelist";

	private static final String GET_PUSH_MESSAGE_SONGS = "method=baidu.ting.user.getMessage";

	/**
	 * Same text as GET_TOP_ITEM_URL, so getRankDetailListUrl and getGetTopItemUrl return equal
	 * strings. Editing one constant does not change the other getter.
	 */
	private static final String GET_RANK_DETAIL_LIST_URL = "method=baidu.ting.billboard.billList&format=json";

	private static final String GET_RANK_LIST_URL = "method=baidu.ting.billboard.billCategory&format=json";

	/**
	 * Same method as SEARCH_HOTLIST_URL, but without paging. SEARCH_HOTLIST_URL pins order=1,
	 * offset=0 and limit=5, i.e. the first five results.
	 */
	private static final String GET_SINGER_LIST_URL = "method=baidu.ting.artist.getList&format=json";

	private static final String GET_SONGLIST_URL = "method=baidu.ting.diy.gedanInfo&format=json";

	private static final String GET_SPLASH_IMAGE_URL = "method=baidu.ting.active.start";
	private static final String GET_TINGPLAZA_HOMEPAGE_LIST_URL = "method=baidu.ting.plaza.getPartDesc&format=json";

	private static final String GET_TOPIC_LIST_URL = "method=baidu.ting.diy.getOfficialDiyList&format=json&ver=2&type=1";

	private static final String GET_TOPIC_URL = "method=baidu.ting.diy.getSongFromOfficalList&format=json&ver=2";

	private static final String GET_TOP_ITEM_URL = "method=baidu.ting.billboard.billList&format=json";

	private static final String GET_TOP_LIST_URL = "method=baidu.ting.billboard.catalog&format=json";

	private static final String GET_VOICE_ALL_PHASE_LIST_URL = "method=baidu.ting.game.catalog";

	private static final String GET_VOICE_ONE_PHASE_LIST_URL = "method=baidu.ting.game.gamedetail";

	private static final String GET_VOICE_RECODER_SEND_URL = "method=baidu.ting.game.gameplay";

	public static final String HOTLIST_RECOMMEND_URL = "method=baidu.ting.diy.gedanHot";

	/** Hybrid 页面用到的参数 */
	public static final String HYBRID_ACTION = "action";
	public static final String HYBRID_ARGS = "args";
	/**
	 * These three values include the "://" separator, unlike the PROTOCOL_ names further down,
	 * which are bare scheme words.
	 */
	public static final String HYBRID_BROWSER = "browser://";
	public static final String HYBRID_HTTP = "http://";
	public static final String HYBRID_HTTPS = "https://";
	public static final String HYBRID_TYPE = "type";
	public static final String HYBRID_URI = "uri";

	public static final String IMAGE = "image";

	private static final String LOCAL_PERSON_PHOTO_URL = "method=baidu.ting.search.getPhotoInfos&format=json";

	/**
	 * Each MAIL_ key ends in "=", so the value is appended directly, and pairs are joined with
	 * AND.
	 */
	public static final String MAIL_BODY = "body=";

	public static final String MAIL_SUBJECT = "subject=";

	public static final String MAIL_TO = "to=";

	/**
	 * Has the same text as BASE_URL. This and the other *_URL_PRE constants end in the same
	 * "from=android&version=4.3.0&" query, so any of them can serve as URL_PRE and the fragments
	 * still concatenate correctly.
	 */
	public static final String ONLINE_URL_PRE = "http://api.musicapp.example/v1/restserver/ting?from=android&version=4.3.0&";

	/**
	 * PARAM_FROM and PARAM_VERSION each carry a trailing "&", matching the way the prefixes end.
	 */
	private static final String PARAM_FROM = "from=android&";
	private static final String PARAM_VERSION = "version=4.3.0&";

	private static final String PERSONAL_CHANNEL_URL = "method=baidu.ting.radio.serv&format=json";

	/**
	 * Suffixes include the leading dot, so they compare directly against the end of a file name or
	 * URL.
	 */
	public static final String POSTFIX_BMP = ".bmp";

	public static final String POSTFIX_JPG = ".jpg";

	public static final String POSTFIX_PNG = ".png";

	public static final String POST_USERBEHAIOR_LOG = "method=baidu.ting.log.userbehavior_api";

	/**
	 * Scheme names without the ":" separator. SEMICOLON holds ":" for joining a scheme to what
	 * follows.
	 */
	public static final String PROTOCOL_GEO = "geo";

	public static final String PROTOCOL_MAIL = "mailto";

	public static final String PROTOCOL_SMS = "sms";

	public static final String PROTOCOL_TEL = "tel";

	private static final String PUBLIC_CHANNEL_URL = "method=baidu.ting.radio.getChannelSong&format=json";

	/**
	 * Same path and query as BASE_URL on a different host. Assigned to URL_PRE, it redirects every
	 * prefixed getter there.
	 */
	public static final String QA_URL_PRE = "http://203.0.113.82/v1/restserver/ting?from=android&version=4.3.0&";

	private static final String RADIO_LIST_URL = "method=baidu.ting.radio.getCategoryList&format=json";

	private static final String RADIO_PLAYACTION = "method=baidu.ting.radio.playAction&format=json";

	/**
	 * RD_TEST_URL_PRE ends in ":" and this part starts with "/", so a port goes between them.
	 * RD_TEST_URL_PRE + "8088" + RD_TEST_URL_POST equals RD_URL_PRE.
	 */
	public static final String RD_TEST_URL_POST = "/v1/restserver/ting?from=android&version=4.3.0&";

	public static final String RD_TEST_URL_PRE = "http://test03.musicapp.example:";

	public static final String RD_URL_PRE = "http://test03.musicapp.example:8088/v1/restserver/ting?from=android&version=4.3.0&";

	private static final String REG_UC_URL = "method=baidu.ting.user.registToUC";

	private static final String SEARCH_HOTLIST_URL = "method=baidu.ting.artist.getList&format=json&order=1&offset=0&limit=5";

	private static final String SEARCH_LYRIC_PIC = "method=baidu.ting.search.lrcpic&format=json";

	private static final String SEARCH_LYRIC_URL = "method=baidu.ting.search.lrcys&format=json";

	private static final String SEARCH_SUGGESTION_URL = "method=baidu.ting.search.catalogSug&format=json";

	private static final String SEARCH_URL = "method=baidu.ting.search.common&format=json";

	public static final String SEMICOLON = ":";

	/**
	 * Ends right after "?" with no from or version options. A fragment appended here would need
	 * its own, unlike with URL_PRE.
	 */
	private static final String SERVER = "http://api.musicapp.example/v1/restserver/ting?";

	/**
	 * Different path from the other prefixes, but the same trailing query ending in "&", so
	 * fragments still append.
	 */
	public static final String UNUSUAL_QA_URL_PRE = "http://10.237.4.63:8888/tdplat/ting?from=android&version=4.3.0&";

	public static final String URL = "url";

	private static final String URL_ADD_MUSIC_TO_FAVORITES = "method=baidu.ting.favorite.addSongFavorites&format=json&listId=0";

	/**
	 * A complete URL that already names its method. No getter here builds on it, and it ignores
	 * URL_PRE.
	 */
	public static final String URL_FEEDBACK = "http://api.musicapp.example/v1/restserver/ting?from=android&method=baidu.ting.feedback.info";

	private static final String URL_GET_CLOUD_FAVORITE_MUSIC_LIST = "method=baidu.ting.favorite.getCollectSong&format=json";

	private static final String URL_GET_CUSTOM_MUSIC = "method=ting.baidu.diy.getPlaylist&with_song=1&format=json";
	/**
	 * with_song=0 lists playlists without songs. URL_GET_CUSTOM_MUSIC uses with_song=1 for a
	 * single playlist with its songs.
	 */
	private static final String URL_GET_CUSTOM_MUSIC_LIST = "method=ting.baidu.diy.getPlaylists&with_song=0&&page_size=20&format=json";

	private static final String URL_GET_SOFTWARE_RECOMMEND = "method=baidu.ting.plaza.recommend";
	private static final String URL_GET_USER_INFO = "method=baidu.ting.user.getUserBaseInfo&format=json";
	private static final String URL_OP_ACTIVITY = "method=baidu.ting.plaza.active";
	private static final String URL_REMOVE_FAVORITES_LIST = "method=baidu.ting.diy.delList&format=json";

	private static final String URL_REMOVE_MUSIC_FROM_FAVORITES = "method=baidu.ting.favorite.delCollectSong&format=json&listId=0";
	private static final String URL_REMOVE_MUSIC_FROM_FAVORITES_LIST = "method=baidu.ting.diy.delListSong&format=json";

	private static final String URL_SAVE_FAVORITES_LIST = "method=baidu.ting.diy.saveList&format=json";
	private static final String URL_USER_DOWNLOAD_MUSIC = "method=baidu.ting.user.down&format=json";

	/**
	 * Points at a separate suggestion service. getWebSearchSugUrl returns it unchanged, so URL_PRE
	 * does not affect it.
	 */
	public static final String WEB_SUG_BASE_URL = "http://m.search.example/su?from=APP_ID_PLACEHOLDER";

	/**
	 * The one mutable field. Getters concatenate it at call time instead of caching the result.
	 * URLs built before a reassignment keep the old host, and later calls pick up the new one.
	 */
	public static String URL_PRE = BASE_URL;

	public static String getUrlPre() {
		// Returns whatever prefix is current, which is BASE_URL until some caller assigns another
		// value.
		return URL_PRE;
	}
	
	public static String getAppUpdateUrl() {
		return APP_UPDATE_URL;
	}
	
	public static String getAppDownloadUrl() {
		return APP_DOWNLOAD_URL;
	}
	
	public static String getDailyRecommendUrl() {
		// With the starting prefix this yields BASE_URL followed by
		// "method=ting.baidu.plaza.recdaily&num=6".
		return URL_PRE + DAILY_RECOMMEND_URL;
	}

	public static String getHotListRecommendUrl() {
		return URL_PRE + HOTLIST_RECOMMEND_URL;
	}
	
	public static String getCheckAppVersionUrl() {
		return URL_PRE + CHECK_APP_VERSION_URL;
	}
	public static String getGetTingplazaHomepageListUrl() {
		return URL_PRE + GET_TINGPLAZA_HOMEPAGE_LIST_URL;
	}

	public static String getGetFreshMusicUrl() {
		return URL_PRE + GET_FRESH_MUSIC_URL;
	}

	public static String getGetNewAlbumListUrl() {
		return URL_PRE + GET_NEW_ALBUM_LIST_URL;
	}

	public static String getGetFocusListUrl() {
		return URL_PRE + GET_FOCUS_LIST_URL;
	}

	public static String getWebPushSongsUrl() {
		return URL_PRE + GET_PUSH_MESSAGE_SONGS;
	}

	public static String getRegUCUrl() {
		return URL_PRE + REG_UC_URL;
	}

	public static String getGetAlbumUrl() {
		return URL_PRE + GET_ALBUM_URL;
	}

	public static String getGetTopicListUrl() {
		return URL_PRE + GET_TOPIC_LIST_URL;
	}

	public static String getGetPlaylistListUrl() {
		return URL_PRE + GET_PLAYLIST_LIST_URL;
	}

	public static String getGetPlaylistListCategoryUrl() {
		return URL_PRE + GET_PLAYLIST_LIST_CATEGORY_URL;
	}

	public static String getGetPlaylistCategoryUrl() {
		return URL_PRE + GET_PALYLIST_CATEGORY_URL;
	}

	public static String getGetTopicUrl() {
		return URL_PRE + GET_TOPIC_URL;
	}

	public static String getGetTopListUrl() {
		return URL_PRE + GET_TOP_LIST_URL;
	}

	public static String getGetTopItemUrl() {
		// Returns the same string as getRankDetailListUrl, because the two fragments are
		// identical.
		return URL_PRE + GET_TOP_ITEM_URL;
	}

	public static String getGetHotArtistUrl() {
		return URL_PRE + GET_HOT_ARTIST_URL;
	}



	public static String getGetArtistAlbumUrl() {
		return URL_PRE + GET_ARTIST_ALBUM_URL;
	}

	public static String getGetArtistMusicUrl() {
		return URL_PRE + GET_ARTIST_MUSIC_URL;
	}

	public static String getGetArtistUrl() {
		return URL_PRE + GET_ARTIST_URL;
	}

	public static String getGetMusicUrl() {
		return URL_PRE + GET_MUSIC_URL;
	}

	public static String getGetDownloadEntryUrl() {
		return URL_PRE + GET_DOWNLOAD_ENTRY_URL;
	}

	public static String getGetFavDownloadEntryUrl() {
		return URL_PRE + GET_FAV_DOWNLOAD_ENTRY_URL;
	}



	public static String getSearchUrl() {
		// WebConfig.URL_PRE is the same static field as bare URL_PRE in the other getters, so the
		// search URLs follow reassignment like the rest.
		return WebConfig.URL_PRE + SEARCH_URL;
	}

	public static String getSearchLyricUrl() {
		return WebConfig.URL_PRE + SEARCH_LYRIC_URL;
	}

	public static String getSearchSuggestionUrl() {
		return WebConfig.URL_PRE + SEARCH_SUGGESTION_URL;
	}

	public static String getWebSearchSugUrl() {
		// Independent of URL_PRE. Suggestion requests keep their host even when API calls are
		// redirected to another prefix.
		return WEB_SUG_BASE_URL;
	}

	public static String getSearchHotlistUrl() {
		// Fixed to offset 0 and limit 5, so it always asks for the first five artists. Paging
		// needs extra parameters appended with AND.
		return WebConfig.URL_PRE + SEARCH_HOTLIST_URL;
	}

	public static String getUrlGetUserInfo() {
		return URL_PRE + URL_GET_USER_INFO;
	}

	public static String getUrlGetCloudFavoriteMusicList() {
		return URL_PRE + URL_GET_CLOUD_FAVORITE_MUSIC_LIST;
	}

	public static String getUrlAddMusicToFavorites() {
		return WebConfig.URL_PRE + WebConfig.URL_ADD_MUSIC_TO_FAVORITES;
	}

	public static String getUrlRemoveMusicFromFavorites() {
		return URL_PRE + URL_REMOVE_MUSIC_FROM_FAVORITES;
	}

	public static String getUrlRemoveMusicFromFavoritesList() {
		return WebConfig.URL_PRE + WebConfig.URL_REMOVE_MUSIC_FROM_FAVORITES_LIST;
	}

	public static String getUrlRemoveFavoritesList() {
		return URL_PRE + URL_REMOVE_FAVORITES_LIST;
	}

	public static String getUrlSaveFavoritesList() {
		return WebConfig.URL_PRE + WebConfig.URL_SAVE_FAVORITES_LIST;
	}

	public static String getUrlGetCustomMusicList() {
		// Returns one page of at most 20 playlists without their songs. Per-playlist songs come
		// from getUrlGetCustomMusic.
		return URL_PRE + URL_GET_CUSTOM_MUSIC_LIST;
	}

	public static String getUrlGetCustomMusic() {
		return URL_PRE + URL_GET_CUSTOM_MUSIC;
	}

	/**
	 * 获取电台列表
	 * 
	 * @return
	 */
	public static String getRadioListUrl() {
		return URL_PRE + RADIO_LIST_URL;
	}

	/**
	 * 获取均衡器列表
	 * 
	 * @return
	 */
	public static String getEqualizerListUrl() {
		// Built from the search playback fragment, the same service family as the lyric search
		// getters.
		return URL_PRE + EQUALIZER_REPLAY_URL;
	}

	/**
	 * 获取公共频道列表
	 * 
	 * @return
	 */
	public static String getPublicChannelUrl() {
		return URL_PRE + PUBLIC_CHANNEL_URL;
	}

	/**
	 * 获取艺人频道列表
	 * 
	 * @return
	 */
	public static String getArtistChannelUrl() {
		return URL_PRE + ARTIST_CHANNEL_URL;
	}

	/**
	 * 获取私人频道列表
	 * 
	 * @return
	 */
	public static String getPersonalChannelUrl() {
		return URL_PRE + PERSONAL_CHANNEL_URL;
	}

	/**
	 * 增加听龄
	 * 
	 * @return
	 */
	public static String getAddTingAgeUrl() {
		// The fragment carries format=json, so the response is requested as JSON like most getters
		// here.
		return URL_PRE + ADD_TING_AGE_URL;
	}

	/**
	 * 获取收藏频道列表
	 * 
	 * @return
	 */
	public static String getFavChannelUrl() {
		return URL_PRE + FAV_CHANNEL_URL;
	}

	/**
	 * 获取本地歌曲的歌手图片信息
	 * 
	 * @return
	 */
	public static String getLocalPersonPhotoUrl() {
		return URL_PRE + LOCAL_PERSON_PHOTO_URL;
	}

	public static String getSearchLyricPic() {
		// Uses the lyric-and-picture search method, unlike getSearchLyricUrl, which uses the
		// lyric-only one.
		return URL_PRE + SEARCH_LYRIC_PIC;
	}


	/**
	 * 获取推荐软件列表
	 * 
	 * @return
	 */
	public static String getSoftwareRecommendUrl() {
		return URL_PRE + URL_GET_SOFTWARE_RECOMMEND;
	}


	/**
	 * 获取运营活动
	 * 
	 * @return
	 */
	public static String getOpActivity() {
		return URL_PRE + URL_OP_ACTIVITY;
	}

	/**
	 * 获取歌单详细
	 * 
	 * @return
	 */
	public static String getSonglistUrl() {
		return URL_PRE + GET_SONGLIST_URL;
	}

	/**
	 * 获取榜单分类
	 * 
	 * @return
	 */
	public static String getRankListUrl() {
		return URL_PRE + GET_RANK_LIST_URL;
	}

	/**
	 * 获取榜单歌曲列表
	 * 
	 * @return
	 */
	public static String getRankDetailListUrl() {
		// Equal to getGetTopItemUrl's result. Callers may use either.
		return URL_PRE + GET_RANK_DETAIL_LIST_URL;
	}

	/**
	 * 获取歌手列表
	 * 
	 * @return
	 */
	public static String getArtistListUrl() {
		return URL_PRE + GET_SINGER_LIST_URL;
	}

	/**
	 * 获取闪屏图片
	 * 
	 * @return
	 */
	public static String getSplashImageUrl() {
		// This fragment has no format option, so the server's default format applies. The same
		// holds for the playlist, voice, plugin and log fragments.
		return URL_PRE + GET_SPLASH_IMAGE_URL;
	}

	/**
	 * 歌单播放加一
	 * 
	 * @return
	 */
	public static String getGedanPlayUrl() {
		// The fragment adds no playlist id. Callers must append that parameter with AND before
		// sending.
		return URL_PRE + GEDAN_PLAY;
	}

	/*
	 * 语音相关
	 */

	/**
	 * get voice url
	 * 
	 * @return
	 */
	public static String getAllPhaseListURl() {
		// The three voice getters differ only in the game method named: catalog for all phases,
		// gamedetail for one and gameplay for sending a recording.
		return URL_PRE + GET_VOICE_ALL_PHASE_LIST_URL;
	}

	/*
	 * 语音相关
	 */
	/**
	 * get voice url
	 * 
	 * @return
	 */
	public static String getOnePhaseListURl() {
		return URL_PRE + GET_VOICE_ONE_PHASE_LIST_URL;
	}

	/*
	 * 语音相关
	 */
	/**
	 * get voice url
	 * 
	 * @return
	 */
	public static String getVoiceReslutURl() {
		return URL_PRE + GET_VOICE_RECODER_SEND_URL;
	}

	public static String getRadioPlayAction() {
		return URL_PRE + RADIO_PLAYACTION;
	}

	/**
	 * 上传dump
	 * 
	 * @return
	 */
	public static String getCrashServerUrl() {
		// The method is written inline rather than as a constant, but it still gets the current
		// URL_PRE.
		return URL_PRE + "method=baidu.ting.feedback.crash";
	}

	/**
	 * 获取游戏插件列表
	 * 
	 * @return
	 */
	public static String getPluginsUrl() {
		// GET_PLUGINS_URL is also public, so code reading it directly gets the fragment without
		// any prefix.
		return URL_PRE + GET_PLUGINS_URL;
	}

	/**
	 * 从服务器获取客户端配置
	 * 
	 * @return
	 */
	public static String getAppConfigServerUrl() {
		// Inline fragment like the crash URL. It follows URL_PRE, so the configuration is fetched
		// from whichever server is current.
		return URL_PRE + "method=baidu.ting.user.config";
	}

	/**
	 * 分析本地歌曲
	 * 
	 * @return
	 */
	public static String getLocalMusicAnalyzerUrl() {
		// Inline fragment with no format option, built on the current prefix.
		return URL_PRE + "method=baidu.ting.feedback.song";
	}


	/**
	 * 上传用户行为日志
	 * 
	 * @return
	 */
	public static String getUserBehaviorLogUrl() {
		// POST_USERBEHAIOR_LOG is public as well. Only this getter adds the prefix.
		return URL_PRE + POST_USERBEHAIOR_LOG;
	}

	/**
	 * 用户下载歌曲
	 * 
	 * @return
	 */
	public static String getUserDownUrl(){
		// Unlike getGetDownloadEntryUrl, this uses the user down method and does not add
		// from=android a second time.
		return URL_PRE + URL_USER_DOWNLOAD_MUSIC;
	}
}
