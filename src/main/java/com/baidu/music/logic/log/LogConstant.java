/*
 * Holds the source labels written into online play logs, both fine labels (FROM_ constants) and
 * coarse categories (FROM2_ constants), together with timing limits, the stats base URL, the app
 * version and the OS name. getMelodyFrom2 turns a fine label into its coarse category, for example
 * any of the four radio tab labels into FROM2_RADIO_TAG. Everything else here is a constant with
 * no behavior.
 */
package com.baidu.music.logic.log;

import com.baidu.music.common.utils.StringUtils;

/**
 * Online Log常量类
 * 
 */
public class LogConstant {
	/**
	 * FROM2_ constants are the coarse categories that getMelodyFrom2 returns. FROM_DIY_ALBUM_TAG
	 * below is built as "专题-" plus this value, so the two must change together.
	 */
	public final static String FROM2_DIY_ALBUM_TAG = "ting为你精选";

	/**
	 * Returned for any of the five local labels: all songs, album, download, list and singer.
	 */
	public final static String FROM2_LOCAL = "本地歌曲";

	/**
	 * Returned for FROM_HOT_SINGER_TAG, whose own value is the shorter "歌手".
	 */
	public final static String FROM2_HOT_SINGER_TAG = "热门歌手";

	/**
	 * Returned for the two collection labels, FROM_MYTING_FAV_TAG and FROM_MYTING_LIST_TAG.
	 */
	public final static String FROM2_MYTING_TAG = "我的音乐";

	/**
	 * Has the same text as FROM_RANKLIST_TAG. getMelodyFrom2 returns that other constant for
	 * ranking labels, not this one.
	 */
	public final static String FROM2_RANKLIST_TAG = "榜单";

	/**
	 * Returned for any of the four radio tab labels: public, artist, private and red heart.
	 */
	public final static String FROM2_RADIO_TAG = "电台";

	/**
	 * 每日推荐
	 */
	public final static String FROM_DAILY_RECOMMEND = "recommend";
    /**
	 * 推荐
	 */
	public final static String FROM_RECOMMEND = "推荐";
	
	/**
	 * 顶部模块Tab专题
	 */
	public final static String FROM_DIY_ALBUM_TAG = "专题-" + FROM2_DIY_ALBUM_TAG;

	/**
	 * 我的音乐tab 收藏-歌单
	 */
	public final static String FROM_MYTING_LIST_TAG = "收藏-歌单";
	
	/**
	 * 榜单排行榜
	 */
	public final static String FROM_TOPLIST_TAG = "排行榜";
	
	/**
	 * 我的音乐tab 收藏-歌曲
	 */
	public final static String FROM_MYTING_FAV_TAG = "收藏-歌曲";

	/**
	 * 我的音乐tab 下载Tab
	 */
	public final static String FROM_LOCAL_DOWNLOAD = "ting下载";

	/**
	 * 我的音乐tab 本地列表
	 */
	public final static String FROM_LOCAL_LIST = "本地列表";

	/**
	 * 我的音乐tab 本地专辑
	 */
	public final static String FROM_LOCAL_ALBUM = "本地专辑";

	/**
	 * 我的音乐tab 本地歌手
	 */
	public final static String FROM_LOCAL_SINGER = "本地歌手";

	/**
	 * 我的音乐tab 全部歌曲
	 */
	public final static String FROM_LOCAL_ALL = "全部歌曲";

	/**
	 * 搜索
	 */
	public final static String FROM_SEARCH_TAG = "搜索";

	/**
	 * 电台-私人tab
	 */
	public final static String FROM_RADIO_PRIVTE_TAG = "电台-私人";

	/**
	 * 电台-红心tab
	 */
	public final static String FROM_RADIO_RED_HEARD_TAG = "电台-红心";

	/**
	 * 电台-公共tab
	 */
	public final static String FROM_RADIO_PUBLIC_TAG = "电台-公共";

	/**
	 * 电台-音乐人tab
	 */
	public final static String FROM_RADIO_ARTIST_TAG = "电台-音乐人";

	/**
	 * Lowercase ASCII value with no comment of its own. No branch of getMelodyFrom2 matches it, so
	 * it comes back unchanged.
	 */
	public final static String FROM_FOCUS_TAG="focus";
	/**
	 * 歌单
	 */
	public final static String FROM_SONGLIST_TAG = "歌单";

	/* 热门歌单 */
	public final static String FROM_SONGLIST_HOT_TAG = "热门歌单";

	/**
	 * 推送
	 */
	public final static String FROM_PUSH_TAG = "推送";

	/**
	 * 播放器
	 */
	public final static String FROM_PLAYER_TAG = "播放器";

	/**
	 * 来源大类，字段2 榜单
	 */
	public final static String FROM_RANKLIST_TAG = "榜单";

	/* 热门歌手 */
	public final static String FROM_HOT_SINGER_TAG = "歌手";

	/* 新歌速递 */
	public final static String FROM_NEW_SONGS_TAG = "新歌速递";

	/* 新碟 */
	public static final String FROM_ALBUM_TAG= "新碟";

	/** 来源大类，字段2 其它 */
	public final static String FROM_OTHER = "其它";

	/** 来源大类，字段3 billboard */
	public final static String FROM_TOPLIST_BILL_TAG = "billboard";

	/** 来源大类，字段3 KTV */
	public final static String FROM_TOPLIST_KTV_TAG = "ktv";

	/** 来源大类，字段3 hito音乐指南 */
	public final static String FROM_TOPLIST_HITO_TAG = "hito";

	/** 来源大类，字段3 新歌榜 */
	public final static String FROM_TOPLIST_NEW_TAG = "新歌榜";

	/** 来源大类，字段3 热歌榜 */
	public final static String FROM_TOPLIST_HOT_TAG = "热歌榜";

	/**
	 * 统计连接的最大时间
	 */
	public final static long MAX_CONNECT_TIME = 30 * 1000;

	/**
	 * 时间日志空的标志
	 */
	public final static long NULL_LOG_TIME = -1 * 1000;

	/**
	 * 线上Log的地址
	 */
	public final static String BASE_URL = "http://stats.example/v.gif?";

	/**
	 * 用于统计的app版本号
	 */
	public final static String INIT_APP_VERSION = "4.3.0";

	/** 手机操作系统，固定为android */
	public static final String DEVICE_ANDROID = "android";

	/**
	 * Maps a fine source label to its coarse category. An empty label becomes FROM_OTHER. Exact
	 * matches for radio, local, collection and singer labels are checked first, then two prefix
	 * checks run in order. Any label that matches nothing is returned as given.
	 */
	public static String getMelodyFrom2(String str) {
		if (StringUtils.isEmpty(str)) {
			str = FROM_OTHER;
		}else if(FROM_RADIO_PUBLIC_TAG.equals(str)||FROM_RADIO_ARTIST_TAG.equals(str)||FROM_RADIO_PRIVTE_TAG.equals(str)||FROM_RADIO_RED_HEARD_TAG.equals(str)){
			str=FROM2_RADIO_TAG;
		}else if(FROM_LOCAL_ALL.equals(str)||FROM_LOCAL_ALBUM.equals(str)||FROM_LOCAL_DOWNLOAD.equals(str)||FROM_LOCAL_LIST.equals(str)||FROM_LOCAL_SINGER.equals(str)){
			str = FROM2_LOCAL;
		}else if(FROM_MYTING_FAV_TAG.equals(str)||FROM_MYTING_LIST_TAG.equals(str)){
			str = FROM2_MYTING_TAG;
		}else if(FROM_HOT_SINGER_TAG.equals(str)){
			str = FROM2_HOT_SINGER_TAG;
		}else if(str.startsWith(FROM_DIY_ALBUM_TAG)){
			str = FROM2_DIY_ALBUM_TAG;
		}else if(str.startsWith(FROM_RANKLIST_TAG)){
			str = FROM_RANKLIST_TAG;
		}
		// Labels reaching here unchanged include FROM_SEARCH_TAG, FROM_PUSH_TAG and
		// FROM_SONGLIST_TAG.
		return str;
	}

}
