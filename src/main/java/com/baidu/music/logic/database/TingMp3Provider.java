/*
 * Serves one SQLite database through an Android ContentProvider, covering tables for local tracks,
 * downloads, caches, playlists, radio, cloud and favorites. A static UriMatcher turns paths under
 * the TingMp3Oemc authority into integer codes, and query, insert, bulkInsert, update and delete
 * switch on those codes to pick a table and build a where clause. The nested DatabaseHelper builds
 * the schema with createTable and migrates older files in onUpgrade through addColumn. Writes
 * report changes through the ContentResolver. applyBatch sets mIsTransactionOnGoing so insert and
 * delete skip their closing notifications, and the batch notifies once at its end. Playlist
 * members get their own bulk insert and a reordering routine that shifts play_order values inside
 * one transaction.
 */
package com.baidu.music.logic.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.logic.offlinecaching.OfflineCachingController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.cloud.controller.CloudDB;
import com.baidu.music.ui.favorites.FavoritesDB;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Unknown codes end in each switch's default branch: query returns null, update returns 0, and
 * insert returns null without notifying. delete removes nothing but still sends its closing
 * notifications unless a batch is running.
 */
public class TingMp3Provider extends ContentProvider {
	public static final String DATABASE_NAME = "TingMp3DB.db";
	/**
	 * SQLiteOpenHelper stores this number in the file. A higher value makes it call onUpgrade with
	 * the old number, and a lower one calls onDowngrade, which drops and rebuilds the tables.
	 * onUpgrade has branches for old versions up to 6, so raising this needs a matching branch
	 * there.
	 */
	public static final int DATABASE_VERSION = 7;
	private static final String TAG = TingMp3Provider.class.getSimpleName();
	private static final boolean DEBUG = true;
	// 表名称
	public static final String TABLE_MUSICINFO = "musicInfo";
	public static final String TABLE_DOWNLOAD = "download";
	public static final String TABLE_CACHE_ITEMS = "cacheItems";
	public static final String TABLE_GIS_DATAS = "gisdatas";
	public static final String TABLE_LOG_DATAS = "logdatas";
	public static final String TABLE_FAV_DATAS = "favdatas";
	public static final String TABLE_PLAYLIST_DATAS = "playlistdatas";
	public static final String TABLE_PLAYLIST_MEMBER_DATAS = "playlistmemberdatas";
	public static final String TABLE_RADIOSINGERS = "radiosingers";
	public static final String TABLE_RADIO_RECENTLYLISTEN = "radiorecentlylisten";
	public static final String TRIGGER_MUSIC_CLEANUP = "music_cleanup";
	public static final String TRIGGER_PLAYLIST_CLEANUP = "playlist_cleanup";
	public static final String TABLE_CLOUD_MUSIC = "cloud_music";
	public static final String TABLE_CLOUD_LIST = "cloud_list";
	public static final String TABLE_CLOUD_LIST_MEMBERS = "cloud_list_member";
	// 在线最近播放的歌曲表
	public static final String TABLE_MY_RECENT_ONLINE_PLAYED = "my_recent_online_play_items";

	// 离线缓存下载表
	public static final String TABLE_OFFLINE_CACHING_DOWNLOAD = "offlinecachingdownload";
	/**
	 * Built once in the static block below and only read afterwards. match returns
	 * UriMatcher.NO_MATCH for a path that was never added; no route constant equals it, so it
	 * lands in each switch's default branch.
	 */
	private static final UriMatcher URI_MATCHER;

	/**
	 * Route codes are out of order and have gaps, but each value is distinct. query, insert,
	 * update and delete all switch on them, so a new route needs a case in every method that
	 * should accept it.
	 */
	public static final int MUSICINFO_TRACKS = 0;
	public static final int MUSICINFO_TRACK_ID = 1;
	public static final int DOWNLOAD_ITEMS = 4;
	public static final int DOWNLOAD_ITEM_ID = 5;
	public static final int MUSIC_MERGE = 3;
	public static final int CACHE_ITEMS = 7;
	public static final int CACHE_ITEM_ID = 8;
	public static final int CACHE_TOTAL = 9;
	public static final int MUSICINFO_SAVEPATH = 6;
	public static final int MUSICINFO_ARTIST = 16;
	public static final int MUSICINFO_ALBUM = 17;
	public static final int GIS_DATAS = 10;
	public static final int GIS_DATAS_ID = 11;
	public static final int LOG_DATAS = 12;
	public static final int LOG_DATAS_ID = 13;
	public static final int FAV_DATAS = 14;
	public static final int FAV_DATAS_ID = 15;
	private static final int PLAYLISTS = 18;
	private static final int PLAYLISTS_ID = 19;
	private static final int PLAYLIST_MEMBERS = 20;
	private static final int PLAYLIST_MEMBERS_ID = 21;
	private static final int RADIOSINGERS_DATES = 22;
	private static final int RADIOSINGERS_DATES_ID = 23;
	private static final int RADIORECENTLY_DATES = 24;
	private static final int RADIORECENTLY_DATES_ID = 25;

	private static final int MY_RECENT_ONLINE_PLAYED_ITEMS = 26;
	private static final int MY_RECENT_ONLINE_PLAYED_ITEM_ID = 27;
	public static final int CLOUD_MUSIC = 31; // 云收藏表
	public static final int CLOUD_MUSIC_ITEM = 32; // 云收藏表中的一条数据
	public static final int CLOUD_LIST = 33; // 云收藏列表
	public static final int CLOUD_LIST_ITEM = 34; // 云收藏列表的一条数据
	public static final int CLOUD_LIST_MEMEBERS = 35; // 云收藏列表歌曲关系
	public static final int CLOUD_LIST_MEMEBERS_ITEM = 36; // 云收藏列表歌曲关系的一条数据

	private static final int OFFLINE_CACHAING_DOWNLOAD_ITEMS = 46;
	private static final int OFFLINE_CACHAING_DOWNLOAD_ITEM_ID = 47;
	public static final int FAVORITES_SONGS = 51;
	public static final int FAVORITES_SONGS_ITEM = 52;
	public static final int FAVORITES_LOCAL_LIST = 53;
	public static final int FAVORITES_LOCAL_LIST_ITEM = 54;
	public static final int FAVORITES_ONLINE_LIST = 55;
	public static final int FAVORITES_ONLINE_LIST_ITEM = 56;
	public static final int FAVORITES_LOCAL_LIST_SONGS = 57;
	public static final int FAVORITES_LOCAL_LIST_SONGS_ITEM = 58;

	public static final int FAVORITES_ONLINE_LIST_SONGS = 59;
	public static final int FAVORITES_ONLINE_LIST_SONGS_ITEM = 60;
	static final String EXTERNAL_CONTENT = "externalContent";
	static final String INTERNAL_CONTENT = "internalContent";

	static {
		// The authority is always TingMp3Oemc. A # matches one numeric segment, and its position
		// fixes the index that handlers read: local/musicInfo/# carries the id at path segment 2,
		// while download/#, gis_datas/# and the other one-level paths carry it at segment 1.
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI("TingMp3Oemc", "local/musicInfo",
				MUSICINFO_TRACKS);
		URI_MATCHER.addURI("TingMp3Oemc", "local/musicInfo/#",
				MUSICINFO_TRACK_ID);
		URI_MATCHER.addURI("TingMp3Oemc", "download", DOWNLOAD_ITEMS);
		URI_MATCHER.addURI("TingMp3Oemc", "download/#", DOWNLOAD_ITEM_ID);
		URI_MATCHER.addURI("TingMp3Oemc", "music_merge", MUSIC_MERGE);
		URI_MATCHER.addURI("TingMp3Oemc", "cache_items", CACHE_ITEMS);
		URI_MATCHER.addURI("TingMp3Oemc", "cache_items/#", CACHE_ITEM_ID);
		URI_MATCHER.addURI("TingMp3Oemc", "total_cache", CACHE_TOTAL);

		URI_MATCHER.addURI("TingMp3Oemc", "local/musicpath",
				MUSICINFO_SAVEPATH);

		URI_MATCHER.addURI("TingMp3Oemc", "local/artist",
				MUSICINFO_ARTIST);
		URI_MATCHER
				.addURI("TingMp3Oemc", "local/album", MUSICINFO_ALBUM);

		URI_MATCHER.addURI("TingMp3Oemc", "gis_datas", GIS_DATAS);
		URI_MATCHER.addURI("TingMp3Oemc", "gis_datas/#", GIS_DATAS_ID);
		URI_MATCHER.addURI("TingMp3Oemc", "log_datas", LOG_DATAS);
		URI_MATCHER.addURI("TingMp3Oemc", "log_datas/#", LOG_DATAS_ID);
		URI_MATCHER.addURI("TingMp3Oemc", "fav_datas", FAV_DATAS);
		URI_MATCHER.addURI("TingMp3Oemc", "fav_datas/#", FAV_DATAS_ID);

		URI_MATCHER.addURI("TingMp3Oemc", "playlists", PLAYLISTS);
		URI_MATCHER.addURI("TingMp3Oemc", "playlists/#", PLAYLISTS_ID);
		// For playlists/5/members the playlist id 5 is segment 1. playlists/5/members/42 adds 42
		// as segment 3, which delete and the plain update treat as a music_id, while the move
		// update treats it as an old play_order.
		URI_MATCHER.addURI("TingMp3Oemc", "playlists/#/members",
				PLAYLIST_MEMBERS);
		URI_MATCHER.addURI("TingMp3Oemc", "playlists/#/members/#",
				PLAYLIST_MEMBERS_ID);
		// 电台
		URI_MATCHER.addURI("TingMp3Oemc", "radio_singer_items",
				RADIOSINGERS_DATES);
		URI_MATCHER.addURI("TingMp3Oemc", "radio_singer_items/#",
				RADIOSINGERS_DATES_ID);
		URI_MATCHER.addURI("TingMp3Oemc", "radio_resently_items",
				RADIORECENTLY_DATES);
		// The last segment here is the literal word deleteid, not a number; delete on this route
		// takes the track name from userWhere.
		URI_MATCHER.addURI("TingMp3Oemc",
				"radio_resently_items/deleteid", RADIORECENTLY_DATES_ID);
		// 云收藏
		URI_MATCHER.addURI("TingMp3Oemc", "cloud_music", CLOUD_MUSIC);
		URI_MATCHER.addURI("TingMp3Oemc", "cloud_music/#",
				CLOUD_MUSIC_ITEM);
		URI_MATCHER.addURI("TingMp3Oemc", "cloud_list", CLOUD_LIST);
		URI_MATCHER.addURI("TingMp3Oemc", "cloud_list/#",
				CLOUD_LIST_ITEM);
		URI_MATCHER.addURI("TingMp3Oemc", "cloud_list_member",
				CLOUD_LIST_MEMEBERS);
		URI_MATCHER.addURI("TingMp3Oemc", "cloud_list_member/#",
				CLOUD_LIST_MEMEBERS_ITEM);
		// 在线最近播放表
		URI_MATCHER.addURI("TingMp3Oemc", TABLE_MY_RECENT_ONLINE_PLAYED,
				MY_RECENT_ONLINE_PLAYED_ITEMS);
		URI_MATCHER.addURI("TingMp3Oemc", TABLE_MY_RECENT_ONLINE_PLAYED
				+ "/#", MY_RECENT_ONLINE_PLAYED_ITEM_ID);

		// 离线缓存下载表
		URI_MATCHER.addURI("TingMp3Oemc",
				TABLE_OFFLINE_CACHING_DOWNLOAD,
				OFFLINE_CACHAING_DOWNLOAD_ITEMS);
		URI_MATCHER.addURI("TingMp3Oemc",
				TABLE_OFFLINE_CACHING_DOWNLOAD + "/#",
				OFFLINE_CACHAING_DOWNLOAD_ITEM_ID);
		// 收藏歌曲
		URI_MATCHER.addURI("TingMp3Oemc", "favorites_music",
				FAVORITES_SONGS);
		URI_MATCHER.addURI("TingMp3Oemc", "favorites_music" + "/#",
				FAVORITES_SONGS_ITEM);
		// 在线列表
		URI_MATCHER.addURI("TingMp3Oemc", "favorites_online_list",
				FAVORITES_ONLINE_LIST);
		URI_MATCHER.addURI("TingMp3Oemc", "favorites_online_list"
				+ "/#", FAVORITES_ONLINE_LIST_ITEM);
		// 本地列表
		URI_MATCHER.addURI("TingMp3Oemc", "favorites_local_list",
				FAVORITES_LOCAL_LIST);
		URI_MATCHER.addURI("TingMp3Oemc", "favorites_local_list"
				+ "/#", FAVORITES_LOCAL_LIST_ITEM);
		// 列表歌曲关联在线
		URI_MATCHER.addURI("TingMp3Oemc",
				"favorites_online_list_songs", FAVORITES_ONLINE_LIST_SONGS);
		URI_MATCHER.addURI("TingMp3Oemc", "favorites_online_list_songs"
				+ "/#", FAVORITES_ONLINE_LIST_SONGS_ITEM);
		// 列表歌曲关联本地
		URI_MATCHER.addURI("TingMp3Oemc",
				"favorites_local_list_songs", FAVORITES_LOCAL_LIST_SONGS);
		URI_MATCHER.addURI("TingMp3Oemc", "favorites_local_list_songs"
				+ "/#", FAVORITES_LOCAL_LIST_SONGS_ITEM);
	}

	/**
	 * Non-static so its callbacks can reach the provider's createTable and dropTable and the
	 * mContext they and the migration read. SQLiteOpenHelper runs onCreate or onUpgrade the first
	 * time a database is requested, not when the helper is built.
	 */
	private final class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context, String name, int version) {
			super(context, name, null, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			LogUtil.d(TAG, "+++DatabaseHelper create new database!!!");
			// Builds every table, both triggers and the default playlist in one pass.
			createTable(db);
		}

		/**
		 * Branches on the old version only, then runs one shared column block. Old version 3
		 * creates the recent, offline and cloud tables and adds quality and bitrate to download,
		 * then runs the 3-and-4 steps and the final block. Old version 4 adds columns to the
		 * recent and offline tables, then runs the same steps. Old version 5 adds img_url to two
		 * favorites lists and runs the final block. Old version 6 runs only the final block.
		 * Anything below 3 is dropped and rebuilt.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
			LogUtil.d(TAG, "+++updateDatabase,fromVersion:" + oldV + ","
					+ "toVersion:" + newV);
			if (oldV == 3 || oldV == 4) {
				if (oldV == 3) {
					createRecentTable(db);
					createOfflineCacheTable(db);
					createCloudMusicTables(db);
					addColumn(db, TABLE_DOWNLOAD, "quality", "INTEGER DEFAULT 0");
					addColumn(db, TABLE_DOWNLOAD, "bitrate", "INTEGER DEFAULT 0");
				} else if (oldV == 4){
					addColumn(db, TABLE_MY_RECENT_ONLINE_PLAYED, "equalizer_level", "INTEGER");
					addColumn(db, TABLE_MY_RECENT_ONLINE_PLAYED, "replay_gain_level", "TEXT");
					addColumn(db, TABLE_OFFLINE_CACHING_DOWNLOAD, "equalizer_level", "INTEGER");
					addColumn(db, TABLE_OFFLINE_CACHING_DOWNLOAD, "replay_gain_level", "TEXT");
					addColumn(db, TABLE_OFFLINE_CACHING_DOWNLOAD, "offline_cache_type", "INTEGER");
					addColumn(db, TABLE_OFFLINE_CACHING_DOWNLOAD, "list_id", "INTEGER");
				}
				// Steps shared by old versions 3 and 4. Because addColumn ignores its errors, a
				// column that already exists only logs a message, and the remaining columns are
				// still added.
				createFavoritesTables(db);

				addColumn(db, TABLE_DOWNLOAD, "equalizer_level", "INTEGER");
				addColumn(db, TABLE_DOWNLOAD, "replay_gain_level", "TEXT");
				addColumn(db, TABLE_DOWNLOAD, "is_favdownload", "INTEGER DEFAULT 0");

				addColumn(db, TABLE_MUSICINFO, "song_id", "INTEGER");
				addColumn(db, TABLE_MUSICINFO, "equalizer_level", "INTEGER");
				addColumn(db, TABLE_MUSICINFO, "replay_gain_level", "TEXT");
				addColumn(db, TABLE_MUSICINFO, "is_offline_cache", "INTEGER DEFAULT 0");
				addColumn(db, TABLE_MUSICINFO, "is_faved", "INTEGER DEFAULT 0");
				addColumn(db, TABLE_MUSICINFO, "have_high", "INTEGER DEFAULT 0");
				addColumn(db, TABLE_MUSICINFO, "all_rates", "TEXT");

				// The migration runs at most once per install. It is guarded by a preference flag
				// that is set only after offlineCacheDataMigration returns; if that call throws,
				// the flag stays false and the exception leaves onUpgrade.
				PreferencesController mSp = PreferencesController
						.getPreferences(mContext);
				if (!mSp.isOfflineCacheMigrated()) {
					OfflineCachingController.getInstance(TingApplication.getAppContext())
							.offlineCacheDataMigration();
					mSp.setOfflineCacheMigrated(true);
				}
			} else if (oldV == 5) {
				addColumn(db, "favorites_online_list", "img_url", "TEXT");
				addColumn(db, "favorites_local_list", "img_url", "TEXT");
			} else if (oldV < 3) {
				dropTable(db);
				createTable(db);
			}
			// Runs after whichever branch above matched, for old versions 3 through 6. For an old
			// version 3 database the offline table was just created with a bitrate column, so the
			// first addColumn here fails as a duplicate and is only logged.
			if(oldV < 7 && oldV > 2){
				addColumn(db, TABLE_OFFLINE_CACHING_DOWNLOAD, "bitrate", "INTEGER DEFAULT 0");
				addColumn(db, TABLE_MUSICINFO, "bitrate", "INTEGER DEFAULT 0");
				addColumn(db, "favorites_music", "file_from", "INTEGER DEFAULT 0");
				addColumn(db, "favorites_online_list_songs", "file_from", "INTEGER DEFAULT 0");
				addColumn(db, "favorites_local_list_songs", "file_from", "INTEGER DEFAULT 0");
			}
		}
		
		/**
		 * Any error from the statement is logged and ignored. A missing table or an existing
		 * column therefore never aborts onUpgrade, which keeps the later steps running.
		 */
		private void addColumn(SQLiteDatabase db, String tableName, String name, String type) throws SQLException {
			try{
				// The statement is built by concatenation, so all three arguments must be fixed
				// identifiers from this class. addColumn(db, "download", "quality", "INTEGER
				// DEFAULT 0") runs ALTER TABLE download ADD COLUMN quality INTEGER DEFAULT 0;.
				db.execSQL("ALTER TABLE "+ tableName + " ADD COLUMN " +name+ " "+ type + ";");
			} catch (SQLException e){
				LogUtil.i(TAG, "Error when alter table " + tableName + " .");
				if (e.getMessage().contains("duplicate column name")){
					//do nothing.
				}
			}
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldV, int newV) {
			// Any downgrade wipes the tables named in dropTable and rebuilds them. The cloud and
			// favorites tables are not in that list, so they survive the drop step.
			dropTable(db);
			createTable(db);
		}

	}

	/**
	 * Created in onCreate. The database file is opened lazily on the first getWritableDatabase or
	 * getReadableDatabase call.
	 */
	private DatabaseHelper mDbHelper;
	private Context mContext;
	/**
	 * True only while applyBatch is running. insert and delete pair it with inTransaction on the
	 * writable database, which reports the calling thread's transaction, so only calls made from
	 * inside the batch skip their closing notifications. update does not check it.
	 */
	private boolean mIsTransactionOnGoing = false;

	@Override
	public boolean onCreate() {
		// Returning true without opening the database keeps provider start-up cheap; schema
		// creation or upgrade happens on first access.
		mContext = getContext();
		mDbHelper = new DatabaseHelper(mContext, DATABASE_NAME, DATABASE_VERSION);
		return true;
	}

	/**
	 * Runs every operation in one transaction and sends each distinct changed URI once at the end.
	 * While the batch runs, mIsTransactionOnGoing stops insert and delete on the batch's own thread
	 * from sending their own notifications.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		// Also passed to each operation as the back-reference array. An empty list yields an empty
		// array, commits an empty transaction and sends no notification.
		ContentProviderResult[] result = new ContentProviderResult[operations.size()];
		int i = 0;
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		mIsTransactionOnGoing = true;
		ArrayList<Uri> changedUris = new ArrayList<Uri>();

		try {
			for (ContentProviderOperation mOperation : operations) {
				++i;
				// The operation can reference results of earlier operations
				// in the same batch through back-references.
				result[i - 1] = mOperation.apply(this, result, i);
				Uri uri = mOperation.getUri();
				// changedUris keeps each URI once, in first-seen order, compared with Uri.equals.
				// Operations on the download URI twice and then the musicInfo URI leave two
				// entries.
				if (i == 1) {
					changedUris.add(uri);
				} else {
					// Only add the URL if it hasn't been seen before
					if (!changedUris.contains(uri)) {
						changedUris.add(uri);
					}
				}
			}
			// Reached only if every operation applied. An OperationApplicationException rolls the
			// whole batch back and is passed on to the caller.
			db.setTransactionSuccessful();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			LogUtil.d(TAG, "batch failed: " + e.getLocalizedMessage());
			throw e;
		} finally {
			// endTransaction commits only if setTransactionSuccessful ran; otherwise it rolls
			// back. The flag is cleared in the same finally, so a failed batch does not leave
			// later inserts and deletes silent.
			db.endTransaction();
			mIsTransactionOnGoing = false;
			// This block runs after a rollback too, for the URIs of the operations reached before
			// the failure.
			if (changedUris != null && changedUris.size() > 0) {
				// 本地音乐表有变化时只通知该表，否则逐个通知变化的URI
				if (changedUris.contains(TingMp3DB.MusicInfoColumns.getContentUri())) {
					// A batch touching both the download URI and the musicInfo URI therefore
					// notifies only musicInfo observers.
					getContext()
							.getContentResolver()
							.notifyChange(TingMp3DB.MusicInfoColumns.getContentUri(), null);
				} else {
					for (Uri changedUri : changedUris) {
						getContext().getContentResolver().notifyChange(changedUri, null);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Picks a table, and for grouped views a projection map, from the match, then runs one
	 * SQLiteQueryBuilder query at the end and sets the notification URI. The download, radio,
	 * recent online and offline cache routes return early with a ReadOnlyCursorWrapper. The cloud
	 * member item route returns a raw join. MUSIC_MERGE only logs and returns null.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String userWhere,
			String[] whereArgs, String sortOrder) {
		Cursor ret = null;
		int match = URI_MATCHER.match(uri);
		if (match == MUSIC_MERGE) {
			LogUtil.d(TAG, "+++query ,merge mediastore data!!");
		} else {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			// Only routes that keep limit pass it on, so local/musicInfo?limit=20 adds LIMIT 20.
			// The artist, album, save path, total cache and several early-return routes set limit
			// to null or ignore it.
			String limit = uri.getQueryParameter("limit");
			if (db == null) {
				return null;
			}
			String groupBy = null;
			switch (match) {
			case MUSICINFO_TRACKS:
				if (sortOrder == null || sortOrder.length() == 0) {
					// With no caller order, tracks sort by title_key ascending.
					sortOrder = "title_key";
				}
				// An empty groupBy adds no GROUP BY clause, the same as null.
				groupBy = "";
				qb.setTables(TABLE_MUSICINFO);
				break;
			case MUSICINFO_TRACK_ID:
				qb.setTables(TABLE_MUSICINFO);
				// The path is local/musicInfo/#, so the id is segment 2. UriMatcher has already
				// guaranteed it is numeric before it is appended to the where clause.
				qb.appendWhere("_id" + "=" + uri.getPathSegments().get(2));
				break;
			case MUSICINFO_ARTIST: {
				// The projection map lets callers ask for number_of_tracks and rewrites it as
				// count(artist). Grouping by artist yields one row per artist: three tracks by A
				// and one by B give two rows with 3 and 1, and the other columns come from one row
				// of each group. A requested column missing from the map makes the builder throw,
				// which the catch below turns into null.
				HashMap<String, String> artistsMap = new HashMap<String, String>();
				artistsMap.put("_id", "_id");
				artistsMap.put("artist", "artist");
				artistsMap.put("artist_key", "artist_key");
				artistsMap.put("artist_image", "artist_image");
				artistsMap.put("number_of_tracks",
						"count(artist) AS number_of_tracks");
				groupBy = "artist";
				limit = null;
				qb.setTables(TABLE_MUSICINFO);
				qb.setProjectionMap(artistsMap);
			}
				break;
			case MUSICINFO_ALBUM: {
				// Same as the artist case, grouped by album instead, with the artist column also
				// exposed.
				HashMap<String, String> albumsMap = new HashMap<String, String>();
				albumsMap.put("_id", "_id");
				albumsMap.put("album", "album");
				albumsMap.put("album_key", "album_key");
				albumsMap.put("album_image", "album_image");
				albumsMap.put("artist", "artist");
				albumsMap.put("number_of_tracks",
						"count(album) AS number_of_tracks");
				groupBy = "album";
				limit = null;
				qb.setTables(TABLE_MUSICINFO);
				qb.setProjectionMap(albumsMap);
			}
				break;

			case DOWNLOAD_ITEMS:
				if (sortOrder == null || sortOrder.length() == 0) {
					sortOrder = "added_time" + " DESC";
				}
				qb.setTables(TABLE_DOWNLOAD);
				groupBy = null;
				limit = null;

				// Downloads return early, wrapped in ReadOnlyCursorWrapper and without a
				// notification URI, and ignore any limit parameter. The default order is newest
				// added_time first.
				ret = qb.query(db, projection, userWhere, whereArgs, groupBy,
						null, sortOrder, limit);

				if (ret != null) {
					ret = new ReadOnlyCursorWrapper(ret);
				}

				return ret;
			case MUSICINFO_SAVEPATH: {
				// One row per save_path folder with its track count; number_of_tracks maps to
				// count(save_path).
				HashMap<String, String> savepathMap = new HashMap<String, String>();
				savepathMap.put("_id", "_id");
				savepathMap.put("save_path", "save_path");
				savepathMap.put("number_of_tracks",
						"count(save_path) AS number_of_tracks");
				groupBy = "save_path";
				limit = null;
				qb.setTables(TABLE_MUSICINFO);
				qb.setProjectionMap(savepathMap);
			}
				break;
			case GIS_DATAS:
				if (sortOrder == null || sortOrder.length() == 0) {
					// added_time without a direction sorts oldest first.
					sortOrder = "added_time";
				}
				groupBy = "";
				qb.setTables(TABLE_GIS_DATAS);
				break;
			case GIS_DATAS_ID:
				qb.setTables(TABLE_GIS_DATAS);
				// gis_datas/# keeps the id in segment 1.
				qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
				break;
				
			case LOG_DATAS:
				if (sortOrder == null || sortOrder.length() == 0) {
					sortOrder = "added_time";
				}
				groupBy = "";
				qb.setTables(TABLE_LOG_DATAS);
				break;
			case LOG_DATAS_ID:
				qb.setTables(TABLE_LOG_DATAS);
				qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
				break;
				
			case FAV_DATAS:
				qb.setTables(TABLE_FAV_DATAS);
				break;
			case FAV_DATAS_ID:
				qb.setTables(TABLE_FAV_DATAS);
				qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
				break;
			case CACHE_ITEMS:
				if (sortOrder == null
						|| sortOrder.length() == 0) {
					sortOrder = "startup_time";
				}
				groupBy = "";
				qb.setTables(TABLE_CACHE_ITEMS);
				break;
			case CACHE_ITEM_ID:
				qb.setTables(TABLE_CACHE_ITEMS);
				qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
				break;
			case CACHE_TOTAL: {
				// No groupBy is set, so SUM(download_size) folds every cache row into one result
				// row. With no rows, SQLite returns NULL for the sum rather than 0.
				HashMap<String, String> totalcacheMap = new HashMap<String, String>();
				totalcacheMap.put("_id", "_id");
				totalcacheMap.put("total_cache_size",
						"SUM(download_size) AS total_cache_size");
				limit = null;
				qb.setTables(TABLE_CACHE_ITEMS);
				qb.setProjectionMap(totalcacheMap);
			}
				break;
			case PLAYLISTS:
				qb.setTables(TABLE_PLAYLIST_DATAS);
				break;
			case PLAYLISTS_ID:
				qb.setTables(TABLE_PLAYLIST_DATAS);
				qb.appendWhere("_id" + "="
						+ uri.getPathSegments().get(1));
				break;
			case PLAYLIST_MEMBERS:
				// Joins member rows to musicInfo so each result carries track columns. The
				// caller's projection array is edited in place: {"_id", "title"} becomes
				// {"playlistmemberdatas._id AS _id", "title"}, so _id is the member row id rather
				// than the ambiguous musicInfo _id.
				LogUtil.d(TAG, "+++query,url:" + uri + ",id:"
						+ uri.getPathSegments().get(1));
				if (projection != null) {
					for (int i = 0; i < projection.length; i++) {
						if (projection[i].equals("_id")) {
							projection[i] = TABLE_PLAYLIST_MEMBER_DATAS + "."
									+ "_id" + " AS " + "_id";
						}
					}
				}
				qb.setTables(TABLE_PLAYLIST_MEMBER_DATAS + ", " + TABLE_MUSICINFO);
				// The join and the playlist filter go in the builder's where part, and the
				// caller's userWhere is combined with them. playlists/5/members matches members
				// whose playlist_id is 5 and whose music_id names an existing track.
				qb.appendWhere(TABLE_MUSICINFO + "." + "_id" + " = "
						+ "music_id"
						+ " AND " + "playlist_id" + " = "
						+ uri.getPathSegments().get(1));
				break;
			case PLAYLIST_MEMBERS_ID:
				// Reads the musicInfo row whose _id is segment 3; the playlist id in segment 1 is
				// not used here.
				qb.setTables(TABLE_MUSICINFO);
				qb.appendWhere("_id" + "="
						+ uri.getPathSegments().get(3));
				break;
			case RADIOSINGERS_DATES:
				qb.setTables(TABLE_RADIOSINGERS);
				// Radio routes return early with a wrapped cursor and no notification URI; groupBy
				// and limit are not used.
				ret = qb.query(db, projection, userWhere, whereArgs, null, null,
						sortOrder, null);
				if (ret != null) {
					ret = new ReadOnlyCursorWrapper(ret);
				}
				return ret;
			case RADIOSINGERS_DATES_ID:
				break;
			case RADIORECENTLY_DATES:
				qb.setTables(TABLE_RADIO_RECENTLYLISTEN);
				ret = qb.query(db, projection, userWhere, whereArgs, null, null,
						sortOrder, null);
				if (ret != null) {
					ret = new ReadOnlyCursorWrapper(ret);
				}
				return ret;
			case MY_RECENT_ONLINE_PLAYED_ITEMS:
				if (sortOrder == null || sortOrder.length() == 0) {
					sortOrder = "added_time" + " DESC";
				}
				qb.setTables(TABLE_MY_RECENT_ONLINE_PLAYED);
				groupBy = null;
				limit = null;
				// Any exception from this query is printed, and the route returns null.
				try {
					ret = qb.query(db, projection, userWhere, whereArgs, groupBy, null,
							sortOrder, limit);
					if (ret != null) {
						ret = new ReadOnlyCursorWrapper(ret);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return ret;
			case CLOUD_MUSIC:
				qb.setTables(TABLE_CLOUD_MUSIC);
				break;
			case CLOUD_LIST:
				qb.setTables(TABLE_CLOUD_LIST);
				break;
			case CLOUD_LIST_MEMEBERS:
				qb.setTables(TABLE_CLOUD_LIST_MEMBERS);
				break;
			case CLOUD_LIST_MEMEBERS_ITEM:
				// queyCloudMusicByListId runs its own raw SQL. qb, projection, userWhere,
				// whereArgs and sortOrder therefore have no effect on this route, and the cursor
				// gets no notification URI.
				qb.setTables(TABLE_CLOUD_LIST_MEMBERS);
				return queyCloudMusicByListId(uri);
			case OFFLINE_CACHAING_DOWNLOAD_ITEMS:
				if (sortOrder == null || sortOrder.length() == 0) {
					sortOrder = "added_time" + " DESC";
				}
				qb.setTables(TABLE_OFFLINE_CACHING_DOWNLOAD);
				groupBy = null;
				limit = null;
				ret = qb.query(db, projection, userWhere, whereArgs, groupBy, null,
						sortOrder, limit);

				if (ret != null) {
					ret = new ReadOnlyCursorWrapper(ret);
				}

				return ret;
			case FAVORITES_SONGS:
				// Favorites tables are read with the caller's arguments unchanged, through the
				// shared query below.
				qb.setTables("favorites_music");
				break;
			case FAVORITES_ONLINE_LIST:
				qb.setTables("favorites_online_list");
				break;
			case FAVORITES_LOCAL_LIST:
				qb.setTables("favorites_local_list");
				break;
			case FAVORITES_ONLINE_LIST_SONGS:
				qb.setTables("favorites_online_list_songs");
				break;
			case FAVORITES_LOCAL_LIST_SONGS:
				qb.setTables("favorites_local_list_songs");
				break;
			default:
				LogUtil.d(TAG, "++unknown uri!");
				return null;
			}

			// A bad column, a projection-map rejection or any SQL error becomes a null cursor
			// instead of an exception.
			try {
				ret = qb.query(db, projection, userWhere, whereArgs, groupBy,
						null, sortOrder, limit);
			} catch (Exception e) {
				ret = null;
				e.printStackTrace();
			}

			if (ret != null) {
				// Lets the cursor's observers hear notifyChange calls on this uri; the
				// early-return routes above skip this step.
				ret.setNotificationUri(getContext().getContentResolver(), uri);
			}
		}
		return ret;
	}

	/**
	 * Builds an inner join of cloud_list_member and cloud_music on song_id, filtered by the list
	 * id in segment 1. cloud_list_member/12 gives SELECT * FROM cloud_list_member INNER JOIN
	 * cloud_music ON cloud_music.song_id = cloud_list_member.song_id WHERE
	 * cloud_list_member.list_id = 12. SELECT * returns the columns of both tables, so names such
	 * as song_id appear twice.
	 */
	private Cursor queyCloudMusicByListId(Uri uri) {
		final String cloudListMembersTalbe = "cloud_list_member";
		final String cloudMusicTable = "cloud_music";
		String id = uri.getPathSegments().get(1);
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM ").append(cloudListMembersTalbe).append(" ");
		sb.append("INNER JOIN ").append(cloudMusicTable).append(" ON ");
		sb.append(cloudMusicTable).append(".").append("song_id");
		sb.append(" = ").append(cloudListMembersTalbe).append(".").append("song_id").append(" ");
		sb.append(" WHERE ").append(cloudListMembersTalbe).append(".").append("list_id");
		// The id is appended directly; the # in the matched path ensures it is numeric.
		sb.append(" = ").append(id);
		String sql = sb.toString();
		LogUtil.d(TAG, "queyCloudMusicByListId uri="+uri+" sql=["+sql+"]");
		return mDbHelper.getReadableDatabase().rawQuery(sql, null);
	}

	/**
	 * The playlist members route uses playlistBulkInsert. All other routes insert row by row inside one
	 * transaction and send one notification at the end.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int result = 0;
		int match = URI_MATCHER.match(uri);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		if (match == PLAYLIST_MEMBERS) {
			result = playlistBulkInsert(db, uri, values);
		} else {
			// insertInternal fetches the same writable database, so its rows join this transaction
			// and commit together.
			db.beginTransaction();
			try {
				final int numValues = values.length;
				// result is the number of values given, not rows written. insertInternal catches
				// its own failures and returns null, so a rejected row is skipped but still
				// counted.
				result = numValues;
				for (int i = 0; i < numValues; i++) {
					insertInternal(uri, values[i]);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			// One notification covers the whole call. Routes such as download still notify each
			// new row URI from insertInternal.
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return result;
	}

	/**
	 * The InsertHelper looks up the three column indexes once and reuses one compiled insert for
	 * every row. The playlist id comes from segment 1 and overrides any playlist_id in the values.
	 * Each value must hold a numeric music_id and play_order; a missing one throws, skips
	 * setTransactionSuccessful and rolls back every row of the call. playlists/5/members with {10,
	 * 0} and {11, 1} writes two rows for playlist 5 and returns 2.
	 */
	private int playlistBulkInsert(SQLiteDatabase db, Uri uri,
			ContentValues[] values) {
		LogUtil.d(TAG, "+++playlistBulkInsert,uri:" + uri);
		int numInserted = 0;

		DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(db,
				TABLE_PLAYLIST_MEMBER_DATAS);

		final int audioidcolidx = insertHelper.getColumnIndex("music_id");
		final int playlistididx = insertHelper.getColumnIndex("playlist_id");
		final int playorderidx = insertHelper.getColumnIndex("play_order");

		long playlistId = Long.parseLong(uri.getPathSegments().get(1));
		LogUtil.d(TAG, "+++playlistBulkInsert,playlistId:" + playlistId);

		db.beginTransaction();
		try {
			int len = values.length;
			for (int i = 0; i < len; i++) {
				// prepareForInsert clears the bindings from the previous row before the new ones
				// are bound.
				insertHelper.prepareForInsert();
				long musicid = ((Number) (values[i]
						.get("music_id"))).longValue();
				insertHelper.bind(audioidcolidx, musicid);
				insertHelper.bind(playlistididx, playlistId);
				int playOrder = ((Number) (values[i]
						.get("play_order"))).intValue();
				insertHelper.bind(playorderidx, playOrder);
				long id = insertHelper.execute();
				LogUtil.d(TAG, "+++playlistBulkInsert,playlistId," + playlistId + ",audioid,"
						+ musicid + ",rowId:" + id);
			}
			numInserted = len;
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			// Closing in finally releases the compiled statement even when a row fails.
			insertHelper.close();
		}
		getContext().getContentResolver().notifyChange(uri, null);

		return numInserted;
	}

	/**
	 * Outside a batch, a successful insert notifies its own uri plus the musicInfo, artist, album
	 * and music path URIs, so library lists refresh whatever table changed. A null result sends
	 * nothing.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		Uri res = insertInternal(uri, initialValues);
		if (res != null && !(mIsTransactionOnGoing && mDbHelper.getWritableDatabase().inTransaction())) {
			getContext().getContentResolver().notifyChange(uri, null);
			// 添加通知，改变数据表
			getContext().getContentResolver().notifyChange(
					TingMp3DB.MusicInfoColumns.getContentUri(), null);
			getContext().getContentResolver().notifyChange(
					TingMp3DB.ArtistColumns.getContentUri(), null);
			getContext().getContentResolver().notifyChange(
					TingMp3DB.AlbumColumns.getContentUri(), null);
			getContext().getContentResolver().notifyChange(
					TingMp3DB.MusicPathColumns.getContentUri(), null);
		}
		return res;
	}

	/**
	 * Returns the new row's URI or null. db.insert reports failure as -1, which fails the rowID >
	 * 0 checks, and any thrown exception is printed and also yields null.
	 */
	private Uri insertInternal(Uri uri, ContentValues initialValues) {
		long rowID = 0;
		int match;
		Uri newUri = null;
		SQLiteDatabase db;
		ContentValues values;
		try {
			match = URI_MATCHER.match(uri);
			db = mDbHelper.getWritableDatabase();
			switch (match) {
			case MUSICINFO_TRACKS:
				rowID = db.insert(TABLE_MUSICINFO, "", initialValues);
				if (rowID > 0) {
					newUri = ContentUris.withAppendedId(uri, rowID);
				}
				break;
			case DOWNLOAD_ITEMS:
				rowID = db.insert(TABLE_DOWNLOAD, "", initialValues);
				if (rowID > 0) {
					// The row URI is built from DownloadItemColumns rather than the incoming uri,
					// and it is notified here at once, even during applyBatch.
					newUri = Uri.parse(TingMp3DB.DownloadItemColumns
							.getContentUri() + "/" + rowID);
					mContext.getContentResolver().notifyChange(newUri, null);
					LogUtil.d(TAG, "+++insert DOWNLOAD_ITEMS,newUri:" + newUri);
				}
				break;
			case CACHE_ITEMS:
				rowID = db.insert(TABLE_CACHE_ITEMS, "", initialValues);
				if (rowID > 0) {
					newUri = ContentUris.withAppendedId(uri, rowID);
				}
				break;
			case GIS_DATAS:
				// Stamps added_time in milliseconds into the caller's own ContentValues, so the
				// caller sees the added key afterwards.
				initialValues.put("added_time", System.currentTimeMillis());
				rowID = db.insert(TABLE_GIS_DATAS, "", initialValues);
				if (rowID > 0) {
					newUri = ContentUris.withAppendedId(uri, rowID);
				}
				break;
			case LOG_DATAS:
				initialValues.put("added_time", System.currentTimeMillis());
				rowID = db.insert(TABLE_LOG_DATAS, "", initialValues);
				if (rowID > 0) {
					newUri = ContentUris.withAppendedId(uri, rowID);
				}
				break;
				
			case FAV_DATAS:
				rowID = db.insert(TABLE_FAV_DATAS, "", initialValues);
				if (rowID > 0) {
					newUri = ContentUris.withAppendedId(uri, rowID);
				}
				break;
			case PLAYLISTS:
				// Copies the values before adding date_added, so the caller's object is left as
				// given. date_added is in seconds: 12,345,678 ms stores 12,345.
				values = new ContentValues(initialValues);
				values.put("date_added", System.currentTimeMillis() / 1000);
				// "name" is the null-column hack. name is NOT NULL, so an insert without a name
				// fails and returns null.
				rowID = db.insert(TABLE_PLAYLIST_DATAS, "name", values);
				LogUtil.d(TAG, "+++insertInternal,PLAYLISTS,rowId:" + rowID);
				if (rowID > 0) {
					newUri = ContentUris.withAppendedId(
							TingMp3DB.PlaylistColumns.getContentUri(), rowID);
				}
				break;

			case RADIOSINGERS_DATES:
				rowID = db.insert(TABLE_RADIOSINGERS, "", initialValues);
				if (rowID > 0) {
					newUri = ContentUris.withAppendedId(uri, rowID);
				}
				break;
			// The single-item radio singer code falls through and writes to the recently-listened
			// table, stamping date_listened in seconds like the route below.
			case RADIOSINGERS_DATES_ID:
			case RADIORECENTLY_DATES:
				initialValues.put("date_listened", System.currentTimeMillis() / 1000);
				rowID = db.insert(TABLE_RADIO_RECENTLYLISTEN, "", initialValues);
				if (rowID > 0) {
					newUri = ContentUris.withAppendedId(uri, rowID);
				}
				break;
			case MY_RECENT_ONLINE_PLAYED_ITEMS:
				long updateTime = System.currentTimeMillis();
				rowID = db.insert(TABLE_MY_RECENT_ONLINE_PLAYED, "", initialValues);
				if (rowID > 0) {
					// As with downloads, the new row URI comes from MyRecentOnlinePlayItemColumns
					// and is notified immediately.
					newUri = Uri.parse(TingMp3DB.MyRecentOnlinePlayItemColumns
							.getContentUri() + "/" + rowID);
					mContext.getContentResolver().notifyChange(newUri, null);
				}
				break;
			case CLOUD_MUSIC:
				newUri = doInsertCloudMusic(uri, initialValues);
				break;
			case CLOUD_LIST:
				newUri = doInsertCloudList(uri, initialValues);
				break;
			case CLOUD_LIST_MEMEBERS:
				newUri = doInsertCloudListMembers(uri, initialValues);
				break;
			case OFFLINE_CACHAING_DOWNLOAD_ITEMS:
				rowID = db.insert(TABLE_OFFLINE_CACHING_DOWNLOAD, "", initialValues);
				if (rowID > 0) {
					newUri = Uri.parse(TingMp3DB.OfflineCachingItemColumns
							.getContentUri() + "/" + rowID);
					mContext.getContentResolver().notifyChange(newUri, null);
					LogUtil.d(TAG, "+++insert OFFLINE_CACHAING_DOWNLOAD_ITEMS,newUri:" + newUri);
				}
				break;
			case FAVORITES_SONGS:
				rowID = db.insert("favorites_music", "", initialValues);
				if (rowID > 0) {
					newUri = ContentUris.withAppendedId(uri, rowID);
				}
				break;
			case FAVORITES_LOCAL_LIST:
				rowID = db.insert("favorites_local_list", "", initialValues);
				if (rowID > 0) {
					newUri = ContentUris.withAppendedId(uri, rowID);
				}
				break;
			case FAVORITES_ONLINE_LIST:
				rowID = db.insert("favorites_online_list", "", initialValues);
				if (rowID > 0) {
					newUri = ContentUris.withAppendedId(uri, rowID);
				}
				break;
			case FAVORITES_LOCAL_LIST_SONGS:
				rowID = db.insert("favorites_local_list_songs", "", initialValues);
				if (rowID > 0) {
					newUri = ContentUris.withAppendedId(uri, rowID);
				}
				break;
			case FAVORITES_ONLINE_LIST_SONGS:
				rowID = db.insert("favorites_online_list_songs", "", initialValues);
				if (rowID > 0) {
					newUri = ContentUris.withAppendedId(uri, rowID);
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			newUri = null;
		}

		return newUri;
	}
	
	private Uri doInsertCloudMusic(Uri uri, ContentValues values) {
		return doInsertCloudDBValues(uri, TABLE_CLOUD_MUSIC, values);
	}
	
	private Uri doInsertCloudList(Uri uri, ContentValues values) {
		return doInsertCloudDBValues(uri, TABLE_CLOUD_LIST, values);
	}
	
	private Uri doInsertCloudListMembers(Uri uri, ContentValues values) {
		return doInsertCloudDBValues(uri, TABLE_CLOUD_LIST_MEMBERS, values);
	}
	
	/**
	 * A null uri, null values or empty values return null without touching the database.
	 * insertOrThrow raises an exception instead of returning -1, and the catch turns that into a
	 * logged null.
	 */
	private Uri doInsertCloudDBValues(Uri uri, String table, ContentValues values) {
		Uri newUri = null;
		if (uri != null && values != null && values.size() != 0) {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			long rowID = 0;
			try {
				rowID = db.insertOrThrow(table, null, values);
				LogUtil.d(TAG, "doInsertCloudDBValues rowId="+rowID);
				if (rowID > 0) {
					newUri = ContentUris.withAppendedId(uri, rowID);
				}
			} catch (SQLException e) {
				LogUtil.w(TAG, "doInsertCloudDBValues() insert to "+uri+" is failed, exception="+e.toString());
				e.printStackTrace();
			}
		}
		return newUri;
	}
	
	/**
	 * Forwards the CrossProcessCursor calls fillWindow, getWindow and onMove to the wrapped
	 * cursor, while CursorWrapper forwards the rest. The constructor casts the cursor, so it
	 * accepts only CrossProcessCursor instances; cursors from SQLiteQueryBuilder.query extend
	 * AbstractCursor, which implements that interface.
	 */
	private class ReadOnlyCursorWrapper extends CursorWrapper implements
			CrossProcessCursor {

		private CrossProcessCursor mCursor;

		public ReadOnlyCursorWrapper(Cursor cursor) {
			super(cursor);
			mCursor = (CrossProcessCursor) cursor;

		}

		@Override
		public void fillWindow(int position, CursorWindow window) {
			mCursor.fillWindow(position, window);
		}

		@Override
		public CursorWindow getWindow() {
			return mCursor.getWindow();
		}

		@Override
		public boolean onMove(int oldPosition, int newPosition) {
			return mCursor.onMove(oldPosition, newPosition);
		}
	}

	/**
	 * 在线播放最近历史
	 * 
	 * @param db
	 */
	private void createRecentTable(SQLiteDatabase db) {
		// IF NOT EXISTS lets both createTable and the version 3 upgrade call this. The table
		// already has the equalizer and replay gain columns, so only databases that had the table
		// before need the version 4 addColumn steps.
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ TABLE_MY_RECENT_ONLINE_PLAYED
				+ "( _id INTEGER PRIMARY KEY,"
				+ "_data TEXT ,"
				+ "singer_img TEXT,"
				+ "album_img TEXT,"
				+ "lyric_url TEXT ,"
				+ "track_title TEXT,"
				+ "artist TEXT,"
				+ "album TEXST,"
				+ "file_type INTEGER , "
				+ "postfix TEXT ," // 文件类型
																				// mp3,flac,ape
				+ "added_time INTEGER,"
				+ "last_mod INTEGER,"
				+ "song_id INTEGER,"
				+ "song_from TEXT,"
				+ "havehigh INTEGER,"
				+ "charge_type INTEGER,"
				+ "equalizer_level INTEGER,"
				+ "replay_gain_level TEXT" +");");
	}

	private void createOfflineCacheTable(SQLiteDatabase db) {
		// Already has bitrate, offline_cache_type, list_id and the equalizer columns. Upgrade
		// steps that add them to a table made here fail as duplicates and are only logged.
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ TABLE_OFFLINE_CACHING_DOWNLOAD 
				+ "( _id INTEGER PRIMARY KEY,"
				+ "_data TEXT ,"
				+ "url TEXT , "
				+ "url_md TEXT ,"
				+ "singer_img TEXT,"
				+ "album_img TEXT,"
				+ "lyric_url TEXT ,"
				+ "track_title TEXT,"
				+ "artist TEXT,"
				+ "album TEXST,"
				+ "file_type INTEGER , " 
				+ "postfix TEXT ,"// 文件类型 mp3,flac,ape
				+ "total_bytes INTEGER," 
				+ "save_path TEXT ,"
				+ "save_name TEXT,"
				+ "file_name TEXT,"
				+ "status INTEGER,"
				+ "added_time" // 下载加入时间
				+ " INTEGER,"
				+ "last_mod INTEGER ,"
				+ "song_id INTEGER,"
				+ "song_from TEXT," 
				+ "is_in_recent INTEGER DEFAULT 0,"// 是否在最近播放列表中
				+ "is_in_fav INTEGER DEFAULT 0,"// 是否在收藏列表中
				+ "equalizer_level INTEGER,"
				+ "replay_gain_level TEXT,"
				+ "offline_cache_type INTEGER,"
				+ "bitrate INTEGER," 
				+ "list_id INTEGER" + ");");
	}

	private void createCloudMusicTables(SQLiteDatabase db){
		// Runs the CloudDB statements for the cloud music, cloud list and membership tables;
		// called from createTable and from the version 3 upgrade.
		LogUtil.d(TAG, "createCloudMusicTables()");
		db.execSQL(CloudDB.getCloudMusicCreateTableSQL());
		db.execSQL(CloudDB.getCloudListCreateTableSQL());
		db.execSQL(CloudDB.getCloudListMembersCreateTableSQL());
	}
	
	private void createFavoritesTables(SQLiteDatabase db){
		// Runs the FavoritesDB statements for five favorites tables; called from createTable and
		// from the version 3 and 4 upgrades.
		LogUtil.d(TAG, "createCloudMusicTables()");
		db.execSQL(FavoritesDB.getCreateFavoritesTablesSql());
		db.execSQL(FavoritesDB.getCreateFavoritesOnlineListTablesSql());
		db.execSQL(FavoritesDB.getCreateFavoritesLocalListTablesSql());
		db.execSQL(FavoritesDB.getCreateFavoritesOnlineListSongsTablesSql());
		db.execSQL(FavoritesDB.getCreateFavoritesLocalListSongsTablesSql());
	}
	
	// 不要删除此函数
	// 不要删除此函数
	// 不要删除此函数
	private void createTable(SQLiteDatabase db) {
		// Creates every table in a fixed order. Any SQLException is logged and rethrown, so
		// onCreate or the rebuild in onUpgrade fails instead of continuing with part of the
		// schema.
		try {
			// _data is UNIQUE NOT NULL, so a second track with the same path is rejected and
			// insert returns null for it. This table, like download below, already carries every
			// column that onUpgrade adds, so a fresh database needs none of those steps.
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ TABLE_MUSICINFO
					+ "("
					+ " _id INTEGER PRIMARY KEY,"
					+ "_data TEXT UNIQUE NOT NULL,"
					+ "_size INTEGER,"
					+ "_display_name TEXT,"
					+ "title TEXT NOT NULL," // track_name
					+ "title_key TEXT NOT NULL,"
					+ "title_letter TEXT NOT NULL,"
					+ "date_added INTEGER,"
					+ "date_modified INTEGER,"
					+ "mime_type TEXT,"
					+ "duration INTEGER,"
					+ "bookmark INTEGER,"
					+ "artist TEXT,"
					+ "artist_key TEXT,"
					+ "composer TEXT,"
					+ "album TEXT,"
					+ "album_key TEXT,"
					+ "album_art TEXT,"
					+ "track INTEGER,"
					+ "year INTEGER ,"
					+ "mediastore_id INTEGER ,"
					+ "lyric_path TEXT ,"
					+ "is_lossless INTEGER, "
					+ "artist_image TEXT,"
					+ "album_image TEXT,"
					+ "last_playtime INTEGER,"
					+ "play_times INTEGER,"
					+ "data_from INTEGER,"
					+ "save_path TEXT,"
					+ "is_played INTEGER,"
					+ "song_id INTEGER,"
					+ "equalizer_level INTEGER,"
					+ "replay_gain_level TEXT,"
					+ "is_offline_cache INTEGER,"
					+ "is_faved INTEGER DEFAULT 0,"
					+ "have_high INTEGER DEFAULT 0,"
					+ "bitrate INTEGER DEFAULT 0,"
					+ "all_rates TEXT" + ");");

			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ TABLE_DOWNLOAD
					+ "("
					+ " _id INTEGER PRIMARY KEY,"
					+ "_data TEXT ,"
					+ "url TEXT , "
					+ "url_md TEXT ,"
					+ "singer_img TEXT,"
					+ "album_img TEXT,"
					+ "lyric_url TEXT , "
					+ "track_title TEXT,"
					+ "artist TEXT,"
					+ "album TEXST,"
					+ "file_type INTEGER , "
					+ "postfix TEXT ," // 文件类型 mp3,flac,ape
					+ "total_bytes INTEGER,"
					+ "current_bytes INTEGER, "
					+ "save_path TEXT ,"
					+ "save_name TEXT,"
					+ "file_name TEXT,"
					+ "visibility INTEGER,"
					+ "control INTEGER,"
					+ "status INTEGER,"
					+ "added_time" // 下载加入时间
					+ " INTEGER,"
					+ "last_mod INTEGER ,"
					+ "scanned INTEGER ,"
					+ "song_id INTEGER,"
					+ "quality INTEGER ,"
					+ "bitrate INTEGER,"
					+ "song_from TEXT,"
					+ "song_from2 TEXT,"
					+ "equalizer_level INTEGER,"
					+ "replay_gain_level TEXT,"
					+ "is_favdownload INTEGER" + ");");

			// 创建离线缓存下载表
			createOfflineCacheTable(db);
			
			// 创建最近播放表
			createRecentTable(db);

			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ TABLE_CACHE_ITEMS
					+ "("
					+ " _id INTEGER PRIMARY KEY,"
					+ "url INTEGER ,"
					+ "url_md TEXT,"
					+ "save_name TEXT,"
					+ "cache_names TEXT,"
					+ "delete_names TEXT,"
					+ "cache_sizes TEXT,"
					+ "file_name TEXT,"
					+ "download_size INTEGER,"
					+ "content_size INTEGER,"
					+ "startup_time INTEGER,"
					+ "enddown_time INTEGER,"
					+ "song TEXT,"
					+ "singer TEXT,"
					+ "album TEXT,"
					+ "postfix TEXT,"
					+ "completed INTEGER,"
					+ "scanned INTEGER"
					+ ");");

			// added_time is filled by insertInternal for both GIS and log rows.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_GIS_DATAS + "("
					+ " _id INTEGER PRIMARY KEY," + "added_time"
					+ " INTEGER," + "gis_data" + " TEXT" + ");");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_LOG_DATAS + "("
					+ " _id INTEGER PRIMARY KEY," 
					+ "added_time INTEGER,"
					+ "action TEXT," 
					+ "log_data TEXT" + ");");

			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_FAV_DATAS + "("
					+ " _id INTEGER PRIMARY KEY," + "type"
					+ " INTEGER,"
					+ "data" + " LONG" + ");");

			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ TABLE_PLAYLIST_DATAS
					+ "("
					+ " _id INTEGER PRIMARY KEY,"
					+ "_data TEXT,"
					+ "name TEXT NOT NULL,"
					+ "date_added INTEGER,"
					+ "date_modified INTEGER"
					+ ");");

			// music_id, playlist_id and play_order are all required; playlistBulkInsert binds all
			// three.
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ TABLE_PLAYLIST_MEMBER_DATAS
					+ "("
					+ " _id INTEGER PRIMARY KEY,"
					+ "music_id INTEGER NOT NULL,"
					+ "playlist_id INTEGER NOT NULL,"
					+ "play_order INTEGER NOT NULL"
					+ ");");

			createCloudMusicTables(db);
			
			createFavoritesTables(db);

			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ TABLE_RADIOSINGERS
					+ "("
					+ " _id INTEGER PRIMARY KEY,"
					+ "singerid INTEGER NOT NULL,"
					+ "singername TEXT NOT NULL,"
					+ "imageurl TEXT NOT NULL" + ");");
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ TABLE_RADIO_RECENTLYLISTEN
					+ "("
					+ " _id INTEGER PRIMARY KEY,"
					+ "mid1 INTEGER NOT NULL,"
					+ "mid2 INTEGER NOT NULL,"
					+ "musicinfoid INTEGER NOT NULL,"
					+ "trackname TEXT NOT NULL,"
					+ "channelname TEXT,"
					+ "imageurl TEXT,"
					+ "date_listened INTEGER NOT NULL" + ");");

			// Deleting a track removes its playlist memberships. The next trigger does the same
			// when a playlist is deleted, so deletes through the track or playlist routes also
			// remove the matching member rows.
			db.execSQL("CREATE TRIGGER IF NOT EXISTS " + TRIGGER_MUSIC_CLEANUP
					+ " DELETE ON " + TABLE_MUSICINFO + " BEGIN"
					+ " DELETE FROM " + TABLE_PLAYLIST_MEMBER_DATAS
					+ " WHERE " + "music_id" + " = old."
					+ "_id" + ";"
					+ "END");

			db.execSQL("CREATE TRIGGER IF NOT EXISTS "
					+ TRIGGER_PLAYLIST_CLEANUP + " DELETE ON "
					+ TABLE_PLAYLIST_DATAS + " BEGIN"
					+ " DELETE FROM " + TABLE_PLAYLIST_MEMBER_DATAS
					+ " WHERE " + "playlist_id" + " = old."
					+ "_id" + ";"
					+ "END");

			// Add in default playlists
			long mDateModified = System.currentTimeMillis() / 1000;
			// The positional VALUES follow the column order _id, _data, name, date_added,
			// date_modified. The playlist gets _id 0, a name made from the local_playlist string
			// plus 1, and the current time in seconds as date_added. The name sits inside single
			// quotes, so that string must not contain a quote.
			String mTableName = mContext.getResources().getString(
					R.string.local_playlist)
					+ "1";
			db.execSQL("INSERT INTO " + TABLE_PLAYLIST_DATAS + " VALUES ( "
					+ "0" + "," + "null" + "," + "'" + mTableName + "'" + ","
					+ mDateModified + "" + "," + "null" + ");");
		} catch (SQLException ex) {
			LogUtil.d(TAG, "++++couldn't create table in downloads database");
			throw ex;

		}

	}

	private void dropTable(SQLiteDatabase db) {
		// Drops the core tables and both triggers; the cloud and favorites tables are not touched
		// here.
		try {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_MUSICINFO);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOAD);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_OFFLINE_CACHING_DOWNLOAD);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAV_DATAS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_GIS_DATAS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOG_DATAS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CACHE_ITEMS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYLIST_DATAS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYLIST_MEMBER_DATAS);
			db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_MUSIC_CLEANUP);
			db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_PLAYLIST_CLEANUP);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_RADIOSINGERS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_RADIO_RECENTLYLISTEN);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_MY_RECENT_ONLINE_PLAYED);
		} catch (SQLException ex) {
			LogUtil.d(TAG, "++++ouldn't drop table in downloads database");
			throw ex;
		}
	}

	/**
	 * Deletes by route and returns the row count. Some branches notify uri themselves, and the
	 * shared block after the switch notifies uri and the four library URIs whenever it is reached
	 * outside a batch, so those routes notify uri twice. Inside a batch only the branch
	 * notifications go out. Any exception is printed, and the count reached so far, usually 0, is
	 * returned.
	 */
	@Override
	public int delete(Uri uri, String userWhere, String[] whereArgs) {
		int count = 0;
		int match = URI_MATCHER.match(uri);
		LogUtil.d(TAG, "delete() uri="+uri+" match="+match);
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			String mywhere;
			long rowID;
			String segment;
			switch (URI_MATCHER.match(uri)) {
			case MUSICINFO_TRACKS:
				count = db.delete(TABLE_MUSICINFO, userWhere, whereArgs);
				getContext().getContentResolver().notifyChange(uri, null);
				break;
			case DOWNLOAD_ITEMS:
				count = db.delete(TABLE_DOWNLOAD, userWhere, whereArgs);
				getContext().getContentResolver().notifyChange(uri, null);
				break;
			case MUSICINFO_TRACK_ID:
				segment = uri.getPathSegments().get(2);
				rowID = Long.parseLong(segment);
				// Parsing to long leaves only digits in the where clause; a segment too large for
				// long throws and is caught below.
				mywhere = "_id = " + rowID;
				count = db.delete(TABLE_MUSICINFO, mywhere, null);
				getContext().getContentResolver().notifyChange(uri, null);
				break;
			// Routes with an empty branch delete nothing and return 0, yet still reach the shared
			// notifications below.
			case DOWNLOAD_ITEM_ID:
				break;
			case FAV_DATAS:
				count = db.delete(TABLE_FAV_DATAS, userWhere, whereArgs);
				break;
			case FAV_DATAS_ID:
				segment = uri.getPathSegments().get(1);
				rowID = Long.parseLong(segment);
				mywhere = "_id = " + rowID;
				count = db.delete(TABLE_FAV_DATAS, mywhere, null);
				break;
			case GIS_DATAS:
				count = db.delete(TABLE_GIS_DATAS, userWhere, whereArgs);
				break;
			case GIS_DATAS_ID:
				segment = uri.getPathSegments().get(1);
				rowID = Long.parseLong(segment);
				mywhere = "_id = " + rowID;
				count = db.delete(TABLE_GIS_DATAS, mywhere, null);
				break;
				
			case LOG_DATAS:
				if(db.isOpen()){
					count = db.delete(TABLE_LOG_DATAS, userWhere, whereArgs);
				}
				break;
			case LOG_DATAS_ID:
				segment = uri.getPathSegments().get(1);
				rowID = Long.parseLong(segment);
				mywhere = "_id = " + rowID;
				count = db.delete(TABLE_LOG_DATAS, mywhere, null);
				break;
			case CACHE_ITEMS:
				count = db.delete(TABLE_CACHE_ITEMS, userWhere, whereArgs);
				break;
			case CACHE_ITEM_ID:
				segment = uri.getPathSegments().get(1);
				rowID = Long.parseLong(segment);
				mywhere = "_id = " + rowID;
				if (db != null) {
					count = db.delete(TABLE_CACHE_ITEMS, mywhere, null);
				}
				break;
			case PLAYLISTS:
				count = db.delete(TABLE_PLAYLIST_DATAS, userWhere, whereArgs);
				break;
			case PLAYLISTS_ID:
				segment = uri.getPathSegments().get(1);
				rowID = Long.parseLong(segment);
				mywhere = "_id = " + rowID;
				count = db.delete(TABLE_PLAYLIST_DATAS, mywhere, null);
				break;
			case PLAYLIST_MEMBERS_ID: {
				// Segment 3 is matched against music_id, so playlists/5/members/42 deletes every
				// row for track 42 in playlist 5, duplicates included.
				String membernum = uri.getPathSegments().get(3);
				String playlist = uri.getPathSegments().get(1);

				count = db.delete(TABLE_PLAYLIST_MEMBER_DATAS,
						"playlist_id" + " = " + playlist
						+ " AND " + "music_id" + " = "
						+ membernum, null);
				break;
			}
			case PLAYLIST_MEMBERS:
				// Clears the whole playlist named by segment 1; userWhere and whereArgs are not
				// used.
				count = db.delete(TABLE_PLAYLIST_MEMBER_DATAS,
						"playlist_id" + " = "
						+ uri.getPathSegments().get(1), null);
				break;
			// whereArgs are not passed for the recently-listened table, so there userWhere must
			// hold its values inline, with no "?" placeholders.
			case RADIOSINGERS_DATES:
				count = db.delete(TABLE_RADIOSINGERS, userWhere, whereArgs);
				break;
			case RADIORECENTLY_DATES:
				count = db.delete(TABLE_RADIO_RECENTLYLISTEN, userWhere, null);
				break;
			// Removes every row whose trackname equals userWhere. A null userWhere becomes the
			// string "null" through String.valueOf.
			case RADIORECENTLY_DATES_ID:
				// userWhere 为曲名，作为参数绑定
				count = db.delete(TABLE_RADIO_RECENTLYLISTEN, "trackname = ?",
						new String[] { String.valueOf(userWhere) });
				break;
			case MY_RECENT_ONLINE_PLAYED_ITEMS:
				count = db.delete(TABLE_MY_RECENT_ONLINE_PLAYED, userWhere,
						whereArgs);
				getContext().getContentResolver().notifyChange(uri, null);
				break;
			case MY_RECENT_ONLINE_PLAYED_ITEM_ID:
				break;
			case CLOUD_MUSIC:
				count = db.delete(TABLE_CLOUD_MUSIC, userWhere, whereArgs);
				LogUtil.d(TAG, "delete() doDeleteCloudMusic() count=" + count);
				break;
			case CLOUD_LIST_ITEM:
				break;
			case CLOUD_LIST:
				count = db.delete(TABLE_CLOUD_LIST, userWhere, whereArgs);
				LogUtil.d(TAG, "delete() doDeleteCloudList() count=" + count);
				break;
			case CLOUD_LIST_MEMEBERS:
				count = db.delete(TABLE_CLOUD_LIST_MEMBERS, userWhere, whereArgs);
				LogUtil.d(TAG, "delete() doDeleteCloudListMembers() count=" + count);
				break;
			case CLOUD_LIST_MEMEBERS_ITEM:
				break;
			case OFFLINE_CACHAING_DOWNLOAD_ITEMS:
				count = db.delete(TABLE_OFFLINE_CACHING_DOWNLOAD, userWhere,
						whereArgs);
				getContext().getContentResolver().notifyChange(uri, null);
				break;
			case OFFLINE_CACHAING_DOWNLOAD_ITEM_ID:
				break;
			case FAVORITES_SONGS:
				count = db.delete("favorites_music", userWhere, whereArgs);
				break;
			case FAVORITES_SONGS_ITEM:
				break;
			case FAVORITES_LOCAL_LIST:
				count = db.delete("favorites_local_list", userWhere, whereArgs);
				break;
			case FAVORITES_LOCAL_LIST_ITEM:
				break;
			case FAVORITES_ONLINE_LIST:
				count = db.delete("favorites_online_list", userWhere, whereArgs);
				break;
			case FAVORITES_ONLINE_LIST_ITEM:
				break;
			case FAVORITES_LOCAL_LIST_SONGS:
				count = db.delete("favorites_local_list_songs", userWhere, whereArgs);
				break;
			case FAVORITES_LOCAL_LIST_SONGS_ITEM:
				break;
			case FAVORITES_ONLINE_LIST_SONGS:
				count = db.delete("favorites_online_list_songs", userWhere, whereArgs);
				break;
			case FAVORITES_ONLINE_LIST_SONGS_ITEM:
				break;

			default:
				break;
			}
			// A zero count still notifies here; the check on the batch flag matches the one in
			// insert.
			if (uri != null && !(mIsTransactionOnGoing && db.inTransaction())) {
				getContext().getContentResolver().notifyChange(uri, null);
				getContext()
						.getContentResolver()
						.notifyChange(
								TingMp3DB.MusicInfoColumns.getContentUri(),
								null);
				getContext().getContentResolver().notifyChange(
						TingMp3DB.ArtistColumns.getContentUri(),
						null);
				getContext().getContentResolver().notifyChange(
						TingMp3DB.AlbumColumns.getContentUri(),
						null);
				getContext().getContentResolver().notifyChange(
						TingMp3DB.MusicPathColumns.getContentUri(),
						null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	@Override
	public String getType(Uri url) {
		// Every URI reports an empty MIME type.
		return "";
	}

	/**
	 * Updates by route and, after the switch, notifies uri whether or not a batch is running, so
	 * updates inside applyBatch notify per call and again at batch end. The default branch and the
	 * move path return before that notification. Unlike delete, most branches let SQL exceptions
	 * reach the caller.
	 */
	@Override
	public int update(Uri uri, ContentValues initialValues, String userWhere,
			String[] whereArgs) {
		int count = 0;
		int match = URI_MATCHER.match(uri);
		LogUtil.d(TAG, "+++update,uri:" + uri + ",match:" + match);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		String myWhere;
		String segment;
		long rowID;
		switch (match) {
		case MUSICINFO_TRACKS:
			count = db.update(TABLE_MUSICINFO, initialValues, userWhere,
					whereArgs);
			Log.d("aa", "count is " + count);
			// 添加通知，改变数据表
			getContext().getContentResolver().notifyChange(
					TingMp3DB.ArtistColumns.getContentUri(),
					null);
			break;
		case DOWNLOAD_ITEMS:
			// SQLiteDatabase.update rejects empty ContentValues with an exception, so an empty set
			// returns 0 without touching the database. Other failures here are swallowed and also
			// give 0.
			int downloadValueCount = initialValues.size();
			if (downloadValueCount > 0) {
				try {
					count = db.update(TABLE_DOWNLOAD, initialValues, userWhere,
							whereArgs);
				} catch (Exception e) {
				}
			} else {
				count = 0;
			}
			break;
		case DOWNLOAD_ITEM_ID:
			segment = uri.getPathSegments().get(1);
			rowID = Long.parseLong(segment);
			myWhere = "_id = " + rowID;
			downloadValueCount = initialValues.size();
			if (downloadValueCount > 0) {
				LogUtil.d(TAG, "+++DOWNLOAD_ITEM_ID,update ,mywhere:" + myWhere);
				count = db.update(TABLE_DOWNLOAD, initialValues, myWhere, null);
			} else {
				count = 0;
			}
			// This route notifies uri here and again after the switch.
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		case FAV_DATAS:
			count = db.update(TABLE_FAV_DATAS, initialValues, userWhere,
					whereArgs);
			break;
		case FAV_DATAS_ID:
			segment = uri.getPathSegments().get(1);
			rowID = Long.parseLong(segment);
			myWhere = "_id = " + rowID;
			count = db.update(TABLE_FAV_DATAS, initialValues, myWhere, null);
			break;
		case GIS_DATAS:
			count = db.update(TABLE_GIS_DATAS, initialValues, userWhere,
					whereArgs);
			break;
		case GIS_DATAS_ID:
			segment = uri.getPathSegments().get(1);
			rowID = Long.parseLong(segment);
			myWhere = "_id = " + rowID;
			count = db.update(TABLE_GIS_DATAS, initialValues, myWhere, null);
			break;
			
		case LOG_DATAS:
			count = db.update(TABLE_LOG_DATAS, initialValues, userWhere,
					whereArgs);
			break;
		case LOG_DATAS_ID:
			segment = uri.getPathSegments().get(1);
			rowID = Long.parseLong(segment);
			myWhere = "_id = " + rowID;
			count = db.update(TABLE_LOG_DATAS, initialValues, myWhere, null);
			break;
			
		case CACHE_ITEMS:
			count = db.update(TABLE_CACHE_ITEMS, initialValues, userWhere,
					whereArgs);
			break;
		case CACHE_ITEM_ID:
			segment = uri.getPathSegments().get(1);
			rowID = Long.parseLong(segment);
			myWhere = "_id = " + rowID;
			count = db.update(TABLE_CACHE_ITEMS, initialValues, myWhere, null);
			break;
		case PLAYLISTS:
			count = db.update(TABLE_PLAYLIST_DATAS, initialValues, userWhere,
					whereArgs);
			break;
		case PLAYLISTS_ID:
			segment = uri.getPathSegments().get(1);
			rowID = Long.parseLong(segment);
			myWhere = "_id = " + rowID;
			count = db.update(TABLE_PLAYLIST_DATAS, initialValues, myWhere,
					null);
			break;
		case PLAYLIST_MEMBERS:
			// Only userWhere limits this update; the playlist id in the path is not added.
			count = db.update(TABLE_PLAYLIST_MEMBER_DATAS, initialValues,
					userWhere, whereArgs);
			break;
		case PLAYLIST_MEMBERS_ID:
			// 移动播放列表会进入此处
			String moveit = uri.getQueryParameter("move");
			// Any value of the move parameter enables the move. playlists/5/members/2?move=1 with
			// play_order 6 calls movePlaylistEntry(db, 5, 2, 6), which returns 5 and sends its own
			// notification for the playlist's member URI, skipping the one after the switch.
			if (moveit != null) {
				String key = "play_order";
				if (initialValues.containsKey(key)) {
					int newpos = initialValues.getAsInteger(key);
					List<String> segments = uri.getPathSegments();
					long playlist = Long.valueOf(segments.get(1));
					int oldpos = Integer.valueOf(segments.get(3));
					LogUtil.d(TAG, "+++PLAYLIST_MEMBERS_ID,newPos:" + newpos
							+ ",oldPos:" + oldpos + ",playlist:" + playlist);
					return movePlaylistEntry(db, playlist, oldpos, newpos);
				}
				// Without play_order, the exception is created and caught on the spot, so the call
				// falls through to the shared notification and returns 0.
				try {
					throw new IllegalArgumentException("Need to specify " + key
							+ " when using 'move' parameter");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// concatenateWhere wraps both parts in parentheses, and appendSelectionArgs puts
				// the path values first. playlists/5/members/42 with userWhere "play_order = ?"
				// and args {"3"} runs (playlist_id = ? AND music_id = ?) AND (play_order = ?) with
				// {"5", "42", "3"}.
				count = db.update(TABLE_PLAYLIST_MEMBER_DATAS, initialValues,
						DatabaseUtils.concatenateWhere("playlist_id = ? AND music_id = ?", userWhere),
						DatabaseUtils.appendSelectionArgs(new String[] { uri.getPathSegments().get(1),
								uri.getPathSegments().get(3) }, whereArgs));
			}
			break;
		case MY_RECENT_ONLINE_PLAYED_ITEMS:
			int valueCount = initialValues.size();
			if (valueCount > 0) {
				try {
					count = db.update(TABLE_MY_RECENT_ONLINE_PLAYED,
							initialValues, userWhere, whereArgs);
				} catch (Exception e) {
				}
			} else {
				count = 0;
			}
			break;
		case MY_RECENT_ONLINE_PLAYED_ITEM_ID:
			// The id comes from segment 1. Empty values skip the update, but the uri is still
			// notified here and again after the switch.
			segment = uri.getPathSegments().get(1);
			rowID = Long.parseLong(segment);
			myWhere = "_id = " + rowID;
			valueCount = initialValues.size();
			if (valueCount > 0) {
				count = db.update(TABLE_MY_RECENT_ONLINE_PLAYED, initialValues,
						myWhere, null);
			} else {
				count = 0;
			}
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		case CLOUD_MUSIC:
			count = doUpdateCloudMusic(uri, initialValues, userWhere, whereArgs);
			break;
		case CLOUD_LIST:
			count = doUpdateCloudList(uri, initialValues, userWhere, whereArgs);
			break;
		case CLOUD_LIST_MEMEBERS:
			count = doUpdateCloudListMembers(uri, initialValues, userWhere, whereArgs);
			break;
		case OFFLINE_CACHAING_DOWNLOAD_ITEMS:
			valueCount = initialValues.size();
			if (valueCount > 0) {
				try {
					count = db.update(TABLE_OFFLINE_CACHING_DOWNLOAD, initialValues, userWhere,
							whereArgs);
				} catch (Exception e) {
				}
			} else {
				count = 0;
			}
			break;
		case OFFLINE_CACHAING_DOWNLOAD_ITEM_ID:
			segment = uri.getPathSegments().get(1);
			rowID = Long.parseLong(segment);
			myWhere = "_id = " + rowID;
			valueCount = initialValues.size();
			if (valueCount > 0) {
				LogUtil.d(TAG,
						"+++OFFLINE_CACHAING_DOWNLOAD_ITEM_ID,update ,mywhere:"
								+ myWhere);
				count = db.update(TABLE_OFFLINE_CACHING_DOWNLOAD, initialValues,
						myWhere, null);
			} else {
				count = 0;
			}
			// Besides its own uri, an offline cache item update refreshes the musicInfo, artist,
			// album and music path observers.
			getContext().getContentResolver().notifyChange(uri, null);
			getContext().getContentResolver().notifyChange(
					TingMp3DB.MusicInfoColumns.getContentUri(), null);
			getContext().getContentResolver().notifyChange(
					TingMp3DB.ArtistColumns.getContentUri(), null);
			getContext().getContentResolver().notifyChange(
					TingMp3DB.AlbumColumns.getContentUri(), null);
			getContext().getContentResolver().notifyChange(
					TingMp3DB.MusicPathColumns.getContentUri(), null);
			break;
		case FAVORITES_SONGS:
			count = db.update("favorites_music", initialValues, userWhere, whereArgs);
			break;
		case FAVORITES_LOCAL_LIST:
			count = db.update("favorites_local_list", initialValues, userWhere, whereArgs);
			break;
		case FAVORITES_ONLINE_LIST:
			count = db.update("favorites_online_list", initialValues, userWhere, whereArgs);
			break;
		case FAVORITES_LOCAL_LIST_SONGS:
			count = db.update("favorites_local_list_songs", initialValues, userWhere, whereArgs);
			break;
		case FAVORITES_ONLINE_LIST_SONGS:
			count = db.update("favorites_online_list_songs", initialValues, userWhere, whereArgs);
			break;
		default:
			LogUtil.d(TAG, "++unknown uri!");
			return 0;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	private int doUpdateCloudMusic(Uri uri, ContentValues values, String where, String[] whereArgs) {
		return 0;
	}

	private int doUpdateCloudList(Uri uri, ContentValues values, String where, String[] whereArgs) {
		return 0;
	}
	
	private int doUpdateCloudListMembers(Uri uri, ContentValues values, String where, String[] whereArgs) {
		return 0;
	}

	/**
	 * Moves one entry within a playlist in one transaction: it parks the entry at play_order -1,
	 * shifts the rows between the old and new positions by one step, then drops the entry at the
	 * target. From 2 to 5: 2 becomes -1, 3..5 become 2..4, and -1 becomes 5. From 5 to 2: 5
	 * becomes -1, 2..4 become 3..5, and -1 becomes 2. play_order must be unique within the
	 * playlist, or every row sharing the old value moves together.
	 */
	private int movePlaylistEntry(SQLiteDatabase db, long playlist, int from,
			int to) {
		// Moving to the same place changes nothing and returns 0 without a notification.
		if (from == to) {
			return 0;
		}
		int count = 0;
		db.beginTransaction();
		try {
			// Make space for the row we're moving
			db.execSQL("UPDATE " + TABLE_PLAYLIST_MEMBER_DATAS
					+ " SET play_order=-1 WHERE play_order=" + from
					+ " AND playlist_id=" + playlist);
			int numlines = 0;
			if (from < to) {
				// We're moving a track up the list
				db.execSQL("UPDATE " + TABLE_PLAYLIST_MEMBER_DATAS
						+ " SET play_order=play_order-1 WHERE play_order<="
						+ to + " AND play_order>" + from + " AND playlist_id="
						+ playlist);
				// The count returned is the size of the span, to - from + 1, computed rather than
				// read from the database; moving from 2 to 5 returns 4.
				numlines = to - from + 1;
			} else {
				// We're moving a track down the list
				db.execSQL("UPDATE " + TABLE_PLAYLIST_MEMBER_DATAS
						+ " SET play_order=play_order+1 WHERE play_order>="
						+ to + " AND play_order<" + from + " AND playlist_id="
						+ playlist);
				numlines = from - to + 1;
			}
			db.execSQL("UPDATE " + TABLE_PLAYLIST_MEMBER_DATAS
					+ " SET play_order=" + to + " WHERE play_order=-1"
					+ " AND playlist_id=" + playlist);
			db.setTransactionSuccessful();

			Uri uri = TingMp3DB.PlaylistMemberColumns.getContentUri(playlist);
			// Observers of the playlist's member URI are told once the updates are marked
			// successful.
			getContext().getContentResolver().notifyChange(uri, null);
			count = numlines;
		} finally {
			db.endTransaction();
		}
		return count;
	}
	
	

}
