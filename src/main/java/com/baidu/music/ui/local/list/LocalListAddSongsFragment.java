package com.baidu.music.ui.local.list;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.ui.local.adapter.BaseLocalListEditItemAdapter;
import com.baidu.music.ui.local.adapter.ListAddItemAdapter;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;

/**
 * Opened by the add button of a local playlist (EditActivity level EDIT_SEARCH_SONGS): lists every
 * local track to check, then adds the checked ones that are not yet in the playlist. The
 * arguments carry the playlist (playlist_id, playlist_name) and the songs it holds (select_ids).
 */
public class LocalListAddSongsFragment extends EditlistBaseFragment {

    @Override
    public String setBottomShowText() {
        return mRes.getString(R.string.add_string);
    }

    @Override
    public CharSequence setHeadTitleText() {
        return mRes.getString(R.string.title_add_to_playlist, mPlaylistName);
    }

    @Override
    public Cursor getTracksCursor(AsyncQueryHandler async, String filter) {
        mCursorCols = new String[] {
                "_id",
                "title",
                "title_key",
                "duration",
                "artist",
                "album",
                "_size",
                "data_from",
                "is_played"
        };
        return mLocalController.getTracksCursor(async, mCursorCols, filter);
    }

    /**
     * Checked rows are list positions, which are cursor rows here (the list has no header). Songs
     * the playlist already holds are skipped; with nothing new to add the screen just closes.
     */
    @Override
    public void confirmOperate() {
        if (mLocalCursor == null || mLocalCursor.getCount() == 0 || mCheckStates == null
                || mCheckStates.size() == 0) {
            MusicUtils.showToast(mContext, R.string.tips_choose_add_items);
            return;
        }
        int colidx;
        try {
            colidx = mLocalCursor.getColumnIndexOrThrow("_id");
        } catch (IllegalArgumentException ex) {
            return;
        }
        ArrayList<Long> ids = new ArrayList<Long>();
        for (int j = 0; j < mCheckStates.size(); j++) {
            int position = mCheckStates.keyAt(j);
            if (!mLocalCursor.moveToPosition(position)) {
                continue;
            }
            long id = mLocalCursor.getLong(colidx);
            if (!filterSelectedIds(id)) {
                ids.add(id);
            }
        }
        if (ids.size() == 0) {
            finish();
            return;
        }
        long[] newIds = new long[ids.size()];
        for (int i = 0; i < newIds.length; i++) {
            newIds[i] = ids.get(i);
        }
        LogController.createInstance(mContext).pvListClicked("pl2");
        if (mLocalPlaylistController.addToPlaylist(mContext, newIds, mPlaylistId)) {
            // Lists showing this playlist read it again.
            mContext.sendBroadcast(new Intent("locallist.changed"));
        }
        finish();
    }

    @Override
    public BaseLocalListEditItemAdapter getAdapterObject(Context context,
            EditlistBaseFragment currentactivity, int layout, Cursor cursor, String[] from,
            int[] to) {
        return new ListAddItemAdapter(context, currentactivity, layout, cursor, from, to);
    }

    @Override
    public boolean needDrag() {
        return false;
    }
}
