package com.baidu.music.ui.local.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;

import com.baidu.music.common.bitmapfun.ImageParam;
import com.baidu.music.common.utils.StringUtils;
import com.ixderex.mp3.oemc.android.R;

/**
 * Rows of the albums tab: one per album of the album table (columns _id, album, number_of_tracks,
 * album_image, artist), with the album picture, the name, the song count and the artist. Albums
 * stored as "<unknown>" are shown, and reported to the listeners, as "未知专辑".
 */
public class LocalAlbumCursorAdapter extends LocalGroupCursorAdapter {

    private static final String UNKNOWN_ALBUM = "未知专辑";
    private static final String UNKNOWN_ARTIST = "未知歌手";

    public LocalAlbumCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    public LocalAlbumCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    @Override
    protected String getName(Cursor cursor) {
        return nameOr(cursor.getString(cursor.getColumnIndexOrThrow("album")), UNKNOWN_ALBUM);
    }

    @Override
    protected void bindDetails(ViewHolder vh, Cursor cursor) {
        vh.line3.setVisibility(View.VISIBLE);
        vh.line3.setText(nameOr(cursor.getString(cursor.getColumnIndexOrThrow("artist")), UNKNOWN_ARTIST));
        loadAlbumImage(vh.icon, cursor.getString(cursor.getColumnIndexOrThrow("album_image")));
    }

    /**
     * album_image holds the path of the picture found for the album; without a fetcher or a path
     * the default album picture is shown.
     */
    private void loadAlbumImage(ImageView icon, String imagePath) {
        if (mImageFetcher == null || StringUtils.isEmpty(imagePath)) {
            icon.setImageResource(R.drawable.default_album_list);
            return;
        }
        ImageParam param = new ImageParam(null, imagePath, 0);
        param.setLocalPath(imagePath);
        param.setDefaultResDrawableId(R.drawable.default_album_list);
        mImageFetcher.loadImage(param, icon);
    }

    public interface OnItemClickListener extends LocalGroupCursorAdapter.OnItemClickListener {
    }

    public interface OnMenuClickListener extends LocalGroupCursorAdapter.OnMenuClickListener {
    }
}
