package com.baidu.music.logic.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import com.baidu.music.common.utils.EnvironmentUtilities;

/**
 * Contract class for the provider. Each nested class names the columns of one table or view,
 * inherits _ID and _COUNT from BaseColumns, and returns a new Uri for that table on each call.
 */
public class TingMp3DB {

	public static final String AUTHORITY = "TingMp3Oemc";
	public static final String CONTENT_AUTHORITY = "content://" + AUTHORITY;
	
	/**
	 * This URI is not built from CONTENT_AUTHORITY. Its authority is "TingMp3", not AUTHORITY, and
	 * none of the getters in this file build on it.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://TingMp3");

	public static final String UNKNOWN_STRING = "<unknown>";

	public static Uri getMusicMergeUri() {

		return Uri.parse(CONTENT_AUTHORITY + "/music_merge");
	}

	public static final class DownloadItemColumns implements BaseColumns
	{
		public static final String SONG_ID = "song_id";
		public static final String ADDED_TIME = "added_time";
		public static final String LAST_MOD = "last_mod";
		public static final String TRACK_TITLE = "track_title";
		public static final String LYRIC_URL = "lyric_url";
		public static final String ARTIST = "artist";
		public static final String ALBUM = "album";
		public static final String FILE_NAME = "file_name";
		public static final String POSTFIX = "postfix";
		public static final String SAVE_PATH = "save_path";
		public static final String SAVE_NAME = "save_name";
		public static final String CONTROL = "control";
		public static final String STATUS = "status";
		public static final String _DATA = "_data";
		public static final String VISIBILITY = "visibility";
		public static final String MEDIA_SCANNED = "scanned";
		public static final String REPLAY_GAIN_LEVEL = "replay_gain_level";
		public static final String EQULIZER_LEVEL = "equalizer_level";
		public static final String SONG_FROM = "song_from";

		public static final String SONG_FROM2 = "song_from2";

		public static final String ALBUM_IMG = "album_img";
		public static final String SINGER_IMG = "singer_img";
		public static final String CURRENT_BYTES = "current_bytes";
		public static final String TOTAL_BYTES = "total_bytes";
		public static final String BITRATE = "bitrate";
		public static final String QUALITY = "quality";

		/**
		 * The column is spelled "is_favdownload", with no underscore between the words.
		 */
		public static final String IS_FAV_DOWNLOAD = "is_favdownload";
		/**
		 * Values stored in IS_FAV_DOWNLOAD: 0 for an ordinary download, 1 for a favourite
		 * download.
		 */
		public static final int NOR_DOWNLOAD = 0;
		public static final int FAV_DOWNLOAD = 1;

		public static final String URL = "url";
		/**
		 * Stored alongside URL in the same row, so each url row also carries its url_md value.
		 */
		public static final String URL_MD = "url_md";

		/**
		 * Values stored in CONTROL. They are independent of the STATUS codes, so a row carries
		 * both.
		 */
		public static final int CONTROL_RUN = 0;
		public static final int CONTROL_PAUSED = 1;
		/**
		 * Separate from CONTROL_PAUSED, so a pause caused by an error can be told apart from a
		 * pause the user asked for.
		 */
		public static final int CONTROL_ERROR_AUTO_PAUSED = 2;

		/**
		 * This download will not notify the download's completion. Interface
		 * can ignore this database record when they progress it.
		 */
		public static final int VISIBILITY_HIDDEN = 2;
		/**
		 * This download is visible but only shows in the notifications while
		 * it's in progress.
		 */
		public static final int VISIBILITY_VISIBLE = 0;
		/**
		 * This download is visible but only shows in the notifications after
		 * it's successfully completed.
		 */
		public static final int VISIBILITY_VISIBLE_NOTIFY_COMPLETED = 1;

		/**
		 * Status values fall into numeric bands. Pending and running codes (190 to 193) lie
		 * between STATUS_BASE_1 and STATUS_SUCCESS. Completion codes are 200 and 201, failures are
		 * 400 to 503, and STATUS_READING sits just above STATUS_BASE_2.
		 */
		public static final int STATUS_BASE_1 = 100;
		/**
		 * This download has been successfully completed.
		 */
		public static final int STATUS_SUCCESS = 200;

		/**
		 * This request was canceled by the App at some point.
		 */
		public static final int STATUS_CANCELED = 201;

		public static final int STATUS_HTTP_FORBID_ERROR = 495;
		public static final int STATUS_HTTP_DATA_ERROR = 495;

		/**
		 * Generic failure code. The more specific 4xx codes below refine it.
		 */
		public static final int STATUS_ERROR = 400;
		// 请求参数错误
		public static final int STATUS_BAD_REQUEST = 401;
		public static final int STATUS_NOT_ACCEPTABLE = 406;
		// 需要提供content-length头
		public static final int STATUS_LENGTH_REQUIRED = 411;
		// 请求参数有误
		public static final int STATUS_PRECONDITION_FAILED = 412;

		/**
		 * storage has not sd card for backup
		 */
		public static final int STATUS_DEVICE_NOT_FOUND_ERROR = 499;
		
		//未在此网络环境，或者在移动网络下，仅允许wifi下载，会返回此状态码
		public static final int STATUS_NETWORK_NOAVAILABLE = 1000;
		/**
		 * These network codes (1000 and 1001) lie above every HTTP-style code in this class. A
		 * range test over 100 to 599 never matches them.
		 */
		public static final int STATUS_NETWORK_MOBILE_AND_ONLY_WIFI = 1001;
		/**
		 * This request has not reach a successful or failed state.
		 */
		public static final int STATUS_PENDING = 190;
		public static final int STATUS_PENDING_PAUSED = 191;
		public static final int STATUS_RUNNING = 192;
		public static final int STATUS_RUNNING_PAUSED = 193;

		public static final int STATUS_BASE_2 = 300;
		public static final int STATUS_READING = 301;

		/**
		 * This download has failed because of an unspecified unknown error.
		 */
		public static final int STATUS_UNKNOWN_ERROR = 491;

		/**
		 * This download has failed because of an error occured when processing
		 * this file.
		 */
		public static final int STATUS_FILE_ERROR = 492;

		/**
		 * This download has failed because an error occured during directing to
		 * another server.
		 */
		public static final int STATUS_UNHANDLED_REDIRECT = 493;

		/**
		 * This download has failed because an HTTP code could not be handled
		 * properly.
		 */
		public static final int STATUS_UNHANDLED_HTTP_CODE = 494;

		/**
		 * This download has failed because of an error occured during an HTTP
		 * request.
		 */
		public static final int STATUS_HTTP_EXCEPTION = 496;

		/**
		 * This download has failed because there were too many redirects, or
		 * the server is directing to a circular redirect.
		 */
		public static final int STATUS_TOO_MANY_REDIRECTS = 497;

		/**
		 * This download has failed due to insufficient space.
		 * storage of cache
		 */
		public static final int STATUS_INSUFFICIENT_SPACE_ERROR = 498;

		/**
		 * Server-side outcomes use the 500 range: 500 url not found, 501 foreign IP, 502 detail
		 * not found, 503 forbidden user.
		 */
		public static final int STATUS_DETAIL_NOT_FOUND = 502;

		public static final int STATUS_FORBID_USER = 503;
		
		public static final int STATUS_URL_NOT_FOUND = 500;
		//非国内用户
		public static final int STATUS_FOREIGN_IP = 501;

		public static Uri getContentUri() {
			// The download table path. Status, control and visibility values above apply to rows
			// at this URI.
			return Uri.parse(CONTENT_AUTHORITY + "/download");
		}
	}

	/**
	 * 后台缓存数据库表
	 */
	public static final class CacheItemColumns implements BaseColumns {

		public CacheItemColumns() {
		}

		public static final String ALBUM = "album";
		/**
		 * 该字段为完整文件名
		 */
		public static final String FILE_NAME = "file_name";
		public static final String POSTFIX = "postfix";
		/**
		 * 临时缓存文件目录
		 */
		public static final String TEMP_PATH = "temp";
		/**
		 * 缓存文件所在目录
		 */
		public static final String SAVE_PATH = EnvironmentUtilities.getTingMusicPath() + EnvironmentUtilities.SYSTEM_SEPARATOR;
		/**
		 * 缓存文件所在目录
		 */
		public static final String CACHE_PATH = EnvironmentUtilities.getTingMusicCachePath() + EnvironmentUtilities.SYSTEM_SEPARATOR;
		/**
		 * 临时缓存文件所在目录
		 */
		public static final String ONLINE_TEMP_CACHE_PATH = EnvironmentUtilities.getTingMusicOnlineCachePath() + EnvironmentUtilities.SYSTEM_SEPARATOR;
		/**
		 * 缓存文件名
		 */
		public static final String SAVE_NAME = "save_name";

		/**
		 * 缓存文件总大小（正在下载时为当前已下载大小）
		 */
		public static final String CONTENT_SIZE = "content_size";
		/**
		 * 下载时间
		 */
		public static final String STARTUP_TIME = "startup_time";
		/**
		 * 下载完毕时间
		 */
		public static final String ENDDOWN_TIME = "enddown_time";
		public static final String URL = "url";
		public static final String URL_MD = "url_md";
		/**
		 * 缓存结束
		 */
		public static final String COMPLETED = "completed";
		public static final String SONG = "song";
		public static final String SINGER = "singer";

		/**
		 * 是否已被扫描到1==true
		 */
		public static final String SCANNED = "scanned";

		/**
		 * 删除的文件名列表
		 */
		public final static String DELETE_NAMES = "delete_names";
		/**
		 * Like DELETE_NAMES, these columns hold several entries joined with SEPARATOR. An entry
		 * that itself contains ';' would split apart when read back.
		 */
		public final static String CACHE_NAMES = "cache_names";
		public final static String CACHE_SIZES = "cache_sizes";

		/**
		 * 拼接符‘；’
		 */
		public static final String SEPARATOR = ";";


		/**
		 * 已经下载的大小
		 */
		public static final String DOWNLOAD_SIZE = "download_size";


		/**
		 * 总的已经缓存文件大小
		 */
		public static final String TOTAL_CACHE_SIZE = "total_cache_size";

		/**
		 * The cache item rows and the cache total are reached through two different paths under
		 * the same authority.
		 */
		public static Uri getCacheItemsUri() {
			return Uri.parse(CONTENT_AUTHORITY + "/cache_items");
		}

		public static Uri getContentUriForTotal() {
			return Uri.parse(CONTENT_AUTHORITY + "/" + "total_cache");
		}
	};

	public static final class LogDataColumns implements BaseColumns {

		public static final String ADDED_TIME = "added_time";
		public static final String ACTION = "action";
		public static final String LOG_DATA = "log_data";

		public static Uri getLogDataUri() {
			return Uri.parse(CONTENT_AUTHORITY + "/log_datas");
		}
	}

	public static final class GisDataColumns implements BaseColumns {

		/**
		 * 插入的时间
		 */
		public static final String ADDED_TIME = "added_time";

		/**
		 * 数据内容
		 */
		public static final String GIS_DATA = "gis_data";

		public static Uri getGisDataUri() {
			return Uri.parse(CONTENT_AUTHORITY + "/gis_datas");
		}
	}

	public static final class ArtistColumns implements BaseColumns
	{
		public static final String NUMBER_OF_TRACKS = "number_of_tracks";
		public static final String ARTIST = "artist";
		public static final String ARTIST_KEY = "artist_key";
		public static final String ARTIST_IMAGE = "artist_image";

		public ArtistColumns() {
		}

		public static Uri getContentUri() {
			return Uri.parse(CONTENT_AUTHORITY + "/local/artist");
		}
	}

	public static final class AlbumColumns implements BaseColumns
	{
		public static final String ALBUM = "album";
		public static final String ARTIST = "artist";
		public static final String NUMBER_OF_TRACKS = "number_of_tracks";
		public static final String ALBUM_IMAGE = "album_image";
		public static final String ALBUM_KEY = "album_key";

		public AlbumColumns() {
		}

		public static Uri getContentUri() {
			return Uri.parse(CONTENT_AUTHORITY + "/local/album");
		}
	}

	public static final class MusicPathColumns implements BaseColumns
	{
		public static final String NUMBER_OF_TRACKS = "number_of_tracks";
		public static final String SAVE_PATH = "save_path";

		public MusicPathColumns() {
		}

		public static Uri getContentUri() {
			return Uri.parse(CONTENT_AUTHORITY + "/local/musicpath");
		}
	}

	public static final class PlaylistColumns implements BaseColumns
	{
		public static final String NAME = "name";
		public static final String DATE_MODIFIED = "date_modified";
		public static final String DATE_ADDED = "date_added";
		public static final String DATA = "_data";

		public PlaylistColumns() {
		}

		public static Uri getContentUri() {
			return Uri.parse(CONTENT_AUTHORITY + "/playlists");
		}
	}

	public static final class PlaylistMemberColumns implements BaseColumns
	{
		public static final String PLAYLIST_ID = "playlist_id";
		public static final String MUSIC_ID = "music_id";
		public static final String PLAY_ORDER = "play_order";
		/**
		 * Members sort by play_order. With no ASC or DESC given, SQL sorts ascending, so the
		 * lowest position comes first.
		 */
		public static final String DEFAULT_SORT_ORDER = PLAY_ORDER;

		public PlaylistMemberColumns() {
		}

		public static final Uri getContentUri(long playlistId) {
			return Uri.parse(CONTENT_AUTHORITY + "/playlists/" + playlistId + "/members");
		}

		public static final boolean moveItem(ContentResolver res, long playlistId, long from, long to) {
			boolean ret = false;
			// appendEncodedPath adds the id without escaping. That holds here because
			// String.valueOf(long) yields only digits and a leading minus sign.
			Uri uri = getContentUri(playlistId).buildUpon().appendEncodedPath(String.valueOf(from)).appendQueryParameter("move", "true").build();
			ContentValues values = new ContentValues();
			values.put(PLAY_ORDER, to);
			try {
				ret = res.update(uri, values, null, null) != 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}
	}

	/*
	 * 纯在线播放的记录
	 */
	public final static class MyRecentOnlinePlayItemColumns implements BaseColumns
	{
		public static final String NAME = "my_recent_online_play_items";
		public static final String SONG_ID = "song_id";
		public static final String ADDED_TIME = "added_time";
		public static final String LAST_MOD = "last_mod";
		public static final String TRACK_TITLE = "track_title";
		public static final String ARTIST = "artist";
		public static final String ALBUM = "album";
		public static final String POSTFIX = "postfix";
		public static final String EQULIZER_LEVEL = "equalizer_level";
		public static final String REPLAY_GAIN_LEVEL = "replay_gain_level";
		public static final String SONG_FROM = "song_from";
		public static final String _DATA = "_data";
		public static final String TOTAL_BYTES = "total_bytes";
		public static final String CHARGE_TYPE = "charge_type";
		public static final String HAVEHIGH = "havehigh";
		public MyRecentOnlinePlayItemColumns() {
		}

		public static Uri getContentUri() {

			return Uri.parse(CONTENT_AUTHORITY + "/" + NAME);
		}
	}
	
	public final static class OfflineCachingItemColumns implements BaseColumns
	{
		public final static String NAME = "offlinecachingdownload";
		public final static String SONG_ID = "song_id";
		public final static String ADDED_TIME = "added_time";
		public static final String LAST_MOD = "last_mod";
		public static final String TRACK_TITLE = "track_title";
		public static final String LYRIC_URL = "lyric_url";
		public static final String ARTIST = "artist";
		public static final String ALBUM = "album";
		public static final String FILE_NAME = "file_name";
		public static final String POSTFIX = "postfix";
		public static final String SAVE_PATH = "save_path";
		public static final String SAVE_NAME = "save_name";
		public static final String STATUS = "status";
		public static final String _DATA = "_data";
		public static final String REPLAY_GAIN_LEVEL = "replay_gain_level";
		public static final String EQULIZER_LEVEL = "equalizer_level";
		public static final String SONG_FROM = "song_from";
		public static final String ALBUM_IMG = "album_img";
		public static final String SINGER_IMG = "singer_img";
		public static final String TOTAL_BYTES = "total_bytes";
		public static final String BITRATE = "bitrate";
		
		/**
		 * Values for a row's membership in the offline download list: 0 means not in the list, 1
		 * means in it.
		 */
		public static final int IS_NOT_IN = 0;//不在离线下载列表中
		public static final int IS_IN = 1;//在离线下载列表中
		
		 public static final String OFFLINE_CACHE_TYPE = "offline_cache_type";//0是缓存单首下载，1是缓存多首下载（艺术家和专辑）
		 public static final String LIST_ID = "list_id";//热门单曲随机歌曲ID（用于二次去单曲下载，多首缓存，但不在表中的歌曲）
		 public static final String URL  = "url";
		 public static final String URL_MD = "url_md";
		 
		 /**
		  * These values match the same-named constants in DownloadItemColumns. Code that compares
		  * a status across the two tables relies on that match.
		  */
		 public static final int STATUS_BASE_1 = 100;
		 /**
		  * This download has been successfully completed.
		  */
		 public static final int STATUS_SUCCESS = 200;
		 
		 public static final int STATUS_CANCELED = 201;
		 
		 /**
		  * This code appears only in this class. It lies outside the bands shared with
		  * DownloadItemColumns, which reuses the same numbers for the values from STATUS_BASE_1 to
		  * STATUS_READING.
		  */
		 public static final int STATUS_FILE_EXSIT = 2000;
		 
		 public static final int STATUS_PENDING = 190;
		 public static final int STATUS_PENDING_PAUSED = 191;
		 public static final int STATUS_RUNNING = 192;
		 public static final int STATUS_RUNNING_PAUSED = 193;
		 public static final int STATUS_BASE_2 = 300;
		 public static final int STATUS_READING = 301;

		public static Uri getContentUri() {
			return Uri.parse(CONTENT_AUTHORITY + "/" + OfflineCachingItemColumns.NAME);
		}
	}
	
    public static final class MusicInfoColumns implements BaseColumns {
        /**
         * The data stream for the file
         * <P>Type: TEXT</P>
         */
        public static final String DATA = "_data";

        /**
         * The time the file was added to the media provider
         * Units are seconds since 1970.
         * <P>Type: INTEGER (long)</P>
         */
        public static final String DATE_ADDED = "date_added";

        /**
         * The time the file was last modified
         * Units are seconds since 1970.
         * <P>Type: INTEGER (long)</P>
         */
        public static final String DATE_MODIFIED = "date_modified";

        /**
         * The display name of the file
         * <P>Type: TEXT</P>
         */
        public static final String DISPLAY_NAME = "_display_name";  // From android.provider.MediaStore.MediaColumns

        /**
         * The size of the file in bytes
         * <P>Type: INTEGER (long)</P>
         * 
         */
        public static final String SIZE = "_size"; // From android.provider.MediaStore.MediaColumns

        /**
         * The MIME type of the file
         * <P>Type: TEXT</P>
         */
        public static final String MIME_TYPE = "mime_type";  // From android.provider.MediaStore.MediaColumns

        /**
         * The title of the content
         * <P>Type: TEXT</P>
         */
        public static final String TITLE = "title";
        
        /**
         * The title key of the content
         * <P>Type: TEXT</P>
         */
        public static final String TITLE_KEY = "title_key";

        /**
         * The title_letter of the content
         * <P>Type: TEXT</P>
         */
        public static final String TITLE_LETTER = "title_letter";
        
        /**
         * The album art of the playing song. 
         * <P>Type: TEXT</P>
         */
        public static final String ALBUM_ART = "album_art";

        /**
         * The duration of the song
         * <P>Type: TEXT</P>
         */
        public static final String DURATION = "duration";


        /**
         * The track number of this song on the album, if any.
         * This number encodes both the track number and the
         * disc number. For multi-disc sets, this number will
         * be 1xxx for tracks on the first disc, 2xxx for tracks
         * on the second disc, etC.
         * 
         * <P>Type: INTEGER</P>
         */
        public static final String TRACK = "track";

        /**
         * The year the album was released, if any
         * <P>Type: INTEGER</P>
         */
        public static final String YEAR = "year";

        /**
         * The song is played to the end once.
         * <P>Type: INTEGER (boolean)</P>
         */
        public final static String IS_PLAYED = "is_played";

        /**
         * The song is faved.
         * <P>Type: INTERGET (in [0..5] as star)</P>
         */
        public final static String IS_FAVED = "is_faved";

        /**
         * MusicInfo has high path or not.
         */
        public final static String HAVE_HIGH = "have_high";
        
        /**
         * The bookmark the song is played to.
         * <P>Type: INTERGET (in ms)</P>
         */
        public final static String BOOKMARK = "bookmark";

        /**
         * The last played time
         * <P>Type: INTEGER (in ms)</P>
         */
        public final static String LAST_PLAYTIME = "last_playtime";

        /**
         * The times played of this song
         * <P>Type: INTEGER</P>
         */
        public final static String PLAY_TIMES = "play_times";

        /**
         * String representing the "artist" artist for this musicInfo.
         * <P>Type: TEXT</P>
         */
        public static final String ARTIST = "artist";

        /**
         * Key of the artist for this musicInfo
         */
        public static final String ARTIST_KEY = "artist_key";

        /**
         * The artist image
         */
        public static final String ARTIST_IMAGE = "artist_image";

        /**
         * String representing the "album" artist for this musicInfo.
         * <P>Type: TEXT</P>
         */
        public static final String ALBUM_ARTIST = "album_artist";

        /**
         * String representing the composer for this musicInfo.
         * <P>Type: TEXT</P>
         */
        public static final String COMPOSER = "composer";

        /**
         * String representing the album for this musicInfo.
         * <P>Type: TEXT</P>
         */
        public static final String ALBUM = "album";
        
        /**
         * Key of the album for this musicInfo
         */
        public static final String ALBUM_KEY = "album_key";
        
        /**
         * The album image
         */
        public static final String ALBUM_IMAGE = "album_image";
        
        /**
         * Id of the online song 
         * <P>Type: INTEGER</P>
         */
        public static final String SONG_ID = "song_id";
        
        /**
         * The lyric path
         * <P>Type: STRING</P>
         */
        public static final String LYRIC_PATH = "lyric_path";

        /**
         * The lossless or not
         * <P>Type: INT</P>
         */
        public static final String IS_LOSSLESS = "is_lossless";

        /**
         * Whether the song is an offline cache
         */
        public static final String IS_OFFLINE_CACHE = "is_offline_cache";

        /** 
         * The replay gain level 
         * <P>Type: INT</P> 
         */
        public static final String REPLAY_GAIN_LEVEL = "replay_gain_level";

        /** 
         * The equalizer level
         */
        public static final String EQULIZER_LEVEL = "equalizer_level";

        /**
         * The id in mediastore
         */
        public static final String MEDIASTORE_ID = "mediastore_id";

        /**
         * Where the song data came from
         */
        public static final String DATA_FROM = "data_from";

        /**
         * The bitrate
         */
        public static final String BITRATE = "bitrate";

        /**
         * The save path
         */
        public static final String SAVE_PATH = "save_path";

        /**
         * musicInfo from local
         */
        public static final int FROM_LOCAL = 0;

        /**
         * musicInfo from download list
         */
        public static final int FROM_DOWNLOAD_LIST = 1;

        /**
         * musicInfo from download search
         */
        public static final int FROM_DOWNLOAD_SEARCH = 2;

        /**
         * musicInfo from download list play
         */
        public static final int FROM_DOWNLOAD_PLAY = 3;

        /**
         * musicInfo from play list
         */
        public static final int FROM_PLAY_LIST = 4;

        /**
         * musicInfo from play search
         */
        public static final int FROM_PLAY_SEARCH = 5;

        /**
         * musicInfo from offline cached
         */
        public static final int FROM_OFFLINE_CACHED = 6;

        /*
         * Musicinfo from PC Client
         */
        public static final int FROM_PC_CLIENT = 7;
        /**
         * All rates
         */
        public static final String ALL_RATES = "all_rates";

        /**
         * Local library tables share the /local/ prefix: musicInfo, artist, album and musicpath.
         */
        public static Uri getContentUri() {
            return Uri.parse(CONTENT_AUTHORITY + "/local/musicInfo");
        }
    }
    
    public final static class RadioSingerItemColumns implements BaseColumns
    {
        public static final String SINGERID = "singerid";
        public static final String SINGERNAME = "singername";
        public static final String IMAGEURL = "imageurl";
        
        public static Uri getRadioSingerItemsUri() {
            return Uri.parse(CONTENT_AUTHORITY + "/" + "radio_singer_items");
        }
    }
    
    public final static class RadioRecentlyListenItemColumns implements BaseColumns
    {
        public static final String TRACKNAME = "trackname";
        public static final String MUSICINFOID = "musicinfoid";
        public static final String MID1 = "mid1";
        public static final String MID2 = "mid2";
        public static final String CHANNELNAME = "channelname";
        public static final String DATE_LISENED = "date_listened";
        public static final String IMAGEURL = "imageurl";
        
        public static Uri getRadioRecentlyItemsUri() {
            // The path segment is spelled "radio_resently_items". Any URI matching against it must
            // use this exact spelling.
            return Uri.parse(CONTENT_AUTHORITY + "/" + "radio_resently_items");
        }

        public static Uri getRadioRecentlyItemsIdUri() {
            // Same path as getRadioRecentlyItemsUri with "/deleteid" appended, so it addresses a
            // sub-path of that table.
            return Uri.parse(CONTENT_AUTHORITY + "/" + "radio_resently_items/deleteid");
        }
    }
    
}
