/*
 * Reads, counts, updates and deletes the app's local song records through the content resolver,
 * and searches fixed directories for lyric, image and downloaded audio files. Most cursor getters
 * build a where clause with one bound argument. When an AsyncQueryHandler is passed, they start
 * the query with token 0 and return null, and the cursor arrives in the handler's callback.
 * Otherwise they return the cursor, and the caller must close it. Record lookups fill
 * BaiduMp3MusicFile or Song objects by reading columns at fixed positions, so each projection
 * array and its reads must keep the same order. Deletions remove the local row first, then
 * favorites, cache status, system media rows and the file, and a static loading flag is shared by
 * every instance.
 */
package com.baidu.music.logic.local;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.baidu.music.common.player.Song;
import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.FileUtils;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.logic.database.TingMp3DB.MusicInfoColumns;
import com.baidu.music.logic.database.TingMp3DB.MusicPathColumns;
import com.baidu.music.logic.download.DownloadHelper;
import com.baidu.music.logic.download.QualityChargeController;
import com.baidu.music.logic.favorites.FavoriteController;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.offlinecaching.OfflineCachingController;
import com.baidu.music.logic.playlist.PlayingListManager;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.equalizer.EqualizerController;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * 本地音乐相关的界面控制器
 *
 */
public class LocalController extends LocalBaseController {

	private final static String TAG = "LocalController";

	/**
	 * Intent extra keys under which screens pass an artist, album or folder name and a selection
	 * of ids; only the key strings are defined here.
	 */
	public static final String ARTIST_NAME = "artist_name";
	public static final String ALBUM_NAME = "album_name";
	public static final String FOLDER_NAME = "folder_name";
	public static final String SELECT_IDS = "select_ids";
	public static final int ONCE_CLEAR_NUM = 40;

	/**
	 * *****************编辑歌曲的模式，是从什么地方进来的***********************
	 */
	public static final String EDIT_FROM_TYPE = "edit_from";

	/**
	 * String tags for the screen an edit began from, stored under EDIT_FROM_TYPE. The int codes
	 * below name the same sources as numbers, and the fav code has no string tag here.
	 */
	public static final String EDIT_FROM_ALBUM = "album";
	public static final String EDIT_FROM_ARTIST = "artist";
	public static final String EDIT_FROM_DOWNLOAD = "download";
	public static final String EDIT_FROM_ALLSONGS = "all_songs";
	public static final String EDIT_FROM_PLAYLIST = "playlist";
	/**
	 * EDIT_FROM_PLAYLIST_NAME and PLAYLIST_NAME hold the same text, so both address one extra.
	 */
	public static final String EDIT_FROM_PLAYLIST_NAME = "playlist_name";
	public static final String PLAYLIST_ID = "playlist_id";
	public static final String PLAYLIST_NAME = "playlist_name";
	public static final String EDTI_FROM_FILELIST = "filelist";
	public static final int EDIT_FROM_TYPE_ALLSONGS = 0;

	public static final int EDIT_FROM_TYPE_PLAYLIST = 1;
	public static final int EDTI_FROM_TYPE_FILELIST = 2;
	public static final int EDIT_FROM_TYPE_ALBUM = 3;

	public static final int EDIT_FROM_TYPE_ARTIST = 4;
	public static final int EDIT_FROM_TYPE_DOWNLOAD = 5;
	public static final int EDIT_FROM_TYPE_FAV = 6;

	/** 和播放列表有关.从哪层进来的 */
	public static final String LOCAL_EDIT_LEVEL = "local_edit_level";

	/** edit type */
	public static final int EDIT_LEVEL_TYPE = 1;
	/** add songs type */
	public static final int LIST_ADD_SONGS_LEVEL_TYPE = 2;
	/** add local list type level */
	public static final int ADD_LOCAL_LIST_LEVEL = 3;
	/** recent play list activity type */
	public static final int RECENT_LOCAL_LIST_LEVEL = 4;

	/** delete from artist */
	public static final int DELETE_ARTIEST = 0;
	/** delete from album */
	public static final int DELETE_ALBUM = 1;
	/** delete from folder */
	public static final int DELETE_FOLDER = 2;
	/** delete from _display name */
	public static final int DELETE_DISPLAY_NAME = 3;

	/**
	 * Matches on the full file path (_data). The five codes 0 to 4 each select one match column in
	 * delete(String, int, boolean).
	 */
	public static final int DELETE_PATH = 4;

	/**
	 * edit download
	 */
	public static final int EDIT_DOWNLOAD_TYPE = 5;


	/**
	 * add from artist
	 */
	public static final int ADD_FROM_ARTIST = 0;
	/**
	 * add from album
	 */
	public static final int ADD_FROM_ALBUM = 1;

	/**
	 * add from folder
	 */
	public static final int ADD_FROM_FOLDER = 2;

	/**
	 * Extra key and its three values, telling a screen whether it was opened from the artist,
	 * album or folder page.
	 */
	public static final String FROM_PAGE = "from_page";

	public static final String FROM_ARTIST_PAGE = "from_artist_page";

	public static final String FROM_ALBUM_PAGE = "from_album_page";

	public static final String FROM_FOLDER_PAGE = "from_folder_page";


	public static final String SEARCH_KEY = "search_key";

	/**
	 * Suffixes the path finders append to bare names. MP3_POSTFIX and EXT_MP3 carry the same text
	 * and are used by buildFindPath and generateFullPath respectively.
	 */
	private static final String LRC_POSTFIX = ".lrc";
	private static final String JPG_POSTFIX = ".jpg";
	private static final String PNG_POSTFIX = ".png";
	private static final String MP3_POSTFIX = ".mp3";
	private static final String IMAGE_SEP = "-";
	private static final String EXT_MP3 = ".mp3";
	/**
	 * Static, so one flag is shared by every instance. loadingLocalData sets it true, and it
	 * becomes false again only through setLoadingData or when the merge insert throws.
	 */
	public static boolean mIsLoading = false;
	

	public LocalController(Context context){
		super(context);
	}
	
	/**
	 * Queries songs whose save_path, the folder the file lives in, equals searchKey. searchKey
	 * must not be null because equals is called on it. The literal unknown-artist label is swapped
	 * for MediaStore.UNKNOWN_STRING before binding, and no sort order is given, so rows come in
	 * the provider's order.
	 */
	public Cursor getFolderSongsCursor(AsyncQueryHandler async, String[] projection, String filter, String searchKey) {
		final StringBuilder where = new StringBuilder();
		where.append("save_path=? ");

		String whereclause = where.toString();
		LogUtil.e("getfoldersonglist", "where:" + whereclause);
		Cursor ret = null;
		String msearch = searchKey;
		if (searchKey.equals("未知歌手"))
			msearch = MediaStore.UNKNOWN_STRING;
		// With a handler the query runs asynchronously under token 0 with a null cookie, and this
		// method returns null; the cursor reaches the handler's onQueryComplete instead.
		if (async != null) {
			async.startQuery(0, null, MusicInfoColumns.getContentUri(), projection, whereclause,
					new String[] { msearch }, null);
		} else {
			ret = query(MusicInfoColumns.getContentUri(), projection, whereclause, new String[] { msearch }, null);
		}
		return ret;
	}

	/**
	 * 获取下载的歌曲
	 * 
	 * @param async
	 * @param projection
	 * @param filter
	 * @return
	 */
	public Cursor getDownloadSongsCursor(AsyncQueryHandler async, String[] projection, String filter) {
		// Newest first by date_added, with ties broken alphabetically by title_key.
		String sortOrder = "date_added DESC ,title_key ASC ";
		// Excludes data_from 0 and 6. getLocalMusicCountOfType counts 0 as plain local files, and
		// the delete methods treat 6 as offline cache, so every other source is listed as a
		// download.
		final StringBuilder where = new StringBuilder();
		where.append("data_from!=0 AND data_from!=6");
		String whereclause = where.toString();
		LogUtil.d("+++getDownloadSongsCursor,whereclause:" + whereclause);
		Cursor ret = null;
		if (async != null) {
			async.startQuery(0, null, MusicInfoColumns.getContentUri(), projection, whereclause, null, sortOrder);
		} else {
			ret = query(MusicInfoColumns.getContentUri(), projection, whereclause, null, sortOrder);
		}
		return ret;
	}

	/**
	 * 根据歌手名字获取歌曲列表
	 * 
	 * @param async
	 * @param projection
	 * @param filter
	 * @param searchKey
	 * @return
	 */
	public Cursor getArtistSongsCursor(AsyncQueryHandler async, String[] projection, String filter, String searchKey) {

		// Matches the artist column exactly against searchKey, which must be non-null. The
		// unknown-artist label is mapped to MediaStore.UNKNOWN_STRING, so tracks stored with the
		// system's unknown marker are found, and results sort by title_key.
		final StringBuilder where = new StringBuilder();
		LogUtil.d("+++getAlbumCursor,filter:" + filter);
		where.append("artist=? ");

		String whereclause = where.toString();
		LogUtil.e("getartistsonglist", "where:" + whereclause);
		String sortOrder = "title_key ASC ";
		Cursor ret = null;
		String msearch = searchKey;
		if (searchKey.equals("未知歌手"))
			msearch = MediaStore.UNKNOWN_STRING;
		if (async != null) {
			async.startQuery(0, null, MusicInfoColumns.getContentUri(), projection, whereclause,
					new String[] { msearch }, sortOrder);
		} else {
			ret = query(MusicInfoColumns.getContentUri(), projection, whereclause, new String[] { msearch },
					sortOrder);
		}
		return ret;
	}

	/**
	 * 根据专辑名字获取歌曲列表
	 * 
	 * @param async
	 * @param projection
	 * @param filter
	 * @param searchKey
	 * @return
	 */
	public Cursor getAlbumSongsCursor(AsyncQueryHandler async, String[] projection, String filter, String searchKey) {

		// Same pattern as the artist query but on the album column, with the unknown-album label
		// mapped to MediaStore.UNKNOWN_STRING.
		final StringBuilder where = new StringBuilder();
		where.append("album=? ");
		LogUtil.d("+++getAlbumCursor,filter:" + filter);
		String whereclause = where.toString();
		LogUtil.e("getartistsonglist", "where:" + whereclause);
		String sortOrder = "title_key ASC ";
		Cursor ret = null;
		String msearch = searchKey;
		if (searchKey.equals("未知专辑"))
			msearch = MediaStore.UNKNOWN_STRING;
		if (async != null) {
			async.startQuery(0, null, MusicInfoColumns.getContentUri(), projection, whereclause,
					new String[] { msearch }, sortOrder);
		} else {
			ret = query(MusicInfoColumns.getContentUri(), projection, whereclause, new String[] { msearch },
					sortOrder);
		}
		return ret;
	}

	/*
	 * 从收藏列表里面查找
	 */
	public Cursor getFavSongsCursor(AsyncQueryHandler async, String[] projection, String filter, String searchKey) {
		// searchKey is bound as the is_faved value itself, so the caller chooses which flag value
		// to list; no unknown-label mapping applies here.
		Cursor ret = null;
		final StringBuilder where = new StringBuilder();
		where.append("is_faved=? ");

		String whereclause = where.toString();
		String sortOrder = "title_key ASC ";

		if (async != null) {
			async.startQuery(0, null, MusicInfoColumns.getContentUri(), projection, whereclause,
					new String[] { searchKey }, sortOrder);
		} else {
			ret = query(MusicInfoColumns.getContentUri(), projection, whereclause, new String[] { searchKey },
					sortOrder);
		}
		return ret;
	}

	/** 根据id删除歌曲 */
	public void deleteSongByID(long[] list) {
		// Null or empty arrays are ignored.
		if (list == null || list.length <= 0)
			return;
		int len = list.length;
		boolean result;
		for (int i = 0; i < len; i++) {
			// A failed delete stops the loop only when external storage is not writable; otherwise
			// the remaining ids are still tried. Ids processed before a stop stay deleted, and no
			// result is reported to the caller.
			result = delete(list[i]);
			if (!result)
				if (!EnvironmentUtilities.isSdcardWritable()) {
					break;
				}
		}
	}

	/**
	 * 获取所有的歌曲
	 * 
	 * @param async
	 * @param projection
	 * @return
	 */
	public Cursor getTracksCursor(AsyncQueryHandler async, String[] projection, String filter) {
		// With a null filter the where clause stays empty and keywords stays null, so every song
		// is returned, sorted by title_key.
		final StringBuilder where = new StringBuilder();
		String sortOrder = "title_key ASC ";
		Uri uri = MusicInfoColumns.getContentUri();
		String[] keywords = null;

		if (filter != null) {
			// Each space-separated word becomes its own LIKE term on title_key, joined by AND, so
			// every word must appear. Words are first turned into MediaStore keys so matching
			// follows the same normalization as title_key. Example: filter "love song" gives
			// "title_key LIKE ? AND title_key LIKE ?" with arguments '%'+keyFor("love")+'%' and
			// '%'+keyFor("song")+'%'.
			String[] searchWords = filter.split(" ");
			keywords = new String[searchWords.length];
			Collator col = Collator.getInstance();
			col.setStrength(Collator.PRIMARY);
			for (int i = 0; i < searchWords.length; i++) {
				keywords[i] = '%' + MediaStore.Audio.keyFor(searchWords[i]) + '%';
			}
			for (int i = 0; i < searchWords.length; i++) {
				if (i > 0)
					where.append(" AND ");
				where.append("title_key LIKE ?");

			}
		}

		String whereclause = where.toString();
		LogUtil.d("++++where:" + whereclause);
		Cursor ret = null;
		if (async != null) {
			async.startQuery(0, null, uri, projection, whereclause, keywords, sortOrder);
		} else {
			ret = query(uri, projection, whereclause, keywords, sortOrder);
		}
		return ret;

	}

	/**
	 * 获取歌曲IDs
	 * 
	 * @param searchKey
	 * @param from
	 * @return id list
	 */
	public long[] getSongIDs(String searchKey, int from) {
		// Returns null for a null key, a query that throws UnsupportedOperationException, a null
		// cursor or no matching rows. Otherwise it returns an array sized to the row count,
		// holding each _id.
		long[] list = null;
		if (searchKey == null)
			return list;
		final ContentResolver resolver = mContext.getContentResolver();

		final String[] mSongCols = new String[] { "_id", // 0
				"title" // 1
		};

		final Uri uri = MusicInfoColumns.getContentUri();

		final StringBuilder where = new StringBuilder();
		// from picks the column: ADD_FROM_ARTIST uses artist, ADD_FROM_ALBUM uses album and
		// ADD_FROM_FOLDER uses save_path. The single bound argument is searchKey.
		if (from == ADD_FROM_ARTIST) {
			where.append("artist = ?");
		} else if (from == ADD_FROM_ALBUM) {
			where.append("album = ?");
		} else if (from == ADD_FROM_FOLDER) {
			where.append("save_path = ?");
		}

		Cursor cursor = null;

		try {
			LogUtil.d("where: " + where.toString() + "key: " + searchKey);
			cursor = resolver.query(uri, mSongCols, where.toString(), new String[] { searchKey }, null);
		} catch (final UnsupportedOperationException ex) {
			LogUtil.d("+++delete,couldn't get songIDs : " + searchKey);
			return list;
		}

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					int i = 0;
					// The array is sized from getCount before iterating, so each row fills exactly
					// one slot.
					list = new long[cursor.getCount()];
					do {
						long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
						list[i++] = id;
					} while (cursor.moveToNext());
				} else {
					LogUtil.d(TAG, "cursor is empty.");
					return null;
				}
			} finally {
				// The cursor is closed on every path, including the early null return for an empty
				// result.
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		return list;
	}

	/**
	 * 获取专辑的数量
	 * 
	 * @return
	 */
	public int getNumOfAlbum() {
		// Asks the provider for a single count(distinct album) value through the projection. The
		// result is 0 when the cursor is null or any exception occurs, since the catch is empty.
		int num = 0;
		final ContentResolver resolver = mContext.getContentResolver();

		final String[] cols = new String[] { "count( distinct album)" };

		Uri uri = MusicInfoColumns.getContentUri();

		Cursor cur = null;

		try {
			cur = resolver.query(uri, cols, null, null, null);
			if (cur == null) {
				return num;
			}

			cur.moveToFirst();
			num = cur.getInt(0);

		} catch (Exception ex) {

		} finally {
			if (cur != null)
				cur.close();
		}
		return num;
	}

	/**
	 * 获取本地文件夹的数量
	 * 
	 * @return
	 */
	public int getNumOfFile() {

		int num = 0;
		final ContentResolver resolver = mContext.getContentResolver();

		// Counts distinct save_path values, which is how folders are counted, with the same
		// fallback to 0 as getNumOfAlbum.
		final String[] cols = new String[] { "count( distinct save_path)" };

		Uri uri = MusicInfoColumns.getContentUri();

		Cursor cur = null;

		try {
			cur = resolver.query(uri, cols, null, null, null);
			if (cur == null) {
				return num;
			}

			cur.moveToFirst();
			num = cur.getInt(0);

		} catch (Exception ex) {

		} finally {
			if (cur != null)
				cur.close();
		}
		return num;
	}

	/**
	 * Static, so it uses the application context, and where is a raw selection with no bound
	 * arguments. Returns null if the query yields no cursor and an empty list when no rows match.
	 * If reading a row throws, it returns the rows added so far.
	 */
	public static ArrayList<BaiduMp3MusicFile> getMusicFileFromDb(String where) {
		Cursor c = null;
		ArrayList<BaiduMp3MusicFile> songlist = new ArrayList<BaiduMp3MusicFile>();
		try {
			// Sorting on UPPER(title_key) makes the order case-insensitive.
			final String sortString = "UPPER(title_key) ASC ";

			final String[] SONG_PROJECTION = new String[] { "_id", "title", "title_key", "duration", "artist",
					"album", "_size", "data_from", "is_played", "title_letter", "date_added", "song_id" };
			c = TingApplication
					.getAppContext()
					.getContentResolver()
					.query(MusicInfoColumns.getContentUri(), SONG_PROJECTION, where, null,
							sortString);
			if (c == null)
				return null;
			int len = c.getCount();
			long[] list = new long[len];
			BaiduMp3MusicFile bmmf = null;
			if (c.getCount() > 0) {
				for (int i = 0; i < len; i++) {
					c.moveToPosition(i);
					list[i] = c.getLong(c.getColumnIndexOrThrow("_id"));
					bmmf = new BaiduMp3MusicFile();
					// Type 0 marks a local record. The same _id fills both mIdInMusicInfo and
					// mMusicInfoDbId, and song_id goes into mId_1.
					bmmf.mMusicType = 0;
					bmmf.mIdInMusicInfo = list[i];
					bmmf.mArtistName = c.getString(c.getColumnIndexOrThrow("artist"));
					bmmf.mTrackName = c.getString(c.getColumnIndexOrThrow("title"));
					bmmf.mMusicInfoDbId = list[i];
					bmmf.mId_1 = c.getLong(c.getColumnIndexOrThrow("song_id"));
					songlist.add(bmmf);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return songlist;
	}

	/**
	 * 获取最近播放的歌曲的数量
	 * 
	 * @return
	 */
	public int getNumOfRecentPlay() {

		int num = 0;
		final ContentResolver resolver = mContext.getContentResolver();

		final String[] mSongCols = new String[] { "_id", // 0
				"title" // 1
		};

		final Uri uri = MusicInfoColumns.getContentUri();

		final StringBuilder where = new StringBuilder();
		where.append("is_played=1 ");

		Cursor cur = null;

		try {
			cur = resolver.query(uri, mSongCols, where.toString(), null, null);
			if (cur == null) {
				return num;
			}
			// The count is capped at 100; a null cursor or an exception leaves 0.
			num = cur.getCount();
			if (num > 100)
				num = 100;
		} catch (Exception ex) {

		} finally {
			if (cur != null)
				cur.close();
		}
		return num;
	}

	/**
	 * 获取下载的歌曲的数量
	 * 
	 * @return
	 */
	public int getNumOfDownload() {

		int num = 0;
		final ContentResolver resolver = mContext.getContentResolver();

		final String[] mSongCols = new String[] { "_id", // 0
				"title" // 1
		};

		final Uri uri = MusicInfoColumns.getContentUri();

		// Same data_from filter as getDownloadSongsCursor, so this count matches that list's row
		// count.
		final StringBuilder where = new StringBuilder();
		where.append("data_from!=0 AND data_from!=6");

		Cursor cur = null;

		try {
			cur = resolver.query(uri, mSongCols, where.toString(), null, null);
			if (cur == null) {
				return num;
			}
			num = cur.getCount();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cur != null && !cur.isClosed())
				cur.close();
		}
		return num;
	}

	/**
	 * 获取离线缓存的歌曲的数量
	 * 
	 * @return
	 */
	public int getNumOfOfflineCached() {
		int num = 0;
		final ContentResolver resolver = mContext.getContentResolver();

		final String[] mSongCols = new String[] { "_id", // 0
				"title" // 1
		};

		final Uri uri = MusicInfoColumns.getContentUri();

		// data_from=6 selects the rows that the delete methods also clear from the offline cache.
		final StringBuilder where = new StringBuilder();
		where.append("data_from=6");

		Cursor cur = null;

		try {
			cur = resolver.query(uri, mSongCols, where.toString(), null, null);
			if (cur == null) {
				return num;
			}
			num = cur.getCount();
		} catch (Exception ex) {

		} finally {
			if (cur != null)
				cur.close();
		}

		return num;
	}

	/**
	 * 获取最近添加的歌曲的数量
	 * 
	 * @return
	 */
	public int getNumOfRecentAdd() {

		int num = 0;
		final ContentResolver resolver = mContext.getContentResolver();

		final String[] mSongCols = new String[] { "_id", // 0
				"title" // 1
		};

		final Uri uri = MusicInfoColumns.getContentUri();

		final StringBuilder where = new StringBuilder();
		final PreferencesController pc = PreferencesController.getPreferences(mContext);
		// Songs added after the last clean time stored in preferences count as recent. The time is
		// concatenated into the SQL as a number, and the result is capped at 100 below.
		final long time = pc.getLastCleanTime();
		where.append("date_added> " + time + " ");

		Cursor cur = null;

		try {
			cur = resolver.query(uri, mSongCols, where.toString(), null, null);
			if (cur == null) {
				return num;
			}
			num = cur.getCount();
			// 最多显示一百首
			if (num > 100)
				num = 100;
		} catch (Exception ex) {
		} finally {
			if (cur != null)
				cur.close();
		}
		return num;
	}

	/**
	 * 获取歌手的数量
	 * 
	 * @return
	 */
	public int getNumOfArtist() {

		int num = 0;
		final ContentResolver resolver = mContext.getContentResolver();

		final String[] cols = new String[] { "count( distinct artist)" };

		Uri uri = MusicInfoColumns.getContentUri();

		// The builder stays empty, so an empty selection is passed and every row's artist is
		// counted.
		final StringBuilder where = new StringBuilder();

		Cursor cur = null;

		try {
			cur = resolver.query(uri, cols, where.toString(), null, null);
			if (cur == null) {
				return num;
			}

			cur.moveToFirst();
			num = cur.getInt(0);

		} catch (Exception ex) {

		} finally {
			if (cur != null)
				cur.close();
		}
		return num;
	}

	public int getLocalMusicCount() {
		int count = 0;
		final ContentResolver resolver = mContext.getContentResolver();

		// count(*) over all rows of the local table, with no data_from filter.
		final String[] cols = new String[] { "count(*)" };

		Uri uri = MusicInfoColumns.getContentUri();

		Cursor cur = null;

		try {
			cur = resolver.query(uri, cols, null, null, null);
			if (cur == null) {
				return count;
			}

			cur.moveToFirst();
			count = cur.getInt(0);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cur != null && !cur.isClosed())
				cur.close();
		}
		return count;
	}

	/**
	 * 获取某种格式的音乐文件数量
	 * 
	 * @param fileExt
	 *            文件格式，如mp3
	 * @return
	 */
	public int getLocalMusicCountOfType(String fileExt) {

		int count = 0;
		final ContentResolver resolver = mContext.getContentResolver();

		String[] cols = new String[] { "count(*)" };

		Uri uri = MusicInfoColumns.getContentUri();

		// Only data_from 0 rows whose path ends in the extension are counted. fileExt goes into
		// the SQL text without a dot, so "mp3" yields _data LIKE '%.mp3'.
		StringBuilder where = new StringBuilder();
		where.append("data_from==0");

		where.append(" AND _data").append(" LIKE '%.").append(fileExt).append("'");

		Cursor cur = null;

		try {
			cur = resolver.query(uri, cols, where.toString(), null, null);
			if (cur == null) {
				return count;
			}

			cur.moveToFirst();
			count = cur.getInt(0);

		} catch (Exception ex) {
		} finally {
			if (cur != null)
				cur.close();
		}
		return count;
	}

	public TreeMap<String, Integer> getAudioFolders(String where) {
		// The TreeMap keys folders by path in sorted order; if a path appears in two rows, the
		// first row's track count is kept.
		TreeMap<String, Integer> newDirs = new TreeMap<String, Integer>();
		Cursor cursor = null;
		LogUtil.d("+++getAudioFolders query,");
		try {
			String[] cols = new String[] { "_id", // 0
					"save_path", "number_of_tracks" };
			// Reads the separate music-path table rather than song rows, so counts come from
			// number_of_tracks as stored there. Any exception is logged, and the map built so far
			// is returned.
			cursor = mContext.getContentResolver().query(MusicPathColumns.getContentUri(), cols, where, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				int savePathIdx = cursor.getColumnIndexOrThrow("save_path");
				int countIdx = cursor.getColumnIndexOrThrow("number_of_tracks");
				cursor.moveToFirst();
				do {
					String path = cursor.getString(savePathIdx);
					int trackCount = cursor.getInt(countIdx);
					if (!newDirs.containsKey(path)) {
						newDirs.put(path, trackCount);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			LogUtil.d("+++getAudioFolders,exception:" + ex);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return newDirs;
	}

	/**
	 * 如果音乐文件没有在媒体库中能找到，则只能按照文件来显示而不能放入媒体库了
	 * 
	 * @param path
	 * @return
	 */
	private BaiduMp3MusicFile getMusicFileByPath(String path) {
		// Builds a record from the path alone, using the name after the last '/' with its last
		// extension removed. Example: "/sdcard/music/abc.mp3" gives "abc", while ".abc" is kept
		// whole because the dot must be past index 0. mIdInMusicInfo -1 marks the record as absent
		// from the local table.
		String trackName = "";
		BaiduMp3MusicFile bm = new BaiduMp3MusicFile();
		int index = path.lastIndexOf("/");
		trackName = path.substring(index + 1);
		index = trackName.lastIndexOf(".");
		if (index > 0)
			trackName = trackName.substring(0, index);
		
		bm.mIdInMusicInfo = -1;
		bm.mTrackName = trackName;
		bm.mPath = path;
		bm.mArtistName = "未知歌手";
		bm.mAlbumName = "未知专辑";
		return bm;
	}

	/**
	 * 获取一首歌曲文文件，会尽量按照在媒体库里面查找，如果没找到才读取文件的方式
	 * 
	 * @param path
	 * @return
	 */
	@Deprecated
	public BaiduMp3MusicFile getMusicFile(String path) {
		final ContentResolver resolver = mContext.getContentResolver();
		Cursor cursor = null;
		Uri uri;
		String where;
		String[] selectionArgs;
		BaiduMp3MusicFile mf = null;

		// path could be just the path of the file, or a uri pointing to a file
		if (path.startsWith("content://media/")) {
			uri = Uri.parse(path);
			where = null;
			selectionArgs = null;
		} else {
			uri = MediaStore.Audio.Media.getContentUriForPath(path);
			where = MediaStore.Audio.Media.DATA + "=?";
			selectionArgs = new String[] { path };
		}

		try {
			// Column order matters here: the fallback below reads positions 0 to 4 as id, artist,
			// album, title and path.
			String[] cols = new String[] { "audio._id AS _id",
					"artist",
					"album",
					"title",
					"_data",
					"mime_type", };
			cursor = resolver.query(uri, cols, where, selectionArgs, null);

			// The system media table has no entry, so the file is described from its path alone.
			if (cursor == null || cursor.getCount() == 0) {
				mf = getMusicFileByPath(path);
				return mf;
			}
			cursor.moveToFirst();

			long mediaStoreID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

			// first we should find in musicinfo db..
			mf = getBaiduMp3FileByMediaStoreId(mediaStoreID);
			LogUtil.d("+++getMusicFile,mediaStoreId:" + mediaStoreID);
			if (mf == null) {
				mf = new BaiduMp3MusicFile();
				mf.mIdInMusicInfo = cursor.getLong(0);
				mf.mArtistName = cursor.getString(1);
				mf.mAlbumName = cursor.getString(2);
				mf.mTrackName = cursor.getString(3);
				mf.mPath = cursor.getString(4);
			}
			return mf;
		} catch (Exception ex) {
			LogUtil.d("+++open the file path ,error:" + ex.toString());
			mf = null;
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return mf;
	}

	/**
	 * Null-or-empty test used to normalize text columns to "".
	 */
	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * 通过媒体库ID来搜索该歌曲文件的信息
	 * 
	 * @param idInMediaStore
	 * @return
	 */
	private BaiduMp3MusicFile getBaiduMp3FileByMediaStoreId(long idInMediaStore) {
		// Ids below 1 return null without a query.
		if (idInMediaStore < 1)
			return null;
		final String[] cols = new String[] { "_id", // 0
				"_data", // 1
				"title", // 2
				"artist", // 3
				"album", // 4
				"mediastore_id", // 5
				"album_image", // 6
				"artist_image", // 7
				"lyric_path", // 8
				"is_lossless" // 9
		};

		// Only the first row is read if several local records share the media id. Query exceptions
		// are not caught here and reach the caller after the cursor is closed.
		String where = "mediastore_id = " + idInMediaStore;
		Cursor cursor = null;
		BaiduMp3MusicFile bm = new BaiduMp3MusicFile();
		try {
			cursor = mContext.getContentResolver().query(MusicInfoColumns.getContentUri(), cols, where, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				bm.mIdInMusicInfo = cursor.getLong(0);
				bm.mPath = cursor.getString(1);
				String trackTitle = cursor.getString(2);
				// Empty or null text columns become "", so callers never see a null name from this
				// method.
				if (isEmpty(trackTitle)) {
					bm.mTrackName = "";
				} else
					bm.mTrackName = trackTitle;

				String artist = cursor.getString(3);
				if (isEmpty(artist)) {
					bm.mArtistName = "";
				} else {
					bm.mArtistName = artist;
				}
				String album = cursor.getString(4);
				if (isEmpty(album)) {
					bm.mAlbumName = "";
				} else {
					bm.mAlbumName = album;
				}
				// The album image path in column 6 is kept only if that file still exists on disk;
				// otherwise the field is set to "".
				String imagePath = cursor.getString(6);
				if (!StringUtils.isEmpty(imagePath)) {
					File filePath = new File(imagePath);
					if (filePath.exists())
						bm.mAlbumImage = imagePath;
					else
						bm.mAlbumImage = "";
				} else
					bm.mAlbumImage = "";

				// The lyric path in column 8 gets the same existence check.
				String lrcPath = cursor.getString(8);
				if (!StringUtils.isEmpty(lrcPath)) {
					File file = new File(lrcPath);
					file = new File(lrcPath);

					if (file.exists())
						bm.mLyricPath = lrcPath;
					else
						bm.mLyricPath = "";

				} else
					bm.mLyricPath = "";

			} else {
				LogUtil.d("++++cursor is null,,error state");
				return null;
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return bm;
	}

	public ArrayList<Song> getSongByMusicInfoId(long[] ids) {
		// Returns null for null or empty input, an empty or null cursor, or any exception;
		// otherwise one Song per matched row.
		if (ids == null || ids.length == 0)
			return null;

		ArrayList<Song> list = new ArrayList<Song>();
		final String[] cols = new String[] { "_id", // 0
				"_data", // 1
				"title", // 2
				"artist", // 3
				"album", // 4
				"album_image", // 5
				"artist_image", // 6
				"lyric_path", // 7
				"all_rates", // 8
				"have_high", // 9
				"song_id" // 10
		};

		// Builds _id IN('3','7') for ids {3, 7}, with ids quoted as text. No sort order is passed,
		// so the list follows the provider's row order, not the input order, and ids with no row
		// are simply absent.
		StringBuilder where = new StringBuilder();
		where.append("_id");
		where.append(" IN(");
		boolean isFirst = true;
		for (long id : ids) {
			if (!isFirst) {
				where.append(",");
			} else {
				isFirst = false;
			}
			where.append("'" + id + "'");
		}
		where.append(")");
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(MusicInfoColumns.getContentUri(), cols, where.toString(),
					null, null);
			if (cursor != null && cursor.getCount() != 0) {
				// moveToNext from the initial position -1 visits the first row first.
				while (cursor.moveToNext()) {
					Song song = new Song();
					// Type 2 is set before the cursor fills the song, and names it leaves empty
					// are normalized to "".
					song.type = 2;
					song.updateSongInfoFromLoaclCursor(cursor);
					if (isEmpty(song.songName))
						song.songName = "";
					if (isEmpty(song.artistName))
						song.artistName = "";
					if (isEmpty(song.albumName))
						song.albumName = "";
					list.add(song);
				}
			} else {
				LogUtil.d("++++cursor is null,,error state");
				return null;
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "getSongByMusicInfoId error", e);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return list;
	}

	public Song getSongByMusicInfoId(long id) {
		// Single-id version: ids below 1 return null. The query uses the same eleven-column
		// projection as the array version, so updateSongInfoFromLoaclCursor reads the same layout.
		if (id < 1)
			return null;
		final String[] cols = new String[] { "_id", // 0
				"_data", // 1
				"title", // 2
				"artist", // 3
				"album", // 4
				"album_image", // 5
				"artist_image", // 6
				"lyric_path", // 7
				"all_rates", // 8
				"have_high", // 9
				"song_id" // 10
		};
		String where = "_id = " + id;
		Cursor cursor = null;

		Song song = new Song();
		try {
			cursor = mContext.getContentResolver().query(MusicInfoColumns.getContentUri(), cols, where, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				song.type = 2;
				song.updateSongInfoFromLoaclCursor(cursor);
				if (isEmpty(song.songName))
					song.songName = "";
				if (isEmpty(song.artistName))
					song.artistName = "";
				if (isEmpty(song.albumName))
					song.albumName = "";
			} else {
				LogUtil.d("++++cursor is null,,error state");
				return null;
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "getSongByMusicInfoId error", e);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return song;
	}

	/**
	 * 通过歌曲文件路径来搜索该歌曲文件的信息
	 * 
	 * @param path
	 * @return
	 */
	public BaiduMp3MusicFile getBaiduMp3FileByPath(String path) {
		if (StringUtils.isEmpty(path))
			return null;
		final String[] cols = new String[] { "_id", // 0
				"_data", // 1
				"title", // 2
				"artist", // 3
				"album", // 4
				"mediastore_id", // 5
				"album_image", // 6
				"artist_image", // 7
				"lyric_path", // 8
				"is_lossless" // 9
		};

		// Looks up by the exact _data path, bound as an argument. When no local row matches, a
		// path-only record from getMusicFileByPath is returned instead of null, and exceptions
		// from the query are not caught.
		String where = "_data = ?";
		Cursor cursor = null;
		BaiduMp3MusicFile bm = null;
		try {
			cursor = mContext.getContentResolver().query(MusicInfoColumns.getContentUri(), cols, where,
					new String[] { path }, null);
			bm = new BaiduMp3MusicFile();
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				bm.mIdInMusicInfo = cursor.getLong(0);
				bm.mPath = cursor.getString(1);
				String trackTitle = cursor.getString(2);
				if (isEmpty(trackTitle)) {
					bm.mTrackName = "";
				} else
					bm.mTrackName = trackTitle;

				String artist = cursor.getString(3);
				if (isEmpty(artist)) {
					bm.mArtistName = "";
				} else {
					bm.mArtistName = artist;
				}
				String album = cursor.getString(4);
				if (isEmpty(album)) {
					bm.mAlbumName = "";
				} else {
					bm.mAlbumName = album;
				}
				String imagePath = cursor.getString(6);
				if (!StringUtils.isEmpty(imagePath)) {
					File filePath = new File(imagePath);
					if (filePath.exists())
						bm.mAlbumImage = imagePath;
					else
						bm.mAlbumImage = "";
				} else
					bm.mAlbumImage = "";

				String lrcPath = cursor.getString(8);
				if (!StringUtils.isEmpty(lrcPath)) {
					File file = new File(lrcPath);
					file = new File(lrcPath);

					if (file.exists())
						bm.mLyricPath = lrcPath;
					else
						bm.mLyricPath = "";

				} else
					bm.mLyricPath = "";
			} else {
				bm = getMusicFileByPath(path);
				return bm;
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return bm;
	}

	/**
	 * 通过歌曲文件在本地库中的Id来搜索该歌曲文件的信息
	 * 
	 * @param idInMusicInfo
	 * @return
	 */
	public BaiduMp3MusicFile getMusicFile(long idInMusicInfo) {
		// Rejects ids below 1 before delegating, so 0 and negative ids give null.
		LogUtil.d("+++getMusicFile,idInMusicInfo:" + idInMusicInfo);
		if (idInMusicInfo < 1) {
			return null;
		} else {
			return getBaiduMp3FileByMusicInfoId(idInMusicInfo);
		}

	}

	/**
	 * 通过媒体库ID来搜索该歌曲文件的信息，这里的ID是百度MP3媒体库ID
	 * 
	 * @return
	 */
	public BaiduMp3MusicFile getBaiduMp3FileByMusicInfoId(long idInMusicInfo) {
		if (idInMusicInfo < 1)
			return null;

		final String[] cols = new String[] { "_id", // 0
				"_data", // 1
				"title", // 2
				"artist", // 3
				"album", // 4
				"mediastore_id", // 5
				"album_image", // 6
				"artist_image", // 7
				"lyric_path", // 8
				"is_lossless", // 9
				"duration", // 10
				"song_id", // 11
				"equalizer_level", // 12
				"replay_gain_level", // 13
				"have_high", // 14
				"all_rates", // 15
		};

		// The id is appended to the content URI, so the provider selects the row and no where
		// clause is needed.
		final Uri uri = ContentUris.withAppendedId(MusicInfoColumns.getContentUri(), idInMusicInfo);
		Cursor cursor = null;
		BaiduMp3MusicFile bm = null;
		try {
			// A failed query is only printed. The cursor stays null, and the method then returns
			// null.
			try {
				cursor = mContext.getContentResolver().query(uri, cols, null, null, null);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			bm = new BaiduMp3MusicFile();
			bm.mMusicType = 0;
			// moveToFirst fails on an empty result, which also leads to null.
			if (cursor != null && cursor.moveToFirst()) {
				LogUtil.d("+++getBaiduMp3FileByMusicInfoId,cursor count:" + cursor.getCount());
				bm.mIdInMusicInfo = idInMusicInfo;
				bm.mPath = cursor.getString(1);
				LogUtil.d("++++get local music path:" + bm.mPath);
				String trackTitle = cursor.getString(2);
				if (StringUtils.isEmpty(trackTitle)) {
					bm.mTrackName = "";
				} else
					bm.mTrackName = trackTitle;

				String artist = cursor.getString(3);
				if (StringUtils.isEmpty(artist)) {
					bm.mArtistName = "";
				} else {
					bm.mArtistName = artist;
				}

				String album = cursor.getString(4);
				if (StringUtils.isEmpty(album)) {
					bm.mAlbumName = "";
				} else {
					bm.mAlbumName = album;
				}
				// Uses the album image if its file exists, otherwise the artist image if its file
				// exists, otherwise "".
				bm.mImagePath = getImagePath(cursor);
				LogUtil.d("++++find image file,path;" + bm.mImagePath);

				bm.mLyricPath = getLyricPath(cursor);
				// Columns 10 to 15 are read by position, so the projection order above must not
				// change.
				bm.mDuration = cursor.getLong(10);
				bm.mId_1 = cursor.getLong(11); // get Baidu music id
				bm.mEqualizerType = cursor.getInt(12);
				// Replay gain is stored as text and converted to a number by EqualizerController.
				bm.mReplayGainLevel = EqualizerController.DoubleReplayGainLevel(cursor.getString(13));
				bm.mHaveHigh = cursor.getInt(14);
				bm.mAllRates = cursor.getString(15);
				bm.mMusicInfoDbId = idInMusicInfo;

				LogUtil.d("++++find lyric file,path;" + bm.mLyricPath);
			} else {
				LogUtil.d("++++cursor is null,,error state");
				return null;
			}
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return bm;
	}

	/**
	 * Returns the column 8 path only if that file exists, otherwise "".
	 */
	private String getLyricPath(Cursor cursor) {
		String lrcPath = cursor.getString(8);
		if (!StringUtils.isEmpty(lrcPath)) {
			File file = new File(lrcPath);
			if (file.exists())
				return lrcPath;
		}
		return "";
	}

	/**
	 * Prefers column 6 (album image) and falls back to column 7 (artist image). Each is accepted
	 * only when its file exists, so stale paths yield "".
	 */
	private String getImagePath(Cursor cursor) {
		String imagePath = "";
		String albumImage = cursor.getString(6);
		if (!StringUtils.isEmpty(albumImage)) {
			File filePath = new File(albumImage);
			if (filePath.exists())
				imagePath = albumImage;
		}
		if (StringUtils.isEmpty(imagePath)) {
			String artistImage = cursor.getString(7);
			if (!StringUtils.isEmpty(artistImage)) {
				File filePath = new File(artistImage);
				if (filePath.exists())
					imagePath = artistImage;
				else
					imagePath = "";
			}
		}
		return imagePath;
	}

	/**
	 * 检查sd看创建相关的目录
	 */
	public static void checkSdcardFolder() {
		// Creates each app directory that is missing or is not a directory; existing ones are only
		// logged.
		ArrayList<File> dirList = EnvironmentUtilities.getTingMp3AllDirectory();
		for (File file : dirList) {
			if (FileUtils.isDirectory(file) && file.exists())
				LogUtil.d(TAG, file.getAbsolutePath() + " is exist");
			else {
				FileUtils.createNewDirectory(file);
			}
		}
	}

	public static void clearCacheFile() {
		String dir = EnvironmentUtilities.getTingMusicCachePath();
		LogUtil.d(TAG, "+++clearCacheFile,dir:" + dir);
		if (!StringUtils.isEmpty(dir)) {
			try {
				File file = new File(dir);
				file.exists();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 加载本地的音乐数据
	 */
	public synchronized void loadingLocalData() {
		// The flag is set before the insert so isLoadingData reports true during the merge. The
		// insert into the merge URI carries no values. Only an exception clears the flag here;
		// otherwise a caller must reset it through setLoadingData. synchronized locks this
		// instance, while the flag is static.
		mIsLoading = true;
		try {
			mContext.getContentResolver().insert(TingMp3DB.getMusicMergeUri(), null);
		} catch (Exception e) {
			mIsLoading = false;
			e.printStackTrace();
		}

	}

	/**
	 * 是否正在加载本地数据
	 * 
	 * @return
	 */
	public boolean isLoadingData() {
		return mIsLoading;
	}
	
	public static void setLoadingData(boolean isLoading)
	{
		mIsLoading = isLoading;
	}

	public Cursor getStorageAudioCursor(String filterstring, Uri uri, String[] cols) {
		String[] mCursorCols;
		// A null or empty cols array falls back to this default set of seventeen audio columns.
		mCursorCols = (cols == null || cols.length == 0) ? new String[] { "_id",
				"_data", "_size", "_display_name", "title",
				"title_key", "date_added", "date_modified",
				"mime_type", "duration", "artist", "artist_key",
				"composer", "album", "album_key", "track",
				"year"
		} : cols;

		String mSortOrder = "_id";
		// keywords stays null, so filterstring must be a complete selection with no ?
		// placeholders, and rows sort by _id. The caller closes the returned cursor. Null comes
		// back when the resolver is missing or UnsupportedOperationException is thrown.
		String[] keywords = null;

		try {
			ContentResolver resolver = mContext.getContentResolver();
			if (resolver == null) {
				return null;
			} else {
				return resolver.query(uri, mCursorCols, filterstring, keywords, mSortOrder);
			}
		} catch (UnsupportedOperationException ex) {
			LogUtil.d("+++getStorageAudioCursor,ex:" + ex.toString());
			return null;
		}
	}

	public boolean deleteBySongid(long songid) {
		Cursor cursor = null;
		try {
			ContentResolver resolver = mContext.getContentResolver();
			final StringBuilder where = new StringBuilder();
			where.append("song_id=? ");
			// Looks up local rows by song_id with all columns. Only the first match is deleted
			// through delete(long), so other rows with the same song_id remain.
			cursor = resolver.query(MusicInfoColumns.getContentUri(), null, where.toString(),
					new String[] { String.valueOf(songid) }, null);

			if (cursor != null && cursor.getCount() != 0) {
				if (cursor.moveToFirst()) {
					long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
					return delete(id);
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception ex) {
			// Any exception, including one from delete, results in false.
			return false;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
	}

	/**
	 * 根据本地库中的id删除歌曲
	 * 
	 * @param id
	 * @return
	 */
	public boolean delete(long id) {
		Cursor cursor = null;
		try {
			LogUtil.d("++delete,id:" + id);

			ContentResolver resolver = mContext.getContentResolver();

			final String[] cols = new String[] { "_id", // 0
					"_data", // 1
					"is_lossless", // 2
					"mediastore_id", // 3
					"song_id", // 4
					"data_from" // 5
			};
			// 再去BaiduMp3音乐库中删除
			Uri localUri = ContentUris.withAppendedId(MusicInfoColumns.getContentUri(), id);
			// The row is read before it is deleted because its path, song_id and data_from are
			// needed afterwards. A null cursor or missing row throws inside the outer try, which
			// gives false.
			try {
				cursor = resolver.query(localUri, cols, null, null, null);
			} catch (UnsupportedOperationException ex) {
				LogUtil.d("+++delete,couldn't get mediaStoreId for id " + id);
				return false;
			}
			cursor.moveToFirst();
			String filePath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
			long songId = cursor.getLong(cursor.getColumnIndexOrThrow("song_id"));
			int from = cursor.getInt(cursor.getColumnIndexOrThrow("data_from"));
			// 需要从当前播放列表中删除
			PlayingListManager.getInstance(mContext).deleteSongByDbId(id);
			// The song is removed from the playing list before its row is deleted. Only when the
			// provider reports a deleted row are favorites removed and the cache status set to -1.
			// data_from 6 rows with a positive song_id are also cleared from the offline cache.
			int addcount = resolver.delete(localUri, null, null);
			if (addcount > 0) { // 相应的收藏里面也要删除
				// 从我的收藏里面删除
				FavoriteController fc = new FavoriteController(mContext);
				fc.deleteFavoriteSongByMusicInfoId(id);
				fc.updateCacheStatus(songId, -1);
				if (from == 6 && songId > 0)
					OfflineCachingController.getInstance(mContext).deleteCacheFromLocalMusic(songId);
				// The file-delete preference decides whether the audio file goes too. The result
				// is true when the file was deleted. When the file was missing or not deleted, the
				// result is false only if storage is not writable, and true otherwise, since the
				// record is already gone.
				boolean needDeleteFile = PreferencesController.getPreferences(TingApplication.getAppContext())
						.getFileDeleteCheck();
				if (needDeleteFile) {
					File f = new File(filePath);
					if (f.exists() && f.delete())
						return true;
					if (!EnvironmentUtilities.isSdcardWritable()) {
						LogUtil.d(TAG, "sdcard cannot write.");
						return false;
					}
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		// Reached when no row was deleted or an exception was caught.
		return false;
	}

	/**
	 * 从本地删除一个音乐文件，会将其从媒体库里面删除同时删除本地文件
	 * 
	 * @param deletename
	 * @param from
	 * @return
	 */
	public boolean delete(String deletename, int from) {
		// Reads the file-delete preference and passes it on as needDeleteFile.
		boolean needDeleteFile = PreferencesController.getPreferences(TingApplication.getAppContext())
				.getFileDeleteCheck();
		return delete(deletename, from, needDeleteFile);
	}

	/**
	 * 删除本地的一个文件
	 * 
	 * @param deletename
	 * @param from
	 * @param needDeleteFile
	 * @return
	 */
	public boolean delete(String deletename, int from, boolean needDeleteFile) {
		Cursor cursor = null;
		try {
			LogUtil.d(TAG, "++delete,deleteName:" + deletename);
			if (deletename == null)
				return false;
			ContentResolver resolver = mContext.getContentResolver();

			final String[] cols = new String[] { "_id", // 0
					"_data", // 1
					"is_lossless", // 2
					"mediastore_id", // 3
					"_display_name", // 4
					"song_id", // 5
					"data_from" };

			final StringBuilder where = new StringBuilder();
			// from selects the match column: DELETE_ARTIEST uses artist, DELETE_ALBUM album,
			// DELETE_FOLDER save_path, DELETE_DISPLAY_NAME _display_name and DELETE_PATH _data.
			// deletename is the single bound value, and every matching row is deleted.
			if (from == DELETE_ARTIEST) {
				where.append("artist=? ");
			} else if (from == DELETE_ALBUM) {
				where.append("album=? ");
			} else if (from == DELETE_FOLDER) {
				where.append("save_path=? ");
			} else if (from == DELETE_DISPLAY_NAME) {
				where.append("_display_name=? ");
			} else if (from == DELETE_PATH) {
				where.append("_data=? ");
			}
			// 再去BaiduMp3音乐库中删除
			try {
				cursor = resolver.query(MusicInfoColumns.getContentUri(), cols, where.toString(),
						new String[] { deletename }, null);
			} catch (UnsupportedOperationException ex) {
				LogUtil.d("+++delete,couldn't get mediaStoreId for deleteName: " + deletename);
				return false;
			}
			// When nothing matches, the method returns false without touching anything.
			if (cursor == null || cursor.getCount() == 0)
				return false;

			LogUtil.v("LocalController", "1");

			long media_id_list[] = new long[cursor.getCount()];
			int i = 0;
			LogUtil.v("LocalController", "2");
			try {
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
					media_id_list[i++] = id;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Rows are handled one by one. The first row whose provider delete reports nothing
			// returns false at once, and rows already handled stay deleted.
			cursor.moveToFirst();
			do {
				if (null != cursor) {
					String filePath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
					long musicInfoId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
					long mediaStoreIdInSystem = cursor.getLong(cursor.getColumnIndexOrThrow("mediastore_id"));
					long isEncrypt = cursor.getLong(cursor.getColumnIndexOrThrow("is_lossless"));
					long songId = cursor.getLong(cursor.getColumnIndexOrThrow("song_id"));
					int dataFrom = cursor.getInt(cursor.getColumnIndexOrThrow("data_from"));

					String mDisPlayName = cursor.getString(cursor.getColumnIndexOrThrow("_display_name"));
					LogUtil.v("LocalController", "mDisPlayName:" + mDisPlayName);
					
					Uri localUri = ContentUris.withAppendedId(MusicInfoColumns.getContentUri(), musicInfoId);
					int addcount = resolver.delete(localUri, null, null);
					if (addcount > 0) { // 相应的收藏里面也要删除
						// 从我的收藏里面删除
						
						FavoriteController fc = new FavoriteController(mContext);
						fc.deleteFavoriteSongByMusicInfoId(musicInfoId);
						fc.updateCacheStatus(songId, -1);
						if (dataFrom == 6 && songId > 0)
							OfflineCachingController.getInstance(mContext).deleteCacheFromLocalMusic(songId);
						LogUtil.d("+++delete mediastore,isLossless:" + isEncrypt + ",medisStoreId:"
								+ mediaStoreIdInSystem);
						// Rows with is_lossless 0 and a positive mediastore_id are also removed
						// from the system external audio table, by raw _id.
						if (isEncrypt == 0 && mediaStoreIdInSystem > 0) { // 非加密歌曲还要到媒体库中删除一下
							resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id = "
									+ mediaStoreIdInSystem, null);
						}
						// An existing file is deleted without checking the result; a missing file
						// returns false only when storage is not writable.
						if (needDeleteFile) {
							File f = new File(filePath);
							if (f.exists()) {
								f.delete();
							} else {
								if (!EnvironmentUtilities.isSdcardWritable()) {
									return false;
								}
							}
						}
					} else {// 没删除成功
						return false;
					}
				}
			} while (cursor.moveToNext());

		} catch (Exception ex) {
			ex.printStackTrace();
			LogUtil.v("LocalController", ex.toString());
			return false;
		}

		finally {
			LogUtil.v("LocalController", "final delete");
			if (cursor != null)
				cursor.close();
		}

		// True once every matched row has been handled; any exception during the loop gives false.
		return true;
	}

	public void setRingtoneFromLocal(long songId) {
		// Logs the click, then reads the local row whose row id is songId.
		LogController.createInstance().pvListClicked("r");
		LogUtil.d("+++setRingtoneFromLocal,id:" + songId);
		final ContentResolver resolver = mContext.getContentResolver();

		final Uri localUri = ContentUris.withAppendedId(MusicInfoColumns.getContentUri(), songId);
		final String[] cols = new String[] { "_id", // 0
				"title", // 1
				"artist", // 2
				"mediastore_id", // 3
				"_data" };

		Cursor cursor = null;
		try {
			try {
				cursor = resolver.query(localUri, cols, null, null, null);
			} catch (UnsupportedOperationException ex) {
				LogUtil.d("+++couldn't get mediaStoreId for id " + songId);
				return;
			}
			cursor.moveToFirst();
			String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			String artist = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
			long medisStoreId = cursor.getLong(cursor.getColumnIndexOrThrow("mediastore_id"));
			String filePath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
			// A negative mediastore_id means the song has no system media entry, so a toast
			// refuses it instead of setting the ringtone.
			if (medisStoreId < 0) {
				MusicUtils.showToast(mContext, "音频格式不支持,不能用作手机铃声.");
				return;
			}
			// The confirmation toast shows "artist-title" only when the ringtone was set. Any
			// Throwable is printed, and the cursor is still closed.
			boolean result = setRingStoneFromFilePath(filePath);
			if (result) {
				String msg = mContext.getString(R.string.ringtone_set, artist + "-" + title);
				MusicUtils.showToast(mContext, msg);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

	}

	public boolean setRingStoneFromFilePath(String filePath) {
		// Returns false if the file is missing or if setting the default ringtone throws; failures
		// while updating or inserting the media row are only logged.
		boolean success = true;
		File sourceFile = new File(filePath);
		if (!sourceFile.exists()) {
			MusicUtils.showToast(mContext, "该文件不存在");
			success = false;
		} else {

			Uri newUri = null;
			// A media id other than -1 means the file is already in the system table. Its ringtone
			// and music flags are updated in place, and its URI is fetched from
			// MediaStoreInfoController.
			long mediaStoreID = MediaStoreInfoController.getMediaStoreId(filePath);
			if (mediaStoreID != -1L) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true); // 是否铃声
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);// 是否提示音
				values.put(MediaStore.Audio.Media.IS_ALARM, false);// 是否闹钟
				values.put(MediaStore.Audio.Media.IS_MUSIC, true);// 是否音乐
				Uri uri = null;
				uri = MediaStore.Audio.Media.getContentUriForPath(sourceFile.getAbsolutePath());
				String where = MediaStore.Audio.Media.DATA + "=" + "?";
				String[] selectargs = { filePath };
				try {
					mContext.getContentResolver().update(uri, values, where, selectargs);
				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.v("ringstone:" + e.toString());
				}

				newUri = MediaStoreInfoController.getUri(filePath, mediaStoreID);

			} else {

				// For a file unknown to the system table, a new row is inserted with the file
				// path, the file name as title and the mime type audio/mp3. If the insert throws,
				// newUri stays null and is still passed to RingtoneManager.
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, sourceFile.getAbsolutePath());
				values.put(MediaStore.MediaColumns.TITLE, sourceFile.getName());
				values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true); // 是否铃声
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);// 是否提示音
				values.put(MediaStore.Audio.Media.IS_ALARM, false);// 是否闹钟
				values.put(MediaStore.Audio.Media.IS_MUSIC, true);// 是否音乐

				Uri uri = MediaStore.Audio.Media.getContentUriForPath(sourceFile.getAbsolutePath());

				try {
					newUri = mContext.getContentResolver().insert(uri, values);
				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.v("ringstone:" + e.toString());
				}
			}

			try {
				// Makes newUri the default phone ringtone; a throw here is the only failure
				// counted after the file check.
				RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE, newUri);
			} catch (Exception e) {
				success = false;
				e.printStackTrace();
			}
		}
		return success;
	}

	private boolean setRingtoneFromMediaStore(final Context context, long id) {
		final ContentResolver resolver = context.getContentResolver();
		// Builds the system URI from the media id, sets IS_RINGTONE and IS_ALARM to "1", then
		// makes it the default ringtone. Returns false if the update is unsupported or the default
		// cannot be set.
		final Uri ringUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
		// Set the flag in the database to mark this as a ringtone
		try {
			ContentValues values = new ContentValues(2);
			values.put(MediaStore.Audio.Media.IS_RINGTONE, "1");
			values.put(MediaStore.Audio.Media.IS_ALARM, "1");
			resolver.update(ringUri, values, null, null);
		} catch (final UnsupportedOperationException ex) {
			LogUtil.d("++++couldn't set ringtone flag for id " + id);
			return false;
		}
		boolean success = true;
		try {
			RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, ringUri);
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	/**
	 * 获取本地歌曲的图片路径
	 * 
	 * @param idInMusic
	 * @param downloadFromOnline
	 * @return
	 */
	public String getImageFilePathById(long idInMusic, boolean downloadFromOnline) {
		LogUtil.d("+++getImageFilePathById,idInMusicInfo:" + idInMusic + ",downloadFromOnline:" + downloadFromOnline);
		// Negative ids give null and ids with no row give "". Id 0 passes this check but finds no
		// row, so it also gives "".
		if (idInMusic < 0)
			return null;
		BaiduMp3MusicFile bm = getBaiduMp3FileByMusicInfoId(idInMusic);
		if (bm == null)
			return "";
		String imagePath = null;
		// A stored album or artist image that still exists is returned first.
		if (!StringUtils.isEmpty(bm.mImagePath)) {
			imagePath = bm.mImagePath;
			return imagePath;
		}
		String path = bm.mPath;
		String songName = bm.mTrackName;
		String ablum = bm.mAlbumName;
		String singer = bm.mArtistName;
		// Next, the album-image finder is tried with "title-album", so "Hello" and "Best" look for
		// Hello-Best.jpg or .png. After that the singer finder is tried with the artist name. Each
		// finder returns "" when nothing exists, so "" means no image was found.
		String findName = songName + "-" + ablum;
		imagePath = LocalController.getAlbumImagePath(path, findName);
		if (StringUtils.isEmpty(imagePath)) {
			findName = singer;
			imagePath = LocalController.getSingerImagePath(path, findName);
			if (!StringUtils.isEmpty(imagePath)) {
				return imagePath;
			}
		} else {
			return imagePath;
		}
		return imagePath;
	}

	/**
	 * Get lyric path.
	 * 
	 * @param musicFilePath
	 *            path of the song, its folder is searched second
	 * @param songName
	 *            the song name for the lyric to get
	 * @return the lyric file path, or "" if not found
	 */
	public static String getLyricPath(String musicFilePath, String songName) {
		if (StringUtils.isEmpty(songName)) {
			return "";
		}
		// Searches the app lyric directory first, then the song's own folder, each time for
		// songName plus .lrc. Example: "/sdcard/music/a.mp3" with "Hello" tries <lyric
		// dir>/Hello.lrc, then /sdcard/music/Hello.lrc.
		String pathName = EnvironmentUtilities.getTingLyricPath();
		String filepath = pathName + File.separator + songName + LRC_POSTFIX;
		File file = new File(filepath);

		if (file.exists() && file.isFile()) {
			return filepath;
		} else {
			if (StringUtils.isEmpty(musicFilePath)) {
				return "";
			}
			// A path with no '/' has no folder to search, so the result is "".
			int index = musicFilePath.lastIndexOf('/');
			if (index < 0) {
				return "";
			}
			pathName = musicFilePath.substring(0, index);
			filepath = pathName + File.separator + songName + LRC_POSTFIX;
			file = new File(filepath);

			if (file.exists() && file.isFile()) {
				return filepath;
			} else {
				return "";
			}
		}
	}

	/**
	 * Get image path.
	 * 
	 * @param musicFilePath
	 *            path of the song, its folder is searched second
	 * @param imageName
	 *            the image name for the image to get
	 * @return the image file path, or "" if not found
	 */
	public static String getAlbumImagePath(String musicFilePath, String imageName) {
		if (StringUtils.isEmpty(imageName)) {
			return "";
		}
		// Search order is image dir .jpg, image dir .png, song folder .jpg, then song folder .png;
		// the first existing regular file wins.
		String pathName = EnvironmentUtilities.getImageMusicPath();
		String filepath = pathName + File.separator + imageName + JPG_POSTFIX;
		File file = new File(filepath);

		if (file.exists() && file.isFile()) {
			return filepath;
		} else {
			filepath = pathName + File.separator + imageName + PNG_POSTFIX;
			file = new File(filepath);
			if (file.exists() && file.isFile()) {
				return filepath;
			} else {
				if (StringUtils.isEmpty(musicFilePath)) {
					return "";
				}
				int index = musicFilePath.lastIndexOf('/');
				if (index < 0) {
					return "";
				}
				pathName = musicFilePath.substring(0, index);
				filepath = pathName + File.separator + imageName + JPG_POSTFIX;
				file = new File(filepath);

				if (file.exists() && file.isFile()) {
					return filepath;
				} else {
					filepath = pathName + File.separator + imageName + PNG_POSTFIX;
					file = new File(filepath);

					if (file.exists() && file.isFile()) {
						return filepath;
					} else {
						return "";
					}
				}
			}
		}
	}
	
	/**
	 * Get singer image path.
	 * 
	 * @param musicFilePath
	 *            path of the song, its folder is searched second
	 * @param singer
	 *            the singer name for the image to search
	 * @return the singer image file path, or "" if not found
	 */
	public static String getSingerImagePath(String musicFilePath, String singer) {
		if (StringUtils.isEmpty(singer)) {
			return "";
		}
		// Same four-step search as getAlbumImagePath, keyed by singer name.
		String pathName = EnvironmentUtilities.getImageMusicPath();
		String filepath = pathName + File.separator + singer + JPG_POSTFIX;
		File file = new File(filepath);

		if (file.exists() && file.isFile()) {
			return filepath;
		} else {
			filepath = pathName + File.separator + singer + PNG_POSTFIX;
			file = new File(filepath);
			if (file.exists() && file.isFile()) {
				return filepath;
			} else {
				if (StringUtils.isEmpty(musicFilePath)) {
					return "";
				}
				int index = musicFilePath.lastIndexOf('/');
				if (index < 0) {
					return "";
				}
				pathName = musicFilePath.substring(0, index);
				filepath = pathName + File.separator + singer + JPG_POSTFIX;
				file = new File(filepath);

				if (file.exists() && file.isFile()) {
					return filepath;
				} else {
					filepath = pathName + File.separator + singer + PNG_POSTFIX;
					file = new File(filepath);

					if (file.exists() && file.isFile()) {
						return filepath;
					} else {
						return "";
					}
				}
			}
		}
	}
	
	/**
	 * Build a song file name of the form singer-album-song.ext.
	 * 
	 * @param singer
	 *            the singer name, may be null
	 * @param ablum
	 *            the album name, may be null
	 * @param song
	 *            the song name
	 * @param fileExt
	 *            file extension, ".mp3" is used when empty
	 */
	public static String buildFindPath(String singer, String ablum, String song, String fileExt) {
		// Empty parts are skipped together with their separator, and fileExt is given without its
		// dot. Example: singer "A", album null, song "S" and fileExt "flac" give "A-S.flac"; an
		// empty fileExt gives "A-S.mp3".
		StringBuilder findSong = new StringBuilder();
		if (!StringUtils.isEmpty(singer)) {
			findSong.append(singer);
			findSong.append(IMAGE_SEP);
		}
		if (!StringUtils.isEmpty(ablum)) {
			findSong.append(ablum);
			findSong.append(IMAGE_SEP);
		}
		findSong.append(song);
		if (StringUtils.isEmpty(fileExt)) {
			findSong.append(MP3_POSTFIX);
		} else {
			findSong.append(".");
			findSong.append(fileExt);
		}
		return findSong.toString();
	}

	/**
	 * 查找一个本地歌曲，优先查找下载列表的配置
	 * 
	 * @param singer
	 *            the singer name
	 * @param song
	 *            The song name to search.
	 * @return the song file path, or "" if not found
	 */
	public static String getLocalSongPath(String singer, String ablum, String song, String quality) {
		if (StringUtils.isEmpty(song)) {
			return "";
		} else {
			// The fourth argument is forwarded as the file-extension argument of
			// getDownloadSongPath.
			String filepath = getDownloadSongPath(singer, ablum, song, quality); // 首先在下载里面查找
			return filepath;
		}
	}

	/**
	 * 获取下载歌曲的路径
	 * 
	 * @param singer
	 * @param ablum
	 * @param song
	 * @param file_ext
	 * @return
	 */
	public static String getDownloadSongPath(String singer, String ablum, String song, String file_ext) {
		// Tries quality -1, then 0; 1 is skipped and ends the loop, so exactly two candidate paths
		// are built by DownloadHelper. The first existing regular file wins, otherwise "".
		for (int quality = -1; quality <= 1; quality++) {
			if (quality == 1)
				continue;
			String filepath = DownloadHelper.generateDownloadFilePath(singer, ablum, song, quality, file_ext);
			if (!StringUtils.isEmpty(filepath)) {
				File file = new File(filepath);
				if (file.exists() && file.isFile()) {
					return filepath;
				}
			}
		}

		return "";
	}

	/**
	 * 在音乐文件夹里查找
	 * 
	 * @param songName
	 * @return
	 */
	public static String getMusicSongPath(String songName) {
		if (StringUtils.isEmpty(songName)) {
			return "";
		}
		String pathName = EnvironmentUtilities.getTingMusicPath();
		// songName is used as the whole file name, so it must include its extension.
		String filepath = pathName + File.separator + songName;
		File file = new File(filepath);

		if (file.exists() && file.isFile()) {
			return filepath;
		} else {
			return "";
		}
	}

	/**
	 * 构建音乐图片的名字
	 * 
	 * @param singer
	 * @param ablum
	 * @return singer-album, or "" if both are empty
	 */
	public static String buildAlbumImageName(String singer, String ablum) {
		// Only when both parts are empty is "" returned. Otherwise both are joined with '-', so a
		// null singer and album "X" give "null-X".
		if (StringUtils.isEmpty(singer) && StringUtils.isEmpty(ablum)) {
			return "";
		} else {
			return singer + IMAGE_SEP + ablum;
		}
	}

	/**
	 * 构建音乐歌词的名字
	 * 
	 * @param song
	 *            The song name.
	 * @param singer
	 *            the singer name
	 * @return song-singer, or "" if both are empty
	 */
	public static String buildLyricName(String song, String singer) {
		if (StringUtils.isEmpty(song) && StringUtils.isEmpty(singer)) {
			return "";
		} else {
			// The singer is appended only when present and not MediaStore.UNKNOWN_STRING: ("S",
			// "A") gives "S-A", and ("S", unknown) gives "S".
			StringBuilder sb = new StringBuilder();
			sb.append(song);
			if (!StringUtils.isEmpty(singer) && !singer.equals(MediaStore.UNKNOWN_STRING)) {
				sb.append(IMAGE_SEP);
				sb.append(singer);
			}
			return sb.toString();
		}
	}

	public static String getLyricFromExternal(String musicFilePath) {
		LogUtil.d(TAG, "getLyricFromExternal, musicFilePath=" + musicFilePath);
		String lyricPath = null;
		if(!StringUtils.isEmpty(musicFilePath)){
			// Replaces the text after the last '.' with .lrc, so "/m/a.mp3" becomes "/m/a.lrc". A
			// dot at index 0 or no dot at all gives "", and only an existing regular file is
			// returned.
			final int index = musicFilePath.lastIndexOf(".");
			if(index>0){
				lyricPath = musicFilePath.substring(0, index) + LRC_POSTFIX;
				File f = new File(lyricPath);
				if(f.exists() && f.isFile()){
					LogUtil.d(TAG, "getLyricFromExternal, lyricPath=" + lyricPath);
					return lyricPath;
				}
			}
		}
		
		return "";
	}

	public static String getAlbumImagePath(String imageName) {
		if (StringUtils.isEmpty(imageName))
			return "";
		// Searches the image dir for .jpg then .png. It then searches the directory formed by
		// cutting the music path at its last '/', again .jpg then .png. Unlike the two-argument
		// overload, no song path is involved.
		String pathName = EnvironmentUtilities.getImageMusicPath();
		String filepath = pathName + File.separator + imageName + JPG_POSTFIX;
		File f = new File(filepath);
		if (f.exists() && f.isFile())
			return filepath;
		else {
			filepath = pathName + File.separator + imageName + PNG_POSTFIX;
			f = new File(filepath);

			if (f.exists() && f.isFile())
				return filepath;
			else {

				String path = EnvironmentUtilities.getTingMusicPath();

				if (StringUtils.isEmpty(path)) {
					return "";
				}
				int index = path.lastIndexOf('/');
				if (index < 0)
					return "";
				pathName = path.substring(0, index);
				filepath = pathName + File.separator + imageName + JPG_POSTFIX;
				f = new File(filepath);

				if (f.exists() && f.isFile())
					return filepath;
				else {
					filepath = pathName + File.separator + imageName + PNG_POSTFIX;
					f = new File(filepath);

					if (f.exists() && f.isFile())
						return filepath;
					else
						return "";
				}
			}
		}
	}

	/**
	 * Get artist image path.
	 * 
	 * @param singer
	 *            the artist name for the image to search
	 * @return the artist image file path, or "" if not found
	 */
	public static String getSingerImagePath(String singer) {
		if (StringUtils.isEmpty(singer))
			return "";
		// Same search as the single-argument getAlbumImagePath, keyed by singer.
		String pathName = EnvironmentUtilities.getImageMusicPath();
		String filepath = pathName + File.separator + singer + JPG_POSTFIX;
		File f = new File(filepath);
		if (f.exists() && f.isFile())
			return filepath;
		else {
			filepath = pathName + File.separator + singer + PNG_POSTFIX;
			f = new File(filepath);

			if (f.exists() && f.isFile())
				return filepath;
			else {
				String path = EnvironmentUtilities.getTingMusicPath();
				if (StringUtils.isEmpty(path)) {
					return "";
				}
				int index = path.lastIndexOf('/');
				if (index < 0)
					return "";
				pathName = path.substring(0, index);
				filepath = pathName + File.separator + singer + JPG_POSTFIX;
				f = new File(filepath);

				if (f.exists() && f.isFile())
					return filepath;
				else {
					filepath = pathName + File.separator + singer + PNG_POSTFIX;
					f = new File(filepath);

					if (f.exists() && f.isFile())
						return filepath;
					else
						return "";
				}
			}
		}
	}

	/**
	 * Get lrc path.
	 * 
	 * @param lrcName
	 *            lrc file name
	 * @return full path of lrc file
	 */
	public static String getLyricPath(String lrcName) {
		if (StringUtils.isEmpty(lrcName))
			return "";
		// Searches the lyric dir first, then the directory before the music path's last '/', each
		// time for lrcName plus .lrc.
		String pathName = EnvironmentUtilities.getTingLyricPath();
		String filepath = pathName + File.separator + lrcName + LRC_POSTFIX;
		File f = new File(filepath);
		if (f.exists() && f.isFile())
			return filepath;
		else {
			String path = EnvironmentUtilities.getTingMusicPath();

			if (StringUtils.isEmpty(path)) {
				return "";
			} else {
				int index = path.lastIndexOf('/');
				if (index < 0)
					return "";
				pathName = path.substring(0, index);
				filepath = pathName + File.separator + lrcName + LRC_POSTFIX;
				f = new File(filepath);

				if (f.exists() && f.isFile())
					return filepath;
				else
					return "";
			}
		}
	}

	/**
	 * 获取上一次播放的歌曲信息
	 * 
	 * @return
	 */
	public static BaiduMp3MusicFile getLastPlaySongInfo() {
		BaiduMp3MusicFile mf = new BaiduMp3MusicFile();
		// Each field comes from a stored preference, with a localized unknown-text default.
		mf.mArtistName = MusicUtils.getStringPref(TingApplication.getAppContext(), "init_music_artist", TingApplication
				.getAppContext().getString(R.string.unknown_artist_name));
		// A first_start_app value of -1, which is also the default when unset, leaves the title
		// empty instead of showing the stored or unknown title.
		int startNum = MusicUtils.getIntPref(TingApplication.getAppContext(), "first_start_app", -1);
		if(startNum == -1){
			mf.mTrackName = "";
		}else{
			mf.mTrackName = MusicUtils.getStringPref(TingApplication.getAppContext(), "init_music_title", TingApplication
					.getAppContext().getString(R.string.unknown_song_name));
		}
		mf.mAlbumName = MusicUtils.getStringPref(TingApplication.getAppContext(), "init_music_album", TingApplication
				.getAppContext().getString(R.string.unknown_album_name));
		// The image has no default, so it is null when the preference is missing.
		mf.mImagePath = MusicUtils.getStringPref(TingApplication.getAppContext(), "init_music_image_path", null);
		return mf;
	}

	/**
	 * 生成下载歌曲的路径
	 * 
	 * @param name
	 * @return
	 */
	public static String generateFullPath(String name) {
		// Builds download dir + separator + name + .mp3, so name carries no extension.
		return EnvironmentUtilities.getTingDownloadPath() + File.separator + name + EXT_MP3;
	}

	/**
	 * 获取下载的文件路径
	 * 
	 * @param artist
	 * @param ablum
	 * @param name
	 * @return
	 */
	public static String getDownloadFilePath(String artist, String ablum, String name) {
		// Walks QualityChargeController.QUALITY_LIST in order and returns the first generated
		// download path that exists, otherwise "".
		for (int i = 0; i < QualityChargeController.QUALITY_LIST.length; i++) {

			int quality = QualityChargeController.QUALITY_LIST[i];

			final String filename = DownloadHelper.generateFileName(artist, ablum, name, quality);
			String fullpath = generateFullPath(filename);
			LogUtil.d(TAG, "file: " + fullpath);
			File file = new File(fullpath);
			if (file.exists()) {
				return fullpath;
			}
		}
		return "";
	}

	/**
	 * 判断Music file是否已经下载
	 * 
	 * @param context
	 * @param singer
	 * @param album
	 * @param track
	 * @return
	 */
	public synchronized static boolean isDownloaded(Context context, String singer, String album, String track) {
		// Any row whose _display_name contains the built name counts, so quality-suffixed names
		// match too. synchronized static locks on the class.
		String saveName = MusicUtils.buildSongName(singer, album, track);
		Cursor cursor = null;
		if (TextUtils.isEmpty(saveName))
			return false;
		try {
			final String where = "_display_name like '%" + StringUtils.escapeSql(saveName) + "%'";

			cursor = context.getContentResolver().query(MusicInfoColumns.getContentUri(), new String[] { "_id" },
					where, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
		return false;
	}
	


	/**
	 * 检查音乐是否已经存在
	 * 
	 * @param context
	 * @param singer
	 * @param album
	 * @param track
	 * @param quality
	 * @return
	 */
	public static boolean isDownloaded(Context context, String singer, String album, String track, int quality) {
		String saveName = null;
		String presaveName = null;
		String where = null;
		// Quality 0 accepts either the plain name or the quality-suffixed name with .mp3; other
		// qualities need the exact suffixed name.
		if (quality == 0) {
			presaveName = MusicUtils.buildSongName(singer, album, track) + ".mp3";
			saveName = MusicUtils.buildSongNameWithQuality(singer, album, track, quality) + ".mp3";
			where = "(_display_name = '" + StringUtils.escapeSql(presaveName) + "'  OR _display_name = '"
					+ StringUtils.escapeSql(saveName) + "')";
		} else {
			saveName = MusicUtils.buildSongNameWithQuality(singer, album, track, quality) + ".mp3";
			where = "_display_name = '" + StringUtils.escapeSql(saveName) + "'";
		}

		LogUtil.v("LocalController", "js:save name:" + saveName + "  presavename:" + presaveName);
		LogUtil.v("LocalController", "js:where:" + where);

		if (TextUtils.isEmpty(saveName)) {
			return false;
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(MusicInfoColumns.getContentUri(), new String[] { "_id" },
					where, null, null);
			if (cursor != null) {
				int count = cursor.getCount();
				if (count > 0) {
					return true;
				} else {
					return false;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (null != cursor)
				cursor.close();
		}
		return false;
	}

	/**
	 * 检查是否是下载的音乐
	 * 
	 * @param context
	 * @param songid
	 * @return
	 */
	public static boolean isDownloaded(Context context, long songid) {
		if (songid < 0)
			return false;
		// song_id is compared as quoted text, and negative ids give false. Query exceptions are
		// not caught.
		final String where = "song_id = '" + songid + "'";
		LogUtil.v("LocalController", "js:where:" + where);
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(MusicInfoColumns.getContentUri(), new String[] { "_id" },
					where, null, null);
			if (cursor != null) {
				int count = cursor.getCount();
				if (count > 0)
					return true;
				else
					return false;
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return false;
	}

	/**
	 * 获取歌曲文件路径
	 * 
	 * @param context
	 * @param songid
	 * @return
	 */
	public static String whereIsDownloaded(Context context, long songid) {
		// Returns "" for negative ids or no rows and null when the cursor is null. Otherwise it
		// returns the first non-empty _data among rows with this song_id.
		String path = "";
		if (songid < 0)
			return path;
		final String where = "song_id = '" + songid + "'";
		LogUtil.v("LocalController", "js:where:" + where);

		final String[] cols = new String[] { "_id", "_data", };
		Cursor cursor = null;
		try {

			cursor = context.getContentResolver().query(MusicInfoColumns.getContentUri(), cols, where, null, null);
			if (cursor == null) {
				return null;
			}
			int pathIdx = -1;
			try {
				cursor.getColumnIndexOrThrow("_id");
				pathIdx = cursor.getColumnIndexOrThrow("_data");
			} catch (Exception ex) {
			}
			int count = cursor.getCount();
			if (count > 0) {
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					path = cursor.getString(pathIdx);
					if (!StringUtils.isEmpty(path)) {
						return path;
					}
					cursor.moveToNext();
				}
				return path;
			}

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return path;
	}
	
	/**
	 * 把下载的音乐全部遍历出来建map:name, local path
	 * @param context
	 * @return
	 */
	public static HashMap<String, String> getAllLocalMusic(Context context){
		// Maps each display name, with its quality suffix or extension removed, to its path, and
		// returns null when there are no rows. Later rows overwrite earlier ones that share a key.
		HashMap<String, String> filePathMap = null;
		Cursor cursor = null;
		final String[] cols = new String[] { "_data",
				"_display_name", };
		try {

			cursor = context.getContentResolver().query(MusicInfoColumns.getContentUri(), cols, null, null, null);
			if (cursor != null) {
				int pathIdx = -1;
				int nameIdx = -1;
				try {
					pathIdx = cursor.getColumnIndexOrThrow("_data");
					nameIdx = cursor.getColumnIndexOrThrow("_display_name");
				} catch (Exception ex) {
				}
				int count = cursor.getCount();
				if (count > 0) {
					cursor.moveToFirst();
					for (int i = 0; i < cursor.getCount(); i++) {
						String path = cursor.getString(pathIdx);
						String diaplayname = cursor.getString(nameIdx);
						if(StringUtils.isEmpty(diaplayname)){
							cursor.moveToNext();
							continue;
						}
						// A name containing -128, -256, -320 or -64 is cut at its last '-', so
						// "A-B-C-320.mp3" gives "A-B-C". Other names lose their last four
						// characters, so "A-B-C.mp3" also gives "A-B-C".
						if (diaplayname.contains("-128") || diaplayname.contains("-256")
								|| diaplayname.contains("-320") || diaplayname.contains("-64")) {
							final int lastIndex = diaplayname.lastIndexOf("-");
							diaplayname = diaplayname.substring(0, lastIndex);
						} else {
							diaplayname = diaplayname.substring(0, diaplayname.length() - 4);
						}
						if(filePathMap == null)
							filePathMap = new HashMap<String, String>();
						// Rows with an empty path are left out of the map, but the cursor still
						// advances.
						if (!StringUtils.isEmpty(path))
							filePathMap.put(diaplayname, path);
						cursor.moveToNext();
					}
					return filePathMap;
				}
			}

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return filePathMap;
	}

	/**
	 * 获取歌曲文件路径
	 * 
	 * @param context
	 * @param singer
	 * @param album
	 * @param song
	 * @param quality
	 * @return
	 */
	public static String whereIsDownloaded(Context context, String singer, String album, String song, int quality) {
		String path = null;
		String saveName = null;
		String presaveName = null;
		String where = null;
		final String[] cols = new String[] { "_id", "_data", };
		Cursor cursor = null;
		// Negative quality matches any display name containing the built name, 0 accepts the plain
		// or suffixed .mp3 name, and positive quality needs the exact suffixed name. Returns the
		// first non-empty _data, or null when the name is empty or nothing is found.
		if (quality < 0) {
			saveName = MusicUtils.buildSongName(singer, album, song);
			where = "_display_name like '%" + StringUtils.escapeSql(saveName) + "%'";
		} else {
			if (quality == 0) {
				presaveName = MusicUtils.buildSongName(singer, album, song) + ".mp3";
				saveName = MusicUtils.buildSongNameWithQuality(singer, album, song, quality) + ".mp3";
				where = "(_display_name = '" + StringUtils.escapeSql(presaveName) + "'  OR _display_name = '"
						+ StringUtils.escapeSql(saveName) + "')";
			} else {
				saveName = MusicUtils.buildSongNameWithQuality(singer, album, song, quality) + ".mp3";
				where = "_display_name = '" + StringUtils.escapeSql(saveName) + "'";
			}
		}
		LogUtil.v("LocalController", "js:save name:" + saveName + "  presavename:" + presaveName);
		LogUtil.v("LocalController", "js:where:" + where);
		if (TextUtils.isEmpty(saveName)) {
			return null;
		}
		try {
			cursor = context.getContentResolver().query(MusicInfoColumns.getContentUri(), cols, where, null, null);
			if (cursor != null) {
				int pathIdx = -1;
				try {
					cursor.getColumnIndexOrThrow("_id");
					pathIdx = cursor.getColumnIndexOrThrow("_data");
				} catch (Exception ex) {
				}
				int count = cursor.getCount();
				if (count > 0) {
					cursor.moveToFirst();
					for (int i = 0; i < cursor.getCount(); i++) {
						path = cursor.getString(pathIdx);
						if (!StringUtils.isEmpty(path)) {
							return path;
						}
						cursor.moveToNext();
					}
					return path;
				}
			}

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return path;
	}

	/**
	 * 为文件更新MusicInfo里面的歌手名和歌曲名
	 * 
	 * @param context
	 * @param path
	 * @param musicName
	 * @param singerName
	 */
	public void updateMusicForSearchAlumbImageAndLyric(Context context, String path, String musicName, String singerName) {
		// Needs a path and a title; singerName may be empty and is written as given. Every row
		// with that exact _data is updated, and exceptions are only logged.
		if (StringUtils.isEmpty(path) || StringUtils.isEmpty(musicName)) {
			return;
		}
		try {
			final ContentResolver resolver = context.getContentResolver();

			ContentValues values = new ContentValues();
			values.put("artist", singerName);
			values.put("title", musicName);

			String where = "_data = ?";

			LogUtil.d("-------path = " + path);
			LogUtil.d("-------songName = " + musicName);
			LogUtil.d("-------singerName = " + singerName);
			LogUtil.d("-------where = " + where);

			int ret = resolver.update(MusicInfoColumns.getContentUri(), values, where, new String[] { path });
			
			LogUtil.d("-------updatedCount = " + ret);
		} catch (Exception ex) {
			LogUtil.d("+++++++updateMusicForSearchAlumbImageAndLyric" + ex);
		}
	}
	
	public void updateMusicInfo(final Context context, final String path,
			final String singerName, final String albumName) {
		LogUtil.i(TAG, "updateMusicInfo, path=" + path + ", singerName="
				+ singerName + ", albumName=" + albumName);

		// Returns early without a path or when both names are empty. Only non-empty names go into
		// the values, so an empty field keeps its stored value.
		if (StringUtils.isEmpty(path)
				|| (StringUtils.isEmpty(singerName) && StringUtils.isEmpty(albumName))) {
			return;
		}

		try {
			final ContentResolver resolver = context.getContentResolver();

			ContentValues values = new ContentValues();
			if (!StringUtils.isEmpty(singerName)) {
				values.put("artist", singerName);
			}
			if (!StringUtils.isEmpty(albumName)) {
				values.put("album", albumName);
			}

			String where = "_data = ?";

			int updatedCount = resolver.update(MusicInfoColumns.getContentUri(), values,
					where, new String[] { path });
			LogUtil.d(TAG, "updateMusicInfo, updatedCount=" + updatedCount);
		} catch (Exception ex) {
			LogUtil.d(TAG, "updateMusicInfo, e=" + ex);
		}
	}
}
