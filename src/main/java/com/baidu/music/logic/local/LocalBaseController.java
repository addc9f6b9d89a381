package com.baidu.music.logic.local;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.baidu.music.common.utils.LogUtil;

/**
 * Base of the local library controllers: the context and the provider query they share.
 */
public class LocalBaseController {
    private static final String TAG = "LocalBaseController";

    protected Context mContext;

    public LocalBaseController(Context context) {
        mContext = context;
    }

    /**
     * Queries the content resolver; null when the query fails. The caller closes the cursor.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return query(uri, projection, selection, selectionArgs, sortOrder, 0);
    }

    /**
     * As query, with at most limit rows (passed to the provider as its "limit" parameter); 0 or
     * less means no limit.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder, int limit) {
        if (mContext == null || uri == null) {
            return null;
        }
        if (limit > 0) {
            uri = uri.buildUpon().appendQueryParameter("limit", String.valueOf(limit)).build();
        }
        try {
            return mContext.getContentResolver().query(uri, projection, selection, selectionArgs,
                    sortOrder);
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "query " + uri + " failed", e);
            return null;
        }
    }
}
