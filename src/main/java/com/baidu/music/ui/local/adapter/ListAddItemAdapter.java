package com.baidu.music.ui.local.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.baidu.music.ui.local.list.EditlistBaseFragment;

/**
 * Rows of the list of local tracks to add to a playlist. A row's box shows whether its position is
 * checked in the fragment, including the tracks already in the playlist.
 */
public class ListAddItemAdapter extends BaseLocalListEditItemAdapter {

    public ListAddItemAdapter(Context context, EditlistBaseFragment fragment, int layout,
            Cursor cursor, String[] from, int[] to) {
        super(context, fragment, layout, cursor, from, to);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder vh = (ViewHolder) view.getTag();
        vh.line1.setText(getTitle(cursor));
        vh.line2.setText(getArtist(cursor));
        // The list has no header rows, so the cursor row is the list position the checks use.
        boolean checked = mFragment != null && mFragment.isItemChecked(cursor.getPosition());
        vh.choice.setChecked(checked);
    }
}
