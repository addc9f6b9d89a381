/*
 * Names the favorites tables and their columns, builds each table's content URI, and returns a
 * CREATE TABLE statement for each table. There is one table of favorite songs, a list table and a
 * list-songs table for online favorites, and the same pair for local ones. Both list tables take
 * their column names from one class and both list-songs tables from another, so each pair has the
 * same layout apart from a few constraints. The SQL methods only return strings; running them is
 * left to the caller.
 */
package com.baidu.music.ui.favorites;

import android.net.Uri;
import android.provider.BaseColumns;

public class FavoritesDB {

    /**
     * Column names for the favorite-songs table; BaseColumns supplies the _id name that serves as
     * its primary key.
     */
    public static final class FavoritesMusicColumns implements BaseColumns {
    	public static final String NAME = "favorites_music";
    	/**
		 * The content:// style URL for the table
		 */ 
		public static final Uri getContentUri() {
		    return Uri.parse(CONTENT_AUTHORITY + "/" + NAME);
		}

		// 音乐ID in music info talbe
        public static final String MUSICINFO_ID = "musicinfo_id";

		//for cloud song, on: song_id; for local song: share with musicinfo_id for record record number check
        public static final String SONG_ID = "song_id";

		// 歌曲名
        public static final String TITLE = "title";

		// 歌手ID
        public static final String ARTIST_ID = "artist_id";

		// 歌手名称
        public static final String ARTIST_NAME = "artist";

		// 唱片ID
        public static final String ALBUM_ID = "album_id";

		// 唱片名称
        public static final String ALBUM_NAME = "album";

		// 收藏时间
        public static final String FAV_TIME = "fav_time";

		// 是否含有高品质，标准(标准品质值为0)
        public static final String HAVE_HIGH = "havehigh";

		// 是否收费(免费值为0，收费为1)
        public static final String CHARGE = "charge";

		// 歌曲地址，可选
        public static final String PATH = "path";
        
        public static final String FAV_TYPE = "fav_type";
        
		// 品质状态，全部码率
        public static final String ALLBITRATE = "allbitrate";
		
        /**
		 * Where song come from
		 */
        public static final String FROM = "file_from";
        
        /**
		 * cache status
		 */
        public static final String CACHE_STATUS = "cache_status";

    }
    
    /**
     * Holds only a table name and URI; the table's columns come from FavoritesListColumns.
     */
    public static final class FavoritesOnlineListTable {
    	public static final String NAME = "favorites_online_list";
    	/**
		 * The content:// style URL for the table
		 */
		public static final Uri getContentUri() {
		    return Uri.parse(CONTENT_AUTHORITY + "/" + NAME);
		}
    }

    /**
     * Holds only a table name and URI; the table's columns come from FavoritesListSongsColumns.
     */
    public static final class FavoritesOnlineListSongsTable {
    	public static final String NAME = "favorites_online_list_songs";
    	/**
		 * The content:// style URL for the table
		 */
		public static final Uri getContentUri() {
		    return Uri.parse(CONTENT_AUTHORITY + "/" + NAME);
		}
    }
    
	/**
	 * Column names shared by favorites_online_list and favorites_local_list.
	 */
	public static final class FavoritesListColumns implements  BaseColumns  {
		// 歌单list id
		public static final String LIST_ID = "list_id";
		// 歌单title
		public static final String LIST_TITLE = "title";    
		// 歌曲数量
		public static final String SONG_COUNT = "song_count";
		// 收藏时间
		public static final String FAV_TIME = "fav_time";
		// 音乐列表类型，本地列表和收藏列表(here: cached type)
		public static final String FAV_TYPE = "fav_type";
		//cache finished song count
		public static final String CACHE_COUNT = "cache_count";
		// 歌单图片地址
		public static final String IMAGE_URL = "img_url";
		 
	}

	/**
	 * Column names shared by both list-songs tables; unlike FavoritesMusicColumns, they include no
	 * musicinfo_id, path or fav_type column.
	 */
	public static final class FavoritesListSongsColumns implements	BaseColumns {

		// 列表ID
		public static final String LIST_ID = "list_id";
		// 音乐ID
		public static final String SONG_ID = "song_id";

		public static final String TITLE = "title";

		// 歌手名称
		public static final String ARTIST_NAME = "artist";

		// 专辑名称
		public static final String ALBUM_NAME = "album";
		
		// 收藏时间
        public static final String FAV_TIME = "fav_time";
        
		// 是否含有高品质 (标准品质值为0)
        public static final String HAVE_HIGH = "havehigh";
        
		// 是否收费(免费值为0，收费为>0)
        public static final String CHARGE = "charge";
        
		// 品质状态，全部码率
        public static final String ALLBITRATE = "allbitrate";
		
		// 歌手ID
        public static final String ARTIST_ID = "artist_id";
        
		// 专辑ID
        public static final String ALBUM_ID = "album_id";
        
		/**
		 * Where song come from
		 */
        public static final String FROM = "file_from";
        
        /**
		 * cache status
		 */
        public static final String CACHE_STATUS = "cache_status";
	}
	
	/**
	 * Local counterpart of FavoritesOnlineListTable, laid out by the same column class.
	 */
	public static final class FavoritesLocalListTable {
    	public static final String NAME = "favorites_local_list";
    	/**
		 * The content:// style URL for the table
		 */
		public static final Uri getContentUri() {
		    return Uri.parse(CONTENT_AUTHORITY + "/" + NAME);
		}
    }

    /**
     * Local counterpart of FavoritesOnlineListSongsTable, laid out by the same column class.
     */
    public static final class FavoritesLocalListSongsTable {
    	public static final String NAME = "favorites_local_list_songs";
    	/**
		 * The content:// style URL for the table
		 */
		public static final Uri getContentUri() {
		    return Uri.parse(CONTENT_AUTHORITY + "/" + NAME);
		}
    }
    
    /**
     * Type codes for online and local favorites; none of the create statements here uses them as a
     * default.
     */
    public static final int FAV_ONLINE = 2;
    public static final int FAV_LOCAL = 1;
    
	/**
	 * Values for the file_from columns; every create statement uses 0, COLUMN_FROM_OFFLINE, as the
	 * default, so a row inserted without file_from holds that value.
	 */
	public static final int COLUMN_FROM_OFFLINE = 0;
    public static final int COLUMN_FROM_OTHER = 1;
    
	public final static String CONTENT_AUTHORITY = "content://TingMp3Oemc";
	
	
	/**
	 * Yields one statement of the form CREATE TABLE IF NOT EXISTS favorites_music ( _id INTEGER
	 * PRIMARY KEY AUTOINCREMENT, musicinfo_id INTEGER DEFAULT -1, ... cache_status INTEGER DEFAULT
	 * -1 ); . Because of IF NOT EXISTS a second run does nothing, so an existing table keeps its
	 * old columns and never receives columns added here.
	 */
	public static String getCreateFavoritesTablesSql() {
    	StringBuilder sql = new StringBuilder();
    	sql.append("CREATE TABLE IF NOT EXISTS ");
    	sql.append(FavoritesMusicColumns.NAME);
    	sql.append(" ( ");
    	sql.append(FavoritesMusicColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
    	// The -1 defaults on both ids match the -1 that FavoriteSong uses for an unset id.
    	sql.append(FavoritesMusicColumns.MUSICINFO_ID).append(" INTEGER DEFAULT -1, "); 
    	sql.append(FavoritesMusicColumns.SONG_ID).append(" INTEGER DEFAULT -1, "); 
    	sql.append(FavoritesMusicColumns.TITLE).append(" TEXT, ");
    	sql.append(FavoritesMusicColumns.ARTIST_ID).append(" TEXT, ");
    	sql.append(FavoritesMusicColumns.ARTIST_NAME).append(" TEXT, ");
    	sql.append(FavoritesMusicColumns.ALBUM_ID).append(" TEXT, ");
    	sql.append(FavoritesMusicColumns.ALBUM_NAME).append(" TEXT, ");
    	sql.append(FavoritesMusicColumns.FAV_TIME).append(" INTEGER, ");
    	// NOT NULL with no default, so any insert that leaves out havehigh fails.
    	sql.append(FavoritesMusicColumns.HAVE_HIGH).append(" INTEGER NOT NULL, ");
    	sql.append(FavoritesMusicColumns.CHARGE).append(" INTEGER, ");
    	sql.append(FavoritesMusicColumns.FAV_TYPE).append(" INTEGER, ");
    	sql.append(FavoritesMusicColumns.ALLBITRATE).append(" TEXT, ");
    	sql.append(FavoritesMusicColumns.PATH).append(" TEXT, ");
    	sql.append(FavoritesMusicColumns.FROM).append(" INTEGER DEFAULT ").append(COLUMN_FROM_OFFLINE).append(", ");
    	// cache_status is the last column, so it has no trailing comma; a column added after it
    	// needs a comma added before it.
    	sql.append(FavoritesMusicColumns.CACHE_STATUS).append(" INTEGER DEFAULT ").append(-1);
        sql.append(" ); ");
        return sql.toString();
    }

	public static String getCreateFavoritesOnlineListTablesSql() {
    	StringBuilder sql = new StringBuilder();
    	sql.append("CREATE TABLE IF NOT EXISTS ");
    	sql.append(FavoritesOnlineListTable.NAME);
    	sql.append(" ( ");
    	sql.append(FavoritesListColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
    	// The online list table requires both list_id and song_count, while the local version lets
    	// song_count be null; apart from the table name, that is the only difference.
    	sql.append(FavoritesListColumns.LIST_ID ).append(" INTEGER NOT NULL, ");
    	sql.append(FavoritesListColumns.LIST_TITLE ).append(" TEXT, ");
    	sql.append(FavoritesListColumns.SONG_COUNT ).append(" INTEGER NOT NULL, ");
    	sql.append(FavoritesListColumns.FAV_TIME).append(" INTEGER, ");
    	sql.append(FavoritesListColumns.FAV_TYPE).append(" INTEGER, ");
    	// cache_count starts at 0 in new rows, and img_url comes last, so no comma follows it.
    	sql.append(FavoritesListColumns.CACHE_COUNT).append(" INTEGER DEFAULT 0, ");
    	sql.append(FavoritesListColumns.IMAGE_URL).append(" TEXT");
        sql.append(" ); ");
        return sql.toString();
    }
	
	public static String getCreateFavoritesLocalListTablesSql() {
    	StringBuilder sql = new StringBuilder();
    	sql.append("CREATE TABLE IF NOT EXISTS ");
    	sql.append(FavoritesLocalListTable.NAME);
    	sql.append(" ( ");
    	sql.append(FavoritesListColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
    	sql.append(FavoritesListColumns.LIST_ID ).append(" INTEGER NOT NULL, ");
    	sql.append(FavoritesListColumns.LIST_TITLE ).append(" TEXT, ");
    	sql.append(FavoritesListColumns.SONG_COUNT ).append(" INTEGER, ");
    	sql.append(FavoritesListColumns.FAV_TIME).append(" INTEGER, ");
    	sql.append(FavoritesListColumns.FAV_TYPE).append(" INTEGER, ");
    	sql.append(FavoritesListColumns.CACHE_COUNT).append(" INTEGER DEFAULT 0, ");
    	sql.append(FavoritesListColumns.IMAGE_URL).append(" TEXT");
        sql.append(" ); ");
        return sql.toString();
    }
	
    /**
     * Builds the same column list as the local list-songs statement below, differing only in the
     * table name; list_id and song_id are both NOT NULL, so each row must name a list and a song.
     */
    public static String getCreateFavoritesOnlineListSongsTablesSql() {
    	StringBuilder sql = new StringBuilder();
    	sql.append("CREATE TABLE IF NOT EXISTS ");
    	sql.append(FavoritesOnlineListSongsTable.NAME);
    	sql.append(" ( ");
    	sql.append(FavoritesListSongsColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
    	sql.append(FavoritesListSongsColumns.LIST_ID).append(" INTEGER NOT NULL, ");
    	sql.append(FavoritesListSongsColumns.SONG_ID).append(" INTEGER NOT NULL, ");
    	sql.append(FavoritesListSongsColumns.TITLE).append(" TEXT, ");
    	sql.append(FavoritesListSongsColumns.ARTIST_ID).append(" TEXT, ");
    	sql.append(FavoritesListSongsColumns.ARTIST_NAME).append(" TEXT, ");
    	sql.append(FavoritesListSongsColumns.ALBUM_ID).append(" TEXT, ");
    	sql.append(FavoritesListSongsColumns.ALBUM_NAME).append(" TEXT, ");
    	sql.append(FavoritesListSongsColumns.FAV_TIME).append(" INTEGER, ");
    	// havehigh is NOT NULL with no default, so inserts into either list-songs table must
    	// supply it.
    	sql.append(FavoritesListSongsColumns.HAVE_HIGH).append(" INTEGER NOT NULL, ");
    	sql.append(FavoritesListSongsColumns.CHARGE).append(" INTEGER, ");
    	sql.append(FavoritesListSongsColumns.ALLBITRATE).append(" TEXT, ");
    	sql.append(FavoritesListSongsColumns.FROM).append(" INTEGER DEFAULT ").append(COLUMN_FROM_OFFLINE).append(", ");
    	sql.append(FavoritesListSongsColumns.CACHE_STATUS).append(" INTEGER DEFAULT ").append(-1);
    	sql.append(" ); ");
        return sql.toString();
    }
    
    /**
     * Same layout as favorites_online_list_songs; a schema change made in one of these two methods
     * has to be repeated in the other to keep the tables alike.
     */
    public static String getCreateFavoritesLocalListSongsTablesSql() {
    	StringBuilder sql = new StringBuilder();
    	sql.append("CREATE TABLE IF NOT EXISTS ");
    	sql.append(FavoritesLocalListSongsTable.NAME);
    	sql.append(" ( ");
    	sql.append(FavoritesListSongsColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
    	sql.append(FavoritesListSongsColumns.LIST_ID).append(" INTEGER NOT NULL, ");
    	sql.append(FavoritesListSongsColumns.SONG_ID).append(" INTEGER NOT NULL, ");
    	sql.append(FavoritesListSongsColumns.TITLE).append(" TEXT, ");
    	sql.append(FavoritesListSongsColumns.ARTIST_ID).append(" TEXT, ");
    	sql.append(FavoritesListSongsColumns.ARTIST_NAME).append(" TEXT, ");
    	sql.append(FavoritesListSongsColumns.ALBUM_ID).append(" TEXT, ");
    	sql.append(FavoritesListSongsColumns.ALBUM_NAME).append(" TEXT, ");
    	sql.append(FavoritesListSongsColumns.FAV_TIME).append(" INTEGER, ");
    	sql.append(FavoritesListSongsColumns.HAVE_HIGH).append(" INTEGER NOT NULL, ");
    	sql.append(FavoritesListSongsColumns.CHARGE).append(" INTEGER, ");
    	sql.append(FavoritesListSongsColumns.ALLBITRATE).append(" TEXT, ");
    	sql.append(FavoritesListSongsColumns.FROM).append(" INTEGER DEFAULT ").append(COLUMN_FROM_OFFLINE).append(", ");
    	sql.append(FavoritesListSongsColumns.CACHE_STATUS).append(" INTEGER DEFAULT ").append(-1);
    	sql.append(" ); ");
        return sql.toString();
    }
}
