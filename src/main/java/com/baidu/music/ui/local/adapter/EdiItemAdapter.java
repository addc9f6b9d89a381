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

import com.baidu.music.ui.local.EditFragment;
import com.ixderex.mp3.oemc.android.R;

/**
 * Rows of the edit screen (EditFragment): a check box, the title and the artist of a local track
 * or playlist member. The fragment starts its query on getQueryHandler(); the result becomes the
 * fragment's mLocalCursor and is handed to its init.
 */
public class EdiItemAdapter extends SimpleCursorAdapter {

    private EditFragment mFragment;
    private QueryHandler mQueryHandler;

    static class ViewHolder {
        CheckedTextView choice;
        TextView line1;
        TextView line2;
    }

    @SuppressWarnings("deprecation")
    public EdiItemAdapter(Context context, EditFragment fragment, int layout, Cursor cursor,
            String[] from, int[] to) {
        super(context, layout, cursor, from, to);
        mFragment = fragment;
        mQueryHandler = new QueryHandler(context.getContentResolver());
    }

    /**
     * Gives the adapter to the fragment again after its view was rebuilt.
     */
    public void setFragment(EditFragment fragment) {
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

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder vh = (ViewHolder) view.getTag();
        String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        if (title == null || title.length() == 0 || "<unknown>".equals(title)) {
            title = "未知歌曲";
        }
        String artist = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
        if (artist == null || artist.length() == 0 || "<unknown>".equals(artist)) {
            artist = "未知歌手";
        }
        vh.line1.setText(title);
        vh.line2.setText(artist);
        // Check states are kept by cursor row, which is the adapter position.
        boolean checked = mFragment != null && mFragment.isItemChecked(cursor.getPosition());
        vh.choice.setChecked(checked);
    }

    /**
     * Delivers the query to the fragment. A result arriving after the fragment is gone is closed.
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
