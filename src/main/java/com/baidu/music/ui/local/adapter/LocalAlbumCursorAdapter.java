package com.baidu.music.ui.local.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.music.common.bitmapfun.ImageFetcher;
import com.baidu.music.common.bitmapfun.ImageParam;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.widget.popup.PopupMenuController;
import com.baidu.music.ui.local.popupwindow.LocalPopWindow;
import com.ixderex.mp3.oemc.android.R;

/**
 * Rows of the albums tab: one per album of the album table (columns _id, album, number_of_tracks,
 * album_image, artist), with the album picture, the name, the song count and the artist. Albums
 * stored as "<unknown>" are shown, and reported to the listeners, as "未知专辑".
 */
public class LocalAlbumCursorAdapter extends CursorAdapter {

    private static final String UNKNOWN_ALBUM = "未知专辑";
    private static final String UNKNOWN_ARTIST = "未知歌手";

    private Context mContext;
    private LayoutInflater mInflater;
    private ImageFetcher mImageFetcher;
    private OnItemClickListener mOnItemClickListener;
    private OnMenuClickListener mOnMenuClickListener;
    private int mSortType = 0;

    public LocalAlbumCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public LocalAlbumCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    class ViewHolder {
        ImageView icon;
        TextView line1;
        TextView line2;
        TextView line3;
        ImageView play_indicator;
        ImageView arrowIcon;
        RelativeLayout mArrowContainer;
        RelativeLayout mItemContainer;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = mInflater.inflate(R.layout.local_list_item_5, null);
        ViewHolder vh = new ViewHolder();
        vh.icon = (ImageView) v.findViewById(R.id.local_list_item_5_icon);
        vh.line1 = (TextView) v.findViewById(R.id.local_list_item_5_line1);
        vh.line2 = (TextView) v.findViewById(R.id.local_list_item_5_line2);
        vh.line3 = (TextView) v.findViewById(R.id.local_list_item_5_line3);
        vh.play_indicator = (ImageView) v.findViewById(R.id.local_list_item_5_indicator1);
        vh.arrowIcon = (ImageView) v.findViewById(R.id.local_list_item_5_arrow);
        vh.mArrowContainer = (RelativeLayout) v.findViewById(R.id.local_list_item_arrow_container);
        vh.mItemContainer = (RelativeLayout) v.findViewById(R.id.local_list_filename);
        v.setTag(vh);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder vh = (ViewHolder) view.getTag();
        String album = cursor.getString(cursor.getColumnIndexOrThrow("album"));
        final String albumName = (StringUtils.isEmpty(album) || "<unknown>".equals(album))
                ? UNKNOWN_ALBUM : album;
        String artist = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
        String artistName = (StringUtils.isEmpty(artist) || "<unknown>".equals(artist))
                ? UNKNOWN_ARTIST : artist;
        int number = cursor.getInt(cursor.getColumnIndexOrThrow("number_of_tracks"));
        String imagePath = cursor.getString(cursor.getColumnIndexOrThrow("album_image"));

        vh.line1.setText(albumName);
        vh.line2.setText(new StringBuilder().append(number).append("首").toString());
        vh.line3.setVisibility(View.VISIBLE);
        vh.line3.setText(artistName);
        vh.play_indicator.setVisibility(View.INVISIBLE);
        vh.arrowIcon.setVisibility(View.VISIBLE);
        vh.icon.setVisibility(View.VISIBLE);
        loadAlbumImage(vh.icon, imagePath);

        // Listeners are set on every bind, since a recycled row showed another album before.
        vh.mItemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClicked(albumName);
                }
            }
        });
        final PopupWindowCallBack callback = new PopupWindowCallBack(albumName);
        vh.mArrowContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow(vh.mItemContainer, callback);
            }
        });
        vh.mItemContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showPopupWindow(vh.mItemContainer, callback);
                return true;
            }
        });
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

    private void showPopupWindow(View anchor, PopupWindowCallBack callback) {
        LocalPopWindow.showPlayAddToDeletePopupMenu(mContext, callback, anchor);
    }

    /**
     * Hands the chosen menu item, with the album of the row it was opened on, to
     * mOnMenuClickListener.
     */
    class PopupWindowCallBack implements PopupMenuController.Callback {
        private String mAlbum;

        public PopupWindowCallBack(String album) {
            mAlbum = album;
        }

        @Override
        public void onPopupMenuItemSelected(PopupMenuController popupController, int position,
                int menuId) {
            if (mOnMenuClickListener == null) {
                return;
            }
            switch (menuId) {
                case LocalPopWindow.MENU_ID_PLAY:
                    mOnMenuClickListener.onPlayClicked(mAlbum);
                    break;
                case LocalPopWindow.MENU_ID_LIST_ADDTO:
                    mOnMenuClickListener.onAddtoClicked(mAlbum);
                    break;
                case LocalPopWindow.MENU_ID_LIST_DELETE:
                    mOnMenuClickListener.onDeleteClicked(mAlbum);
                    break;
                default:
                    break;
            }
        }
    }

    public void setImageFetcher(ImageFetcher imageFetcher) {
        mImageFetcher = imageFetcher;
    }

    public void setSortType(int sortType) {
        mSortType = sortType;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        mOnMenuClickListener = listener;
    }

    public interface OnItemClickListener {
        public void onItemClicked(String albumName);
    }

    public interface OnMenuClickListener {
        public void onPlayClicked(String albumName);

        public void onAddtoClicked(String albumName);

        public void onDeleteClicked(String albumName);
    }
}
