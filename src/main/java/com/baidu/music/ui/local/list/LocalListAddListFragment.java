package com.baidu.music.ui.local.list;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;

import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.ui.local.adapter.BaseLocalListEditItemAdapter;
import com.baidu.music.ui.local.adapter.ListAddItemAdapter;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;

/**
 * Adds checked local tracks to the playlist mPlaylistId, passed with the arguments.
 */
public class LocalListAddListFragment extends EditlistBaseFragment {
    
    public static LocalListAddListFragment newInstance(
            int initPage) {
        LocalListAddListFragment f = new LocalListAddListFragment();
        Bundle args = new Bundle();
        // The Bundle attached here is what EditlistBaseFragment.onCreate reads.
        f.setArguments(args);
        return f;
    }

    @Override
    public String setBottomShowText() {
        // Called from onCreate, after mRes has been set.
        return mRes.getString(R.string.add_string);
    }

    @Override
    public Cursor getTracksCursor(AsyncQueryHandler async, String filter) {
        // Rebuilt on each query. confirmOperate depends on "_id" being present.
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

    @Override
    public void confirmOperate() {
        // An empty list leaves with the same toast as a completed add.
        if (mLocalCursor == null || mLocalCursor.getCount() == 0) {
            MusicUtils.showToast(mContext, mRes
                    .getString(R.string.create_playlist_success));
            finish();
            return;
        }

        if (mCheckStates == null) {
            MusicUtils.showToast(mContext, mRes
                    .getString(R.string.create_playlist_success));
            finish();
            return;
        }
        SparseBooleanArray booleanArray = mCheckStates;

        // mCheckStates holds only checked positions, so size() is the checked count and keyAt(j)
        // gives each position.
        int size = booleanArray.size();
        long[] selectedID = new long[size];
        ArrayList<Long> ids = new ArrayList<Long>();
        int colidx = -1;
        try {
            colidx = mLocalCursor
                    .getColumnIndexOrThrow("_id");
        } catch (IllegalArgumentException ex) {
            // Without an _id column, this returns without a toast and without finishing.
            return;
        }
        int alreadyAddNum = 0;
        if (size == 0) {
            MusicUtils.showToast(mContext, mRes
                    .getString(R.string.create_playlist_success));
            finish();
            return;
        }
        for (int j = 0; j < size; j++) {
            int position = booleanArray.keyAt(j);
            // Keys are list positions and are used directly as cursor rows; this list has no
            // header views, only a footer.
            mLocalCursor.moveToPosition(position);
            selectedID[j] = mLocalCursor.getLong(colidx);
            boolean find = false;
            if (mSelectIds != null && mSelectIds.length != 0) {
                for (int i = 0; i < mSelectIds.length; i++) {
                    if (selectedID[j] == mSelectIds[i]) {
                        find = true;
                        // Counts checked tracks that are already in the playlist.
                        alreadyAddNum++;
                    }
                }
            }

            if (!find) {
                ids.add(selectedID[j]);
            }

        }
        // If every checked track is already in the playlist, this finishes without adding
        // anything.
        if (ids.size() == 0) {
            MusicUtils.showToast(mContext, mRes
                    .getString(R.string.create_playlist_success));
            finish();
            return;
        }

        LogController.createInstance(mContext).pvListClicked("pl2");
        mLocalPlaylistController.addToPlaylist(mContext, selectedID, mPlaylistId);
        finish();
    }

    @Override
    public CharSequence setHeadTitleText() {
        return mRes.getString(R.string.title_add_to_playlist, mPlaylistName);
    }

    @Override
    public BaseLocalListEditItemAdapter getAdapterObject(
            Context context, EditlistBaseFragment currentactivity,
            int layout, Cursor cursor, String[] from, int[] to) {
         return new ListAddItemAdapter(context, currentactivity,
                layout, cursor, from, to);
    }

    @Override
    public boolean needDrag() {
        return false;
    }
    
    @Override
    public void onStorageChange(boolean mounted, Bundle data) {
        super.onStorageChange(mounted, data);
    }
    
}
