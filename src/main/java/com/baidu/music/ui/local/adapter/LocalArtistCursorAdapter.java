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
import com.baidu.music.logic.image.ImageFileNameGenerator;
import com.baidu.music.ui.local.popupwindow.LocalPopWindow;
import com.ixderex.mp3.oemc.android.R;

/**
 * Rows of the artists tab: one per artist of the artist table (columns _id, artist,
 * number_of_tracks), with the artist's image when one is cached, the name and the song count.
 * Artists stored as "<unknown>" are shown, and reported to the listeners, as "未知歌手".
 */
public class LocalArtistCursorAdapter extends CursorAdapter {

    private static final String UNKNOWN_ARTIST = "未知歌手";

    private Context mContext;
    private LayoutInflater mInflater;
    private ImageFetcher mImageFetcher;
    private OnItemClickListener mOnItemClickListener;
    private OnMenuClickListener mOnMenuClickListener;
    private int mSortType = 0;

    public LocalArtistCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public LocalArtistCursorAdapter(Context context, Cursor c, int flags) {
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
        String artist = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
        final String artistName = getArtistName(artist);
        int number = cursor.getInt(cursor.getColumnIndexOrThrow("number_of_tracks"));

        vh.line1.setText(artistName);
        vh.line2.setText(new StringBuilder().append(number).append("首").toString());
        vh.line3.setVisibility(View.GONE);
        vh.play_indicator.setVisibility(View.INVISIBLE);
        vh.arrowIcon.setVisibility(View.VISIBLE);
        vh.icon.setVisibility(View.VISIBLE);
        loadArtistImage(vh.icon, artist);

        // Listeners are set on every bind, since a recycled row showed another artist before.
        vh.mItemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClicked(artistName);
                }
            }
        });
        final PopupWindowCallBack callback = new PopupWindowCallBack(artistName);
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

    private String getArtistName(String artist) {
        if (StringUtils.isEmpty(artist) || "<unknown>".equals(artist)) {
            return UNKNOWN_ARTIST;
        }
        return artist;
    }

    private void showPopupWindow(View anchor, PopupWindowCallBack callback) {
        LocalPopWindow.showPlayAddToDeletePopupMenu(mContext, callback, anchor);
    }

    /**
     * Hands the chosen menu item, with the artist of the row it was opened on, to
     * mOnMenuClickListener.
     */
    class PopupWindowCallBack implements PopupMenuController.Callback {
        private String mArtist;

        public PopupWindowCallBack(String artist) {
            mArtist = artist;
        }

        @Override
        public void onPopupMenuItemSelected(PopupMenuController popupController, int position,
                int menuId) {
            if (mOnMenuClickListener == null) {
                return;
            }
            switch (menuId) {
                case LocalPopWindow.MENU_ID_PLAY:
                    mOnMenuClickListener.onPlayClicked(mArtist);
                    break;
                case LocalPopWindow.MENU_ID_LIST_ADDTO:
                    mOnMenuClickListener.onAddtoClicked(mArtist);
                    break;
                case LocalPopWindow.MENU_ID_LIST_DELETE:
                    mOnMenuClickListener.onDeleteClicked(mArtist);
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
        public void onItemClicked(String artist);
    }

    public interface OnMenuClickListener {
        public void onPlayClicked(String artist);

        public void onAddtoClicked(String artist);

        public void onDeleteClicked(String artist);
    }
}
