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
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.widget.popup.PopupMenuController;
import com.baidu.music.ui.local.popupwindow.LocalPopWindow;
import com.ixderex.mp3.oemc.android.R;

/**
 * Rows of a tab that groups the local songs (by artist or by album): one per group, with its
 * picture, name and song count. A tap reports the group's name to the OnItemClickListener; the
 * arrow or a long press opens the play / add to / delete menu, whose choice goes with the name to
 * the OnMenuClickListener. Subclasses say which column names the group and what else a row shows.
 */
public abstract class LocalGroupCursorAdapter extends CursorAdapter {

    protected Context mContext;
    protected ImageFetcher mImageFetcher;
    private LayoutInflater mInflater;
    private OnItemClickListener mOnItemClickListener;
    private OnMenuClickListener mOnMenuClickListener;
    private int mSortType = 0;

    public LocalGroupCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public LocalGroupCursorAdapter(Context context, Cursor c, int flags) {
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

    /** The group's name as shown and reported to the listeners. */
    protected abstract String getName(Cursor cursor);

    /** Fills the third line and the picture of the row. */
    protected abstract void bindDetails(ViewHolder vh, Cursor cursor);

    /** Empty and "<unknown>" values read as the given name. */
    protected static String nameOr(String value, String unknown) {
        return (StringUtils.isEmpty(value) || "<unknown>".equals(value)) ? unknown : value;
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
        final String name = getName(cursor);
        int number = cursor.getInt(cursor.getColumnIndexOrThrow("number_of_tracks"));

        vh.line1.setText(name);
        vh.line2.setText(new StringBuilder().append(number).append("首").toString());
        vh.play_indicator.setVisibility(View.INVISIBLE);
        vh.arrowIcon.setVisibility(View.VISIBLE);
        vh.icon.setVisibility(View.VISIBLE);
        bindDetails(vh, cursor);

        // Listeners are set on every bind, since a recycled row showed another group before.
        vh.mItemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClicked(name);
                }
            }
        });
        final PopupWindowCallBack callback = new PopupWindowCallBack(name);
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

    private void showPopupWindow(View anchor, PopupWindowCallBack callback) {
        LocalPopWindow.showPlayAddToDeletePopupMenu(mContext, callback, anchor);
    }

    /**
     * Hands the chosen menu item, with the group of the row it was opened on, to
     * mOnMenuClickListener.
     */
    class PopupWindowCallBack implements PopupMenuController.Callback {
        private String mName;

        public PopupWindowCallBack(String name) {
            mName = name;
        }

        @Override
        public void onPopupMenuItemSelected(PopupMenuController popupController, int position,
                int menuId) {
            if (mOnMenuClickListener == null) {
                return;
            }
            switch (menuId) {
                case LocalPopWindow.MENU_ID_PLAY:
                    mOnMenuClickListener.onPlayClicked(mName);
                    break;
                case LocalPopWindow.MENU_ID_LIST_ADDTO:
                    mOnMenuClickListener.onAddtoClicked(mName);
                    break;
                case LocalPopWindow.MENU_ID_LIST_DELETE:
                    mOnMenuClickListener.onDeleteClicked(mName);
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
        public void onItemClicked(String name);
    }

    public interface OnMenuClickListener {
        public void onPlayClicked(String name);

        public void onAddtoClicked(String name);

        public void onDeleteClicked(String name);
    }
}
