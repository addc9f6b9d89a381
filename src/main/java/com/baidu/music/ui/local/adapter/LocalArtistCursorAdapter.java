package com.baidu.music.ui.local.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;

import com.baidu.music.common.bitmapfun.ImageParam;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.image.ImageFileNameGenerator;
import com.ixderex.mp3.oemc.android.R;

/**
 * Rows of the artists tab: one per artist of the artist table (columns _id, artist,
 * number_of_tracks), with the artist's image when one is cached, the name and the song count.
 * Artists stored as "<unknown>" are shown, and reported to the listeners, as "未知歌手".
 */
public class LocalArtistCursorAdapter extends LocalGroupCursorAdapter {

    private static final String UNKNOWN_ARTIST = "未知歌手";

    public LocalArtistCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    public LocalArtistCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    @Override
    protected String getName(Cursor cursor) {
        return nameOr(cursor.getString(cursor.getColumnIndexOrThrow("artist")), UNKNOWN_ARTIST);
    }

    @Override
    protected void bindDetails(ViewHolder vh, Cursor cursor) {
        vh.line3.setVisibility(View.GONE);
        loadArtistImage(vh.icon, cursor.getString(cursor.getColumnIndexOrThrow("artist")));
    }

    /**
     * The artist's image is read from the image cache under the artist's local image name; without
     * a fetcher or a cached image the default artist picture is shown.
     */
    private void loadArtistImage(ImageView icon, String artist) {
        if (mImageFetcher == null || StringUtils.isEmpty(artist) || "<unknown>".equals(artist)) {
            icon.setImageResource(R.drawable.default_artist_list);
            return;
        }
        ImageParam param = new ImageParam(null, ImageFileNameGenerator.getLocalImageName(artist), 0);
        param.setDefaultResDrawableId(R.drawable.default_artist_list);
        mImageFetcher.loadImage(param, icon);
    }

    public interface OnItemClickListener extends LocalGroupCursorAdapter.OnItemClickListener {
    }

    public interface OnMenuClickListener extends LocalGroupCursorAdapter.OnMenuClickListener {
    }
}
