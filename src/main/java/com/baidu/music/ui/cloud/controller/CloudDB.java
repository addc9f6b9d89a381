/*
 * Describes the cloud-music database: column names and content URIs for three tables, which hold
 * cloud songs, cloud lists and list members pairing a list id with a song id, plus the CREATE
 * TABLE statements built from those same names. The read helpers run ContentResolver queries
 * against the per-table URIs and turn the rows into counts or CloudListFile objects. The static
 * getters and parsers read typed values from a cursor or a string, falling back to fixed defaults
 * instead of throwing. The column constants and the SQL builders must stay in step, since the
 * tables and the queries use the same names.
 */
package com.baidu.music.ui.cloud.controller;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.ui.cloud.model.CloudListFile;

import java.util.ArrayList;
import java.util.List;

public final class CloudDB {
    private static final String TAG = CloudDB.class.getSimpleName();

    private static final boolean DEBUG = true;

    public static final String AUTHORITY = "TingMp3Oemc";
    public static final String CONTENT_AUTHORITY = "content://" + AUTHORITY;

    /**
     * Taken from TingMp3DB, not built from AUTHORITY the way the per-table URIs below are.
     */
    public static final Uri CONTENT_URI = TingMp3DB.CONTENT_URI;

    /**
     * getInt returns this, and getLong returns INVALID_LONG, when they are given no cursor.
     */
    private static final int INVALID_INT = -1;

    private static final long INVALID_LONG = -1;

    /**
     * Column names for cloud_music, one row per song; the table declares song_id unique, so a song
     * id appears at most once.
     */
    public static final class CloudMusicColumns implements BaseColumns {

        public static final String NAME = "cloud_music";

        /**
         * 0-云收藏 other-云下载
         */
        public static final int TYPE_NONE = 0;

        /**
         * 0-云收藏 other-云下载
         */
        public static final String TYPE = "type";

        /**
         * <b>Type: INTEGER </b> 状态
         */
        public static final String STATUS = "status";

        /**
         * <b>Type: TEXT </b> MIME类型, 目前只针对歌曲信息,如果是歌手/专辑信息, 请使用resource_type
         */
        public static final String MIME_TYPE = "mime_type";

        /**
         * <b>Type: INTEGER </b> 目前只针对歌手/专辑信息
         */
        public static final String RESOURCE_TYPE = "resource_type";

        /**
         * <b>Type: INTEGER </b> 创建日期
         */
        public static final String DATE_CREATED = "date_created";

        /**
         * <b>Type: INTEGER </b> 修改日期
         */
        public static final String DATE_MODIFIED = "date_modified";

        /**
         * <b>Type: INTEGER </b> 歌曲时长
         */
        public static final String DURATION = "duration";

        /**
         * <b>Type: TEXT </b> 歌曲名
         */
        public static final String TRACK_NAME = "track_name";

        /**
         * <b>Type: TEXT </b> 歌手名
         */
        public static final String ARTIST_NAME = "artist_name";

        /**
         * <b>Type: TEXT </b> 专辑名
         */
        public static final String ALBUM_NAME = "album_name";

        /**
         * <b>Type: TEXT </b> 歌手图片URL
         */
        public static final String ARTIST_IMAGE_URL = "artist_image_url";

        /**
         * <b>Type: TEXT </b> 歌手图片path
         */
        public static final String ARTIST_IMAGE_PATH = "artist_image_path";

        /**
         * <b>Type: TEXT </b> 专辑图片URL
         */
        public static final String ALBUM_IMAGE_URL = "album_image_url";

        /**
         * <b>Type: TEXT </b> 专辑图片path
         */
        public static final String ALBUM_IMAGE_PATH = "album_image_path";

        /**
         * <b>Type: INTEGER </b> 歌曲ID
         */
        public static final String SONG_ID = "song_id";

        /**
         * <b>Type: INTEGER </b> 专辑ID
         */
        public static final String ALBUM_ID = "album_id";

        /**
         * <b>Type: INTEGER </b> 歌手ID
         */
        public static final String ARTIST_ID = "artist_id";

        /**
         * <b>Type: TEXT </b> 歌曲url
         */
        public static final String SONG_URL = "song_url";

        /**
         * <b>Type: INTEGER </b> 是否收藏
         */
        public static final String FAVORITED = "favorited";

        /**
         * <b>Type: INTEGER </b> 是否在播放列表
         */
        public static final String IN_PLAYLIST = "in_playlist";

        /**
         * The cache and attribute columns carry no NOT NULL constraint in the table, so rows may
         * leave them empty.
         */
        public static final String CACHE_ID = "cache_id";

        public static final String CACHE_STATE = "cache_state";

        public static final String CACHE_PATH = "cache_path";


        public static final String ATTR_HAVE_HIGH = "attr_have_high";

        public static final String ATTR_CHARGE = "attr_charge";

        public static final String ATTR_EXTRA = "attr_extra";

        /**
         * The same NAME is also the table name in the CREATE statement, so renaming it changes
         * both the URI and the table.
         */
        public static final Uri getContentUri() {
            return Uri.parse(CONTENT_AUTHORITY + "/" + NAME);
        }

    }

    /**
     * Column names for cloud_list; the table requires list_id and declares it unique, so each list
     * id appears once.
     */
    public static final class CloudListColumns implements BaseColumns {

        public static final String NAME = "cloud_list";

        /**
         * <b>Type: INTEGER </b> 0-云收藏 other-云下载
         */
        public static final String TYPE = "type";

        /**
         * <b>Type: INTEGER </b> 收藏列表中为列表ID
         */
        public static final String LIST_ID = "list_id";

        /**
         * <b>Type: TEXT </b> 列表名
         */
        public static final String LIST_NAME = "list_name";

        /**
         * <b>Type: INTEGER </b> 创建日期
         */
        public static final String DATE_CREATED = "date_created";

        /**
         * <b>Type: INTEGER </b> 修改日期
         */
        public static final String DATE_MODIFIED = "date_modified";
        /**
         * <b>Type: INTEGER </b> 列表的歌曲总数
         */
        public static final String TOTAL_COUNT = "total_count";

        public static final String CACHE_STATE = "cache_state";

        public static final String CACHE_COUNT = "cache_count";

        public static final Uri getContentUri() {
            return Uri.parse(CONTENT_AUTHORITY + "/" + NAME);
        }

        public static final Uri getContentUriForId(long listId) {
            return Uri.parse(CONTENT_AUTHORITY + "/" + NAME + "/" + listId);
        }

    }

    /**
     * Column names for cloud_list_member, which pairs a list id with a song id; neither is unique,
     * so one song can belong to several lists.
     */
    public static final class CloudListMemberColumns implements BaseColumns {

        public static final String NAME = "cloud_list_member";

        /**
         * <b>Type: INTEGER </b> 0-云收藏别名表 other-云下载别名表
         */
        public static final String TYPE = "type";

        /**
         * <b>Type: INTEGER </b> 收藏列表中为列表ID
         */
        public static final String LIST_ID = "list_id";

        /**
         * <b>Type: TEXT </b> 歌曲ID
         */
        public static final String SONG_ID = "song_id";

        public static final Uri getContentUri() {
            return Uri.parse(CONTENT_AUTHORITY + "/" + NAME);
        }

        public static final Uri getContentUri(long listId) {
            return Uri.parse(CONTENT_AUTHORITY + "/" + NAME + "/" + listId);
        }
    }


    /**
     * IF NOT EXISTS makes a repeated run do nothing, so this never adds new columns to a table
     * that already exists.
     */
    public static final String getCloudMusicCreateTableSQL() {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS ").append(CloudMusicColumns.NAME).append(" ( ");

        builder.append(CloudMusicColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");

        builder.append(CloudMusicColumns.TYPE).append(" INTEGER NOT NULL, ");

        builder.append(CloudMusicColumns.STATUS).append(" INTEGER NOT NULL, ");

        builder.append(CloudMusicColumns.MIME_TYPE).append(" TEXT, ");

        builder.append(CloudMusicColumns.RESOURCE_TYPE).append(" INTEGER, ");

        builder.append(CloudMusicColumns.DATE_CREATED).append(" INTEGER, ");

        builder.append(CloudMusicColumns.DATE_MODIFIED).append(" INTEGER, ");

        builder.append(CloudMusicColumns.DURATION).append(" INTEGER, ");

        builder.append(CloudMusicColumns.TRACK_NAME).append(" TEXT NOT NULL, ");

        builder.append(CloudMusicColumns.ARTIST_NAME).append(" TEXT, ");

        builder.append(CloudMusicColumns.ALBUM_NAME).append(" TEXT, ");

        builder.append(CloudMusicColumns.ARTIST_IMAGE_URL).append(" TEXT, ");

        builder.append(CloudMusicColumns.ARTIST_IMAGE_PATH).append(" TEXT, ");

        builder.append(CloudMusicColumns.ALBUM_IMAGE_URL).append(" TEXT, ");

        builder.append(CloudMusicColumns.ALBUM_IMAGE_PATH).append(" TEXT, ");

        // UNIQUE makes SQLite reject a second row with the same song id unless the insert names a
        // conflict strategy.
        builder.append(CloudMusicColumns.SONG_ID).append(" INTEGER UNIQUE NOT NULL, ");

        builder.append(CloudMusicColumns.ALBUM_ID).append(" INTEGER, ");

        builder.append(CloudMusicColumns.ARTIST_ID).append(" INTEGER, ");

        builder.append(CloudMusicColumns.SONG_URL).append(" TEXT, ");

        builder.append(CloudMusicColumns.FAVORITED).append(" INTEGER NOT NULL, ");

        builder.append(CloudMusicColumns.IN_PLAYLIST).append(" INTEGER NOT NULL, ");

        builder.append(CloudMusicColumns.CACHE_ID).append(" INTEGER, ");

        builder.append(CloudMusicColumns.CACHE_STATE).append(" INTEGER, ");

        builder.append(CloudMusicColumns.CACHE_PATH).append(" TEXT, ");



        builder.append(CloudMusicColumns.ATTR_HAVE_HIGH).append(" INTEGER, ");

        builder.append(CloudMusicColumns.ATTR_CHARGE).append(" INTEGER, ");

        // The last column has no trailing comma because the closing parenthesis follows; a column
        // added after it needs a comma here.
        builder.append(CloudMusicColumns.ATTR_EXTRA).append(" TEXT ");



        builder.append(" ); ");

        return builder.toString();
    }

    /**
     * As with cloud_music, a repeated run leaves an existing cloud_list table unchanged.
     */
    public static final String getCloudListCreateTableSQL() {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS ").append(CloudListColumns.NAME).append(" ( ");

        builder.append(CloudListColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");

        builder.append(CloudListColumns.TYPE).append(" INTEGER NOT NULL, ");

        // A second list with the same list id is rejected by the UNIQUE constraint.
        builder.append(CloudListColumns.LIST_ID).append(" INTEGER UNIQUE NOT NULL, ");

        builder.append(CloudListColumns.LIST_NAME).append(" TEXT NOT NULL, ");

        builder.append(CloudListColumns.DATE_CREATED).append(" INTEGER, ");

        builder.append(CloudListColumns.DATE_MODIFIED).append(" INTEGER, ");

        builder.append(CloudListColumns.TOTAL_COUNT).append(" INTEGER, ");

        builder.append(CloudListColumns.CACHE_STATE).append(" INTEGER, ");

        builder.append(CloudListColumns.CACHE_COUNT).append(" INTEGER ");

        builder.append(" ); ");

        return builder.toString();
    }

    /**
     * No unique constraint is declared, so the same list and song pair can be stored twice.
     */
    public static final String getCloudListMembersCreateTableSQL() {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS ").append(CloudListMemberColumns.NAME).append(
                " ( ");

        builder.append(CloudListMemberColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");

        builder.append(CloudListMemberColumns.TYPE).append(" INTEGER, ");

        builder.append(CloudListMemberColumns.LIST_ID).append(" INTEGER NOT NULL, ");

        // song_id is declared TEXT here, while cloud_music declares it INTEGER.
        builder.append(CloudListMemberColumns.SONG_ID).append(" TEXT NOT NULL ");

        builder.append(" ); ");

        return builder.toString();
    }


    /**
     * Counts every row of cloud_music whatever its type, fetching only song_id; a null cursor or
     * any exception gives 0.
     */
    public static int queryCloudFavoritesCount(Context context) {
        int count = 0;
        String columnName = CloudMusicColumns.SONG_ID;
        String[] columns = new String[] {
                columnName
        };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CloudMusicColumns.getContentUri(), columns,
                    null, null, null);
            if (null != cursor) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * A null result from queryCloudList, meaning the query failed, is reported as 0, the same as
     * an empty table.
     */
    public static int queryCloudListCount(Context context) {
        int count = INVALID_INT;
        List<CloudListFile> cloudLists = queryCloudList(context);
        if (null == cloudLists) {
            count = 0;
        } else {
            count = cloudLists.size();
        }
        return count;
    }

    /**
     * Returns null when the resolver gives no cursor or the query throws, and an empty list when
     * the table has no rows. Otherwise it holds one CloudListFile per row, skipping rows that from
     * maps to null.
     */
    public static ArrayList<CloudListFile> queryCloudList(Context context) {
        Cursor cursor = null;
        try {
            // A null projection returns every column of the table.
            cursor = context.getContentResolver().query(CloudListColumns.getContentUri(), null,
                    null, null, null);
            if (null == cursor) {
                return null;
            }

            ArrayList<CloudListFile> cloudLists = new ArrayList<CloudListFile>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    CloudListFile clf = CloudListFile.from(cursor);
                    if (null != clf) {
                        cloudLists.add(clf);
                    }
                    cursor.moveToNext();
                }
            }
            return cloudLists;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block also runs on the return paths, so the cursor is closed after the
            // list is built.
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }


    /**
     * The typed getters look the column up by name on each call; with a null cursor they return
     * null, false, -1 and -1L.
     */
    public static final String getString(Cursor cursor, String key) {
        String value = null;
        if (null != cursor) {
            final int column = cursor.getColumnIndex(key);
            value = cursor.getString(column);
        }
        return value;
    }

    public static final boolean getBoolean(Cursor cursor, String key) {
        boolean value = false;
        if (null != cursor) {
            final int column = cursor.getColumnIndex(key);
            // Any non-zero value counts as true, so a stored 2 reads as true.
            value = intToBoolean(cursor.getInt(column));
        }
        return value;
    }

    public static final int getInt(Cursor cursor, String key) {
        int value = INVALID_INT;
        if (null != cursor) {
            final int column = cursor.getColumnIndex(key);
            value = cursor.getInt(column);
        }
        return value;
    }

    public static final long getLong(Cursor cursor, String key) {
        long value = INVALID_LONG;
        if (null != cursor) {
            final int column = cursor.getColumnIndex(key);
            value = cursor.getLong(column);
        }
        return value;
    }

    public static final boolean intToBoolean(int value) {
        return (0 != value);
    }

    public static final int booleanToInt(boolean value) {
        return (value ? 1 : 0);
    }

    /**
     * Returns 0 for any text Integer.parseInt rejects, including null and values out of range.
     * "12" gives 12, but "abc" and "3000000000" give 0, so a failed parse cannot be told apart
     * from a stored "0".
     */
    public static final int parseInt(String value) {
        int result = 0;
        try {
            result = Integer.parseInt(value);
        } catch (NumberFormatException e) {
        }
        return result;
    }

    /**
     * Same fallback for long values: "9000000000" gives 9000000000, while "abc" or null give 0.
     */
    public static final long parseLong(String value) {
        long result = 0;
        try {
            result = Long.parseLong(value);
        } catch (NumberFormatException e) {
        }
        return result;
    }

}
