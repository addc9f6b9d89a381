package com.baidu.music.ui.local.adapter;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.ixderex.mp3.oemc.android.R;
import com.baidu.music.ui.local.list.EditlistBaseFragment;

/**
 * Rows of a multi-select list of local tracks (EditlistBaseFragment): a check box, the title and
 * the artist. The fragment starts its track query on getQueryHandler(); the result becomes the
 * fragment's mLocalCursor and is handed to its init, which puts it into this adapter.
 */
public abstract class BaseLocalListEditItemAdapter extends SimpleCursorAdapter {

    protected EditlistBaseFragment mFragment;
    protected Context mContext;
    private QueryHandler mQueryHandler;

    protected static class ViewHolder {
        CheckedTextView choice;
        TextView line1;
        TextView line2;
    }

    @SuppressWarnings("deprecation")
    public BaseLocalListEditItemAdapter(Context context, EditlistBaseFragment fragment, int layout,
            Cursor cursor, String[] from, int[] to) {
        super(context, layout, cursor, from, to);
        mContext = context;
        mFragment = fragment;
        mQueryHandler = new QueryHandler(context.getContentResolver());
    }

    /**
     * Gives the adapter to the fragment again after its view was rebuilt.
     */
    public void setActivity(EditlistBaseFragment fragment) {
        mFragment = fragment;
    }

    public AsyncQueryHandler getQueryHandler() {
        return mQueryHandler;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = super.newView(context, cursor, parent);
        ViewHolder vh = new ViewHolder();
        vh.choice = (CheckedTextView) v.findViewById(R.id.edit_item_choice);
        vh.line1 = (TextView) v.findViewById(R.id.edit_item_line1);
        vh.line2 = (TextView) v.findViewById(R.id.edit_item_line2);
        v.setTag(vh);
        return v;
    }

    /**
     * "<unknown>" and empty titles read "未知歌曲".
     */
    protected String getTitle(Cursor cursor) {
        String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        if (title == null || title.length() == 0 || "<unknown>".equals(title)) {
            return "未知歌曲";
        }
        return title;
    }

    /**
     * "<unknown>" and empty artists read "未知歌手".
     */
    protected String getArtist(Cursor cursor) {
        String artist = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
        if (artist == null || artist.length() == 0 || "<unknown>".equals(artist)) {
            return "未知歌手";
        }
        return artist;
    }

    /**
     * Delivers the tracks query to the fragment. A result arriving after the fragment let the
     * adapter go is closed.
     */
    class QueryHandler extends AsyncQueryHandler {

        QueryHandler(ContentResolver res) {
            super(res);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (mFragment == null || mFragment.getActivity() == null) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            mFragment.mLocalCursor = cursor;
            mFragment.init(cursor);
        }
    }
}
