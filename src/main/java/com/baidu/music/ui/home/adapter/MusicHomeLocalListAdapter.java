/*
 * Binds a cursor of user-created playlists to list rows that show each list's name and open a
 * popup menu with rename, clear and delete actions. bindView reads the name and id from the
 * current cursor row and captures them in a click listener. The chosen menu item is first reported
 * to the optional OnItemActionCallback and then handled here. Rename goes through
 * MusicHomeLocalListHelper, while clear and delete run directly against the content resolver. The
 * context given to either constructor must be an Activity, because initialize casts it to create
 * the helper.
 */
package com.baidu.music.ui.home.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.popup.PopupMenuController;
import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.logic.observer.OnItemActionCallback;
import com.baidu.music.ui.home.MusicHomeController;
import com.baidu.music.ui.home.MusicHomeLocalListHelper;
import com.ixderex.mp3.oemc.android.R;

/**
 * 自建列表适配器
 */
public final class MusicHomeLocalListAdapter extends CursorAdapter {

    private static final String TAG = MusicHomeLocalListAdapter.class.getSimpleName();
    /**
     * Always true, so every debug log call in this adapter runs.
     */
    private static final boolean DEBUG = true;

    private static final String VIEW_TAG_TEXT = "VIEW_TAG_TEXT";
    private static final String VIEW_TAG_ICON = "VIEW_TAG_ICON";


    private LayoutInflater mInflater;
    private Context mContext;
    private OnItemActionCallback mCallback;

    private MusicHomeLocalListHelper mLocalListHelper;


    /**
     * Passes autoRequery true to CursorAdapter; this is the only constructor that sets a callback.
     */
    public MusicHomeLocalListAdapter(Context context, Cursor c, OnItemActionCallback callback) {
        super(context, c, true);

        initialize(context, callback);
    }

    /**
     * Leaves the callback null, so menu selections are still handled locally but never reported.
     */
    public MusicHomeLocalListAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);

        initialize(context, null);
    }

    private void initialize(Context context, OnItemActionCallback callback) {
        if (DEBUG) {
            LogUtil.d(TAG, "initialize()");
        }

        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mCallback = callback;

        // The cast throws ClassCastException when the adapter is built with a non-Activity context
        // such as the application context.
        this.mLocalListHelper = new MusicHomeLocalListHelper((Activity) mContext);
    }

    private void onItemAction(final int position, final String listName, final int listId) {
        if (DEBUG) {
            LogUtil.d(TAG, "onItemAction() listName=" + listName + " listId=" + listId);
        }

        if (null != mCallback) {
            Bundle data = new Bundle();
            // The callback receives the selected menu id in its position argument, and this
            // position extra is always -1, so only the list name and id carry row data.
            data.putInt("com.baidu.music.ui.home.EXTRA_LIST_POSITION", -1);
            data.putString("com.baidu.music.ui.home.EXTRA_LIST_NAME", listName);
            data.putInt("com.baidu.music.ui.home.EXTRA_LIST_ID", listId);

            mCallback.onItemAction(position, null, data);
        }
    }


    private static void setFakeBold(final TextView tv) {
        final TextPaint tp = tv.getPaint();
        tp.setFakeBoldText(true);
    }


    private void onRenameAction(final int listId, final String listName) {
        if (DEBUG) {
            LogUtil.d(TAG, "onRenameAction listId=" + listId + " listName=" + listName);
        }

        mLocalListHelper.showLocalListRenameDialog(listId, listName, null);
    }

    private void onClearAction(final int listId, final String listName) {
        // An empty list stops here with a toast of the list name followed by an "is empty"
        // message, and no delete is issued.
        boolean listEmpty = MusicHomeController.isPlayListEmpty(mContext, listId);
        if (listEmpty) {
            ToastUtils.showShortToast(mContext, listName + "为空");
            return;
        }

        Uri uri = TingMp3DB.PlaylistMemberColumns.getContentUri(listId);
        try {
            // A delete with no selection removes every member row under this list's URI; the
            // success toast shows only when at least one row went, and any exception is printed
            // and not propagated to the popup.
            int result = mContext.getContentResolver().delete(uri, null, null);
            if (result > 0) {
                ToastUtils.showShortToast(mContext, "清除" + listName + "成功");
            }

            if (DEBUG) {
                LogUtil.d(TAG, "onClearAction listId=" + listId + " listName=" + listName + " result=" + result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onDeleteAction(final int listId, final String listName) {
        final Uri uri = TingMp3DB.PlaylistColumns.getContentUri();
        // The id is bound through the ? placeholder rather than concatenated, so only the playlist
        // row whose _id equals listId is removed; a result of 0 shows no toast.
        final String where = "_id =? ";
        final String[] whereArgs = { String.valueOf(listId),};
        try {
            int result = mContext.getContentResolver().delete(uri, where, whereArgs);
            if (result > 0) {
                MusicUtils.showToast(mContext, R.string.delete_sucess);
            }
            if (DEBUG) {
                LogUtil.d(TAG, "onDeleteAction listId=" + listId + " listName=" + listName + " result=" + result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void bindView(View view, final Context context, Cursor cursor) {

        final TextView tvName = (TextView) view.findViewById(R.id.locallist_item_text);
        final View clickView = view.findViewById(R.id.locallist_item_click);
        final String listName = MusicHomeController.getPlayListName(cursor);
        final int listId = MusicHomeController.getPlayListId(cursor);

        tvName.setText(listName);

        // A new listener is set on every bind, so a recycled row captures the name and id of the
        // row it now shows, not the one it last displayed.
        clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenuController.Callback callback = new PopupMenuController.Callback() {
                    @Override
                    public void onPopupMenuItemSelected(PopupMenuController popupController, final int position,
                            int menuId) {
                        // Reporting happens before the local action, so the callback sees the list
                        // name and id for rename, clear and delete alike; unknown menu ids are
                        // reported but otherwise ignored.
                        onItemAction(menuId, listName, listId);

                        switch (menuId) {
                        case PopupMenuController.MENU_ID_LOCAL_LIST_RENAME:
                            onRenameAction(listId, listName);
                            break;

                        case PopupMenuController.MENU_ID_LOCAL_LIST_CLEAR:
                            onClearAction(listId, listName);
                            break;

                        case PopupMenuController.MENU_ID_LOCAL_LIST_DELETE:
                            onDeleteAction(listId, listName);
                            break;

                        default:
                            break;
                        }
                    }
                };
                // The popup is anchored to the tapped view and built from mContext rather than the
                // bind context.
                PopupMenuController.showLocalListPopupMenu(mContext, callback, v);

            }
        });

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflating with a null parent drops the root element's layout attributes, so the row
        // takes the list's default layout params.
        return mInflater.inflate(R.layout.ui_music_home_locallist_item, null);
    }
}
