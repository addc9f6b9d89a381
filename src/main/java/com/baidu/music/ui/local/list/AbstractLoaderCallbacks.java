package com.baidu.music.ui.local.list;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.baidu.music.common.utils.LogUtil;

/**
 * Loader callbacks of a local tab. The tab builds the cursor loader; a finished load goes to
 * onDataChanged when it holds rows and to onNoData when it is empty, and a reset loader to
 * onDataReseted.
 */
public abstract class AbstractLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "AbstractLoaderCallbacks";

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return createCursorLoader();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data == null || data.getCount() == 0) {
            LogUtil.d(TAG, "onLoadFinished, " + getEmptyText());
            onNoData();
        } else {
            onDataChanged(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        onDataReseted();
    }

    protected abstract CursorLoader createCursorLoader();

    /** What the tab calls an empty result, e.g. "本地歌曲为空". */
    protected abstract String getEmptyText();

    /** A load with at least one row. */
    protected abstract void onDataChanged(Cursor data);

    /** The loader was reset; its cursor is about to be closed. */
    protected abstract void onDataReseted();

    /** A load with no rows. */
    protected abstract void onNoData();
}
