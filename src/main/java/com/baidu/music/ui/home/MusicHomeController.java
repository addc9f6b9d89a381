/*
 * Static helpers and constants for the home screen's playlist entries. They read a playlist's name
 * and id from the cursor's current row, test whether a playlist has members by querying its member
 * content URI, and open a playlist page through a UIEventCallback. The EXTRA_ keys all share one
 * package prefix so they stay distinct as Bundle or Intent keys.
 */
package com.baidu.music.ui.home;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.ui.UIEventCallback;
import com.baidu.music.ui.local.list.LocalListFragment;

public class MusicHomeController {

    /**
     * Same value getPlayListId returns for a null cursor.
     */
    public static final int INVALID_ID = -1;

    public static final int INVALID_POSITION = -1;

    /**
     * 返回数字
     */
    public static final int TYPE_LOCAL_COUNT = 1001;

    /**
     * 返回用户登录信息
     */
    public static final int TYPE_LOGIN_INFO = 2001;

    /**
     * Each key is this prefix plus its own name, for example "com.baidu.music.ui.home.EXTRA_TYPE".
     */
    private static final String EXTRA_PREFIX = "com.baidu.music.ui.home.";

    /**
     * 列表名称
     */
    public static final String EXTRA_LIST_NAME = EXTRA_PREFIX + "EXTRA_LIST_NAME";

    /**
     * 列表ID
     */
    public static final String EXTRA_LIST_ID = EXTRA_PREFIX + "EXTRA_LIST_ID";

    /**
     * 类型
     */
    public static final String EXTRA_TYPE = EXTRA_PREFIX + "EXTRA_TYPE";

    /**
     * 数量
     */
    public static final String EXTRA_COUNT = EXTRA_PREFIX + "EXTRA_COUNT";

    /**
     * 消息
     */
    public static final String EXTRA_MESSAGE = EXTRA_PREFIX + "EXTRA_MESSAGE";

    /**
     * 用户信息
     */
    public static final String EXTRA_USER_INFO = EXTRA_PREFIX + "EXTRA_USER_INFO";

    /**
     * 列表Item的位置
     */
    public static final String EXTRA_LIST_POSITION = EXTRA_PREFIX + "EXTRA_LIST_POSITION";

    /**
     * intent里带入的本地音乐的数目
     */
    public static final String EXTRA_LOCAL_MUSIC_COUNT = EXTRA_PREFIX + "EXTRA_LOCAL_MUSIC_COUNT";

    /**
     * 下载管理中记录音乐的数目
     */
    public static final String EXTRA_DOWNLOAD_MUSIC_COUNT = EXTRA_PREFIX + "EXTRA_DOWNLOAD_MUSIC_COUNT";

    /**
     * 数据库中云收藏的歌曲数目
     */
    public static final String EXTRA_CLOUD_MUSIC_COUNT_FROM_DB = EXTRA_PREFIX + "EXTRA_CLOUD_MUSIC_COUNT_FROM_DB";

    /**
     * 数据库中云收藏的歌单数目
     */
    public static final String EXTRA_CLOUD_MUSIC_LIST_COUNT_FROM_DB = EXTRA_PREFIX + "EXTRA_CLOUD_MUSIC_LIST_COUNT_FROM_DB";

    /**
     * 最近播放的歌曲数目
     */
    public static final String EXTRA_RECENTPLAY_COUNT = EXTRA_PREFIX + "EXTRA_RECENTPLAY_COUNT";

    /**
     * Reads the "name" column of the row the caller has positioned the cursor on; a null cursor
     * yields a fixed placeholder name instead.
     */
    public static String getPlayListName(Cursor c) {
        if (c == null) {
            return "未知列表";
        }
        int nameIdx = c.getColumnIndex("name");
        return c.getString(nameIdx);
    }

    /**
     * Reads "_id" from the current row; a null cursor yields -1, the same value as INVALID_ID.
     */
    public static int getPlayListId(Cursor c) {
        if (c == null) {
            return -1;
        }
        int idIdx = c.getColumnIndex("_id");
        return c.getInt(idIdx);
    }

    /**
     * Returns true only when the member query succeeds and returns zero rows; an exception or null
     * cursor yields false, so failure reads as "not empty".
     */
    public static boolean isPlayListEmpty(Context context, int id) {
        Uri uri = TingMp3DB.PlaylistMemberColumns.getContentUri(id);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean isEmpty = false;
        if (cursor != null) {
            isEmpty = cursor.getCount() == 0 ? true : false;
            // Closed as soon as the count is read, so no cursor outlives the call.
            cursor.close();
            cursor = null;
        }
        return isEmpty;
    }

    public static boolean deletePlayListById() {

        return true;
    }

    /**
     * 点击其中歌单
     */
    public static void onPlayListItemClick(UIEventCallback uiCallback, int idFromCursor, String name) {
        LocalListFragment fragment = LocalListFragment.newInstance(idFromCursor, name);
        uiCallback.onShow(fragment, true, null);
    }


    /**
     * Shows a fragment the caller has already built, passing onShow the same true and null as
     * onPlayListItemClick.
     */
    public static void onFavPlayListItemClick(UIEventCallback uiCallback, Fragment fragment) {
        uiCallback.onShow(fragment, true, null);

    }
}
