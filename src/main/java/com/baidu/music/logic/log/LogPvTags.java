/*
 * Collects the short string codes that tag page-view and click counts; each is a public static
 * final String with no behavior. The codes are grouped by screen: tabs (tab0 to tab4), toplists (a
 * and a with a number), play sources, search, player, local music, quit dialog, sharing, push,
 * login, equalizer, and edit-mode download and collect. Single-song play codes start with s and
 * play-all codes with a on the same stem, as in stop and atop or snew and anew. In the edit-mode
 * groups the trailing digit follows the type number in each comment, so dll4 and favl4 are both
 * type 4.
 */
package com.baidu.music.logic.log;

/**
 * Pv数据常量类
 * 
 */
public class LogPvTags {

	/**
	 * 推荐数据---new0
	 */
	public static final String PV_NEW_ALBUM_MORE = "new0";

	/**
	 * 推荐数据---get0
	 */
	public static final String PV_WEB_PUSH = "get0";

	/**
	 * 主页图片第一个--点击
	 */
	public static final String PV_HOMEPAGE_PIC_1 = "e0";

	/**
	 * 主页图片第二档--点击
	 */
	public static final String PV_HOMEPAGE_PIC_2 = "e1";
	
	/**
	 * Mini播放界面
	 */
	public static final String PV_MINI = "mini0";
	
	/**
	 * 音乐人电台
	 */
	public static final String PV_MUSIC_PERSON_RADIO = "artist";
	
	/**
	 * Code ald has no comment of its own. It sits between the artist radio code and the tab codes,
	 * and by its name it counts starts from ALADIN rather than clicks on a screen.
	 */
	public static final String PV_START_FROM_ALADIN = "ald";

	/* banner点击 */
	/** tab=推荐 */
	public static final String PV_TAB_RECOMM = "tab0";
	/** tab=排行榜 */
	public static final String PV_TAB_RANK_LIST = "tab1";
	/** tab=歌单 */
	public static final String PV_TAB_GEDAN = "tab2";
	/** tab=歌手 */
	public static final String PV_TAB_SINGER = "tab3";
	/** tab=电台 */
	public static final String PV_TAB_RADIO = "tab4";

	/** 个人电台 */
	public static final String PV_PERSONAL_RADIO = "p";

	/**
	 * 随机电台
	 */
	public static final String PV_RANDOM_TING_RADIO = "rradio";

	/** 热门歌手 */
	public static final String PV_HOT_SINGER = "c";

	/** 铃声点击 */
	public static final String PV_RING_CLICK = "r";

	/** 新歌速递 */
	public static final String PV_NEW_SONGS = "d";

	/** 最新专辑 */
	public static final String PV_NEW_ALBUM = "e";

	/** 热门榜单 */
	public static final String PV_HOT_LIST = "hl";

	/** 最新榜单预览 */
	public static final String PV_TOPLIST = "a";
	/** 最新榜单 */
	public static final String PV_TOPLIST_NEW = "a0";
	/** 热门榜单 */
	public static final String PV_TOPLIST_HOT = "a1";
	/** billboard榜单 */
	public static final String PV_TOPLIST_BILLBOARD = "a8";
	/** hito榜单 */
	public static final String PV_TOPLIST_HITO = "a9";
	/** ktv榜单 */
	public static final String PV_TOPLIST_KTV = "a10";
	/** 焦点榜单 */
	public static final String PV_TOPLIST_FOCUS = "a11";

	/**
	 * 播放歌曲，按歌曲来源统计
	 */
	/* 从榜单点击播放 */
	public static final String PV_TOP_SINGLE_PLAY = "stop";
	/* 从歌手点击播放 */
	public static final String PV_ARTIST_SINGLE_PLAY = "sartist";
	/* 从专辑点击播放 */
	public static final String PV_ALBUM_SINGLE_PLAY = "salbum";
	/* 新歌速递单曲播放 */
	public static final String PV_NEW_SONGS_SINGLE_PLAY = "snew";
	/* 专题单曲播放 */
	public static final String PV_TOPIC_SINGLE_PLAY = "stopic";

	/* 直接从榜单点击播放-全部播放 */
	public static final String PV_TOP_ALL_PLAY = "atop";
	/* 直接从歌手点击播放-全部播放 */
	public static final String PV_ARTIST_ALL_PLAY = "aartist";
	/* 直接从专辑点击播放-全部播放 */
	public static final String PV_ALBUM_ALL_PLAY = "aalbum";
	/* 新歌速递全部播放 */
	public static final String PV_NEW_SONGS_ALL_PLAY = "anew";
	/* 专题全部播放 */
	public static final String PV_TOPIC_ALL_PLAY = "atopic";
	/* 最新专辑详情 */
	public static final String PV_NEW_ALBUM_DETAIL = "et";
	/* 热门歌手详情 */
	public static final String PV_SINGER_DETAILS = "ct";
	/* 专题详情 */
	public static final String PV_DIY_ALBUM_DETAIL = "ft";
	/* Sing A~Z */
	public static final String PV_SING_A_Z = "sc";

	/* 红心电台 */
	public static final String PV_RED_HEART_RADIO = "redheart";

	/** 专题 */
	public static final String PV_DIY_ALBUM = "f";

	/**
	 * 我的音乐页面-播放歌手里的红心歌曲
	 */
	public static final String PV_PLAY_FROM_FAV = "myfavo";

	/**
	 * 播放歌手，本地列表页中的数据量
	 */
	public static final String PV_PLAY_FAV_LOCAL = "pfavs";

	/**
	 * 播放歌手，本地列表页中的数据量
	 */
	public static final String PV_PLAY_FAVLIST_LOCAL = "pfavl";
	/**
	 * 播放来自列表中的歌曲数量
	 */
	public static final String PV_PLAY_FROM_SONGLIST = "singlist";

	/** 推送播放 */
	public static final String PV_PUSH_ONLINE_PLAY = "push_p";
	/** 推送搜索 */
	public static final String PV_PUSH_SEARCH = "push_s";
	/** 推送下载 */
	public static final String PV_PUSH_DOWNLOAD = "push_dl";
	/** 推送本地播放 */
	public static final String PV_PUSH_LOCAL_PLAY = "push_lp";

	/* 歌单分类 */
	public static final String PV_GEDAN_CATEGORY = "plc";

	/** 搜索 */
	public static final String PV_SEARCH_ARTIST = "ssinger";
	/**
	 * Album search code, paired with PV_SEARCH_ARTIST above. Its value is the same string as
	 * PV_ALBUM_SINGLE_PLAY.
	 */
	public static final String PV_SEARCH_ALBUM = "salbum";
	/** 搜索-更多点击 */
	public static final String PV_SEARCH_MORE_CLICK = "s0";
	/** 搜索-结果点击 */
	public static final String PV_SEARCH_RESULT_CLICK = "s1";
	/** 搜索-首个结果点击 */
	public static final String PV_SEARCH_FIRST_RESULT_CLICK = "s2";
	/** 搜索-非歌曲结果点击 */
	public static final String PV_SEARCH_UNSONG_RESULT_CLICK = "s3";
	/** 搜索-建议点击 */
	public static final String PV_SEARCH_SUGG_CLICK = "s4";

	/** 播放器页面 */
	/* 播放器 - 播放器相关专辑 */
	public static final String PV_PLAYING_ALBUM = "albumrela";
	/* 播放器 - 播放器相关歌手 */
	public static final String PV_PLAYING_SINGER = "singrela";
	/* 播放器-添加至 */
	public static final String PV_PLAYING_ADD_TO = "pa";
	/* 播放器-喜欢 */
	public static final String PV_PLAYING_CLOUD = "pc";
	/* 播放器-下载 */
	public static final String PV_PLAYING_DOWNLOAD = "pd";
	/* 播放器-滑上去展示信息 */
	public static final String PV_PLAYING_SHOWOPTION = "pw";
	/**
	 * 播放器第一个页面单曲展示
	 */
	public static final String PV_PLAYING_VIEW_SHORT = "pvs";

	/**
	 * 播放器第一个页面歌单展示
	 */
	public static final String PV_PLAYING_VIEW_LONG = "pvl";

	/**
	 * 播放器第一个页面转向播放列表次数
	 */
	public static final String PV_PLAYING_LISTVIEW = "pp0";
	/**
	 * 播放器第一个页面转向歌词的次数
	 */
	public static final String PV_PLAYING_LYRICVIEW = "pp1";
	/**
	 * 在线歌曲播放次数/结束播放次数
	 */
	public static final String PV_PLAY_ONLINE_SONG = "os";

	/**
	 * 播放本地歌曲
	 */
	public static final String PV_PLAY_LOCAL_SONG = "ls";

	/** 播放管理--经常播放歌单 */
	public static final String PV_RECENT = "rp";
	/** 播放管理--播放本地歌曲 */
	public static final String PV_PLAY_LOCAL_LIST = "plsl";
	/** 自定义列表 */
	public static final String PV_CUSTOM_LIST = "pl0";
	/** 本地播放列表数量 */
	public static final String PV_LOCAL_PLAYLIST_NUM = "pl1";
	/**
	 * 点击播放器 “添加到” - “播放列表”
	 */
	public static final String PV_LIST_ADD_SONG = "pl2";

	/**
	 * 通过播放器将歌曲添加到歌单里面
	 */
	public static final String PV_ADD_SONG_TO_LIST = "pl3";
	/**
	 * 播放器新增播放模式选择的点击数
	 */
	public static final String PV_PLAYING_PLAY_MODE = "pm";

	/**
	 * 播放器点击“新版播放器”按钮后转向新版播放器的次数。
	 */
	public static final String PV_PLAYING_OPTION = "pm1";

	/**
	 * 播放管理 -- 最近添加
	 */
	public static final String PV_LOCAL_RECENT_ADD = "lca";
	/**
	 * 播放管理 -- 最近播放
	 */
	public static final String PV_LOCAL_RECENT_PLAY = "lcp";
	/**
	 * 播放管理 -- 默认播放列表
	 */
	public static final String PV_LOCAL_DEFAULT_LIST = "ldlt";
	/**
	 * 播放管理 -- 我的收藏
	 */
	public static final String PV_LOCAL_FAV = "lfv";

	/* 本地音乐页面 */
	public static final String PV_LOCAL_ALL = "la";
	/**
	 * Album view code on the local music page, in the same group as la above. The next four codes
	 * likewise have no comments of their own.
	 */
	public static final String PV_LOCAL_ALBUM = "lalm";
	/**
	 * Artist view code on the local music page. The name is spelled ARTRIST and is kept as
	 * written.
	 */
	public static final String PV_LOCAL_ARTRIST = "lart";
	/**
	 * Folder view code on the local music page.
	 */
	public static final String PV_LOCAL_FOLDER = "lf";
	/**
	 * Sort-order code; by its name it counts alphabetical ordering on the local music page.
	 */
	public static final String PV_LOCAL_ORDER_ALPHA = "sa";
	/**
	 * Sort-order code paired with sa; by its name it counts ordering by time.
	 */
	public static final String PV_LOCAL_ORDER_TIME = "st";

	/**
	 * 编辑
	 */
	public static final String PV_EDIT = "edt";

	/** 下载 */
	public static final String PV_DOWNLOAD = "dp";

	/** 收藏 */
	public static final String PV_FAV = "fp";

	/** 连接成功 */
	public static final String PV_CONNECT_SUCCESS = "ps";

	/** 连接失败 */
	public static final String PV_CONNECT_FAIL = "pf";

	/** 转到列表点击 */
	public static final String PV_TOLIST_CLICK = "tolist";

	/**
	 * 歌词按钮上移按钮点击统计
	 */
	public static final String PV_LYRIC_BUTTON_CLICK = "lc0";
	/**
	 * 歌词滚动上移点击统计
	 */
	public static final String PV_LYRIC_SCROLL_CLICK = "lc1";

	/**
	 * 播放器-滑上去-本地歌词-搜索歌词
	 */
	public static final String PV_PLAYING_SEARCH_LYRIC = "spl";
	/**
	 * 分享
	 */
	public static final String PV_PLAYING_SHARE = "psh";

	/**
	 * Code scan has no comment of its own. Its value is a plain word, like the share channel codes
	 * below, rather than a short abbreviation.
	 */
	public static final String PV_SCAN_CLICK = "scan";
	/**
	 * 本地列表统计
	 */
	public static final String PV_LOCAL_LIST = "llp";

	/**
	 * 退出对话框-确认退出
	 */
	public static final String PV_QUITDIALOG_CONFIRM = "qdq";
	/**
	 * 取消关闭APP
	 */
	public static final String PV_QUITDIALOG_CANCEL = "qdc";

	/**
	 * 退出对话框-最小化
	 */
	public static final String PV_QUITDIALOG_MINI = "qdm";

	// 分享
	/**
	 * 朋友分享
	 */
	public static final String PV_FRIENDES_SHARE = "friends";
	/**
	 * 微信
	 */
	public static final String PV_WECHAT_SHARE = "wechat";
	/**
	 * 人人
	 */
	public static final String PV_RENREN_SHARE = "renren";
	/**
	 * 新浪
	 */
	public static final String PV_SINA_SHARE = "sina";

	// ////////////////////////////消息推送
	/**
	 * 消息推送，点击尝试
	 */
	public static final String PV_MESSAGE_CLICK = "push";
	/**
	 * 消息推送，接受到推送消息
	 */
	public static final String PV_MESSAGE_RECEIVE = "push_re";

	// //////////// 登录统计//////////////
	/**
	 * 主动登录
	 */
	public static final String PV_INITIATIVE_LOGIN = "pv2";
	/**
	 * 分享登录
	 */
	public static final String PV_SHARE_LOGIN = "pv3";

	// //////////////////////////// 夜间点击数

	/**
	 * 夜间模式点击数
	 */
	public static final String PV_NIGHT_MODE_CLICK = "nmc";

	/**
	 * 番茄 - 唱一唱
	 */
	public static final String PV_GOODVOICE_WIFI_SING = "wcvg1";

	/**
	 * 番茄 - 在线唱歌
	 */
	public static final String PV_GOODVOICE_NOWIFI_SING = "wcvg2";
	/**
	 * Share codes for the same feature as PV_GOODVOICE_WIFI_SING and PV_GOODVOICE_NOWIFI_SING. All
	 * four start with cvg and differ only in their last two letters, one per channel.
	 */
	public static final String PV_GOODVOICE_FRIENDES_SHARE = "cvgpy";
	/**
	 * Named for the same channel as PV_WECHAT_SHARE.
	 */
	public static final String PV_GOODVOICE_WECHAT_SHARE = "cvgwx";
	/**
	 * Named for the same channel as PV_SINA_SHARE.
	 */
	public static final String PV_GOODVOICE_SINA_SHARE = "cvgxl";
	/**
	 * Named for the same channel as PV_RENREN_SHARE.
	 */
	public static final String PV_GOODVOICE_RENREN_SHARE = "cvgrr";

	/* 摇一摇听歌 */
	public static final String PV_SHAKE_MUSIC = "shakem";

	/** 随机播放 */
	public static final String PV_RANDOM_PALY = "sf";
	/**
	 * 状态栏播放暂停按钮点击
	 */
	public static final String PV_MINIBAR_PLAY_PAUSE = "pbtn";
	/**
	 * 状态栏播放下一曲按钮点击
	 */
	public static final String PV_MINIBAR_NEXT = "nxtbtn";
	/**
	 * 状态栏播放上一曲按钮点击
	 */
	public static final String PV_MINIBAR_PRE = "mpre";
	/**
	 * 状态栏播放列表按钮点击
	 */
	public static final String PV_MINIBAR_PLAYLIST = "npl";
	/**
	 * 当前播放专辑按钮点击
	 */
	public static final String PV_PLAYING_ALBUMVIEW = "pp2";
	/**
	 * 播放器外放歌词来回拖动统计
	 */
	public static final String PV_PLAYING_LYRIC_SEEK = "pdr";
	/**
	 * 播放器均衡器按钮点击
	 */
	public static final String PV_PLAYING_EQUALIZER = "pj";

	/** 离线均衡 点击后出现列表的次数 */
	public static final String PV_EQUALIZER_CLICK = "eq";

	/** 离线均衡使用的方式统计 */
	public static final String PV_LOCAL_EQUALIZER_PLAYED_NUM = "eqsl";

	/**
	 * 在线播放时的均衡使用数
	 */
	public static final String PV_ONLINE_EQUALIZER_PLAYED_NUM = "eqson";
	/**
	 * 有线设备使用数
	 */
	public static final String PV_WIRE_LINE_USE_NUM = "dri_wire";

	/**
	 * 编辑模式中的‘下载’ 类型1：下载专辑的歌
	 */
	public static final String PV_DOWNLOAD_ALBUM = "dll1";
	/**
	 * 编辑模式中的‘下载’ 类型3：从艺术家进行下载
	 */
	public static final String PV_DOWNLOAD_SINGER = "dll3";
	/**
	 * 编辑模式中的‘下载’ 类型4：从歌单进行下载
	 */
	public static final String PV_DOWNLOAD_GEDAN = "dll4";

	/**
	 * 编辑模式中的‘收藏’ 类型1：收藏专辑的歌
	 */
	public static final String PV_FAV_ALBUM = "favl1";
	/**
	 * 编辑模式中的‘收藏’ 类型3：从艺术家进行收藏
	 */
	public static final String PV_FAV_SINGER = "favl3";
	/**
	 * 编辑模式中的‘收藏’ 类型4：从歌单进行收藏
	 */
	public static final String PV_FAV_GEDAN = "favl4";
	
	/**
	 * 识别歌曲统计
	 */
	public static final String PV_SONG_RECOGNITION = "tgsq_1";
	/**
	 * 自动播放识别的歌曲
	 */
	public static final String PV_SONG_RECOGNITION_PLAY = "tgsq_2";

}
