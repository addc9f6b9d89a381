/*
 * Binds rows of a media-store audio cursor (title, artist, _id) into song list items and routes
 * taps to callbacks. A tap on the item passes the song id to OnItemClickListener. A tap on the
 * arrow or a long press opens a popup menu built by AllSongListPopupWindow. Its
 * PopupWindowCallBack finds the song again in the current cursor with moveToSong, then hands the
 * choice to OnMenuClickListener or the favorite listener. bindView also compares each row's id
 * against mShowMenuId to show or hide the inline menu, and asks MusicPlayServiceController whether
 * the song is playing or paused to pick text colors.
 */
package com.baidu.music.ui.local.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.widget.popup.PopupMenuController;
import com.baidu.music.logic.favorites.FavoriteController;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.ui.local.popupwindow.LocalPopwindowListener;
import com.ixderex.mp3.oemc.android.R;

/**
 * 本地歌曲Activity歌曲列表适配器
 */
public class LocalSongListAdapter extends CursorAdapter
{
    private static final String TAG = "LocalSongsCursorAdapter";
    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * Handles the favorite menu item; it is built once per adapter and shared by every row's popup
     * callback.
     */
    private LocalPopwindowListener mFavListener;
    /**
     * Starts at -1; bindView compares each row's _id against it to decide whether that row's
     * inline menu is shown.
     */
    private long mShowMenuId = -1;

    // 回调接口的变量
    private OnMenuClickListener mOnMenuClickListener;
    /**
     * Both callback fields may stay null; every use checks for null first, so an adapter without
     * listeners simply ignores those taps.
     */
    private OnItemClickListener mOnItemClickListener;

    /**
     * This constructor also creates the favorite listener that the popup's favorite item needs.
     */
    public LocalSongListAdapter(Context context, Cursor c, int flags)
    {
        super(context, c, flags);
        mContext = context;
        // The inflater is fetched once here and reused by newView for every row.
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFavListener = new LocalPopwindowListener(context);
    }

    /**
     * This constructor also creates the favorite listener that the popup's favorite item needs.
     */
    public LocalSongListAdapter(Context context, Cursor c, boolean autoRequery)
    {
        super(context, c, autoRequery);
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFavListener = new LocalPopwindowListener(context);
    }

    /**
     * Called for each row with the cursor already moved to it, so the reads below take the row
     * being bound; views are recycled, so every listener and color is set again here rather than
     * left over from an earlier row.
     */
    @Override
    public void bindView(final View view, Context context, final Cursor cursor)
    {
        final ViewHolder vh = (ViewHolder) view.getTag();

        // Columns are looked up by name on each bind; getColumnIndexOrThrow throws
        // IllegalArgumentException if the cursor's projection lacks title, artist or _id.
        final String name = cursor.getString(cursor
                .getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
        String artist = cursor.getString(cursor
                .getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
        final long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));

        // 点击listitem，播放歌曲
        vh.itemContainer.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The listener is read when the click happens, not at bind time, so a listener set
                // after binding still receives the id.
                if (mOnItemClickListener != null)
                {
                    mOnItemClickListener.onItemClicked(id);
                }

            }
        });

        // The row position and the song id are captured. When a menu item is picked, the cursor
        // row holding that id is read, even if it has moved to another position.
        final PopupWindowCallBack callback = new PopupWindowCallBack(cursor.getPosition());
        // mId stays -1 until set here, and moveToSong matches rows against this value.
        callback.mId = id;

        // 点击更多图标弹出收藏，添加到，设置铃声，删除菜单
        vh.mArrowContainer.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The popup is anchored to the item container rather than the arrow, so arrow tap
                // and long press place it the same way.
                showPopupWindow(vh.itemContainer, callback, id);
            }
        });

        // 长按listitem，弹出收藏，添加到，设置铃声，删除菜单
        vh.itemContainer.setOnLongClickListener(new View.OnLongClickListener()
        {

            @Override
            public boolean onLongClick(View v)
            {
                showPopupWindow(vh.itemContainer, callback, id);

                // Returning true consumes the long press, so the click listener above does not
                // also start playback.
                return true;
            }
        });

        // Rows for other songs get their inline menu collapsed and the hint arrow reset, clearing
        // state a recycled view may carry from the expanded song.
        if (mShowMenuId != id)
        {
            if (vh.mMenuLayout.getVisibility() == View.VISIBLE)
            {
                vh.mMenuLayout.setVisibility(View.GONE);
                vh.hint.setImageResource(R.drawable.ic_playlist_hint);
            }
        }

        // The row matching mShowMenuId gets its inline menu shown with the upward hint; visibility
        // is changed only when it differs, so the image is not reset on every bind.
        if (mShowMenuId == id)
        {
            if (vh.mMenuLayout.getVisibility() == View.GONE)
            {
                vh.mMenuLayout.setVisibility(View.VISIBLE);
                mShowMenuId = id;
                vh.hint.setImageResource(R.drawable.ic_playlist_hint_up);
            }
        }

        vh.line1.setText(name);

        String displayArtiet = artist;
        // An empty artist or the media store's unknown marker both show a fixed placeholder label.
        boolean unknownArtist = StringUtils.isEmpty(artist) || artist.equals(MediaStore.UNKNOWN_STRING);
        if (unknownArtist)
        {
            displayArtiet = "未知歌手";
        }
        vh.line2.setText(displayArtiet);

        // Playing and paused look the same: indicator shown and highlight color. The else branch
        // restores the default title and subtitle colors and hides the indicator with INVISIBLE,
        // which keeps its layout space.
        boolean isPause = MusicPlayServiceController.isLocalPaused(id);
        boolean isPlaying = MusicPlayServiceController.isLocalPlaying(id);
        if (isPlaying)
        {
            vh.mPlayStatus_indicator.setVisibility(View.VISIBLE);
            ColorStateList textColor = mContext.getResources().getColorStateList(
                    R.color.music_play_status_text);
            vh.line1.setTextColor(textColor);
            vh.line2.setTextColor(textColor);

        } else if (isPause)
        {
            vh.mPlayStatus_indicator.setVisibility(View.VISIBLE);
            ColorStateList textColor = mContext.getResources().getColorStateList(
                    R.color.music_play_status_text);
            vh.line1.setTextColor(textColor);
            vh.line2.setTextColor(textColor);
        } else
        {
            ColorStateList textColor = mContext.getResources().getColorStateList(
                    R.color.list_item_title_color);
            vh.line1.setTextColor(textColor);
            textColor = mContext.getResources().getColorStateList(
                    R.color.list_item_tip_color);
            vh.line2.setTextColor(textColor);
            vh.mPlayStatus_indicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Inflates one row and caches its child views in a ViewHolder tag, which bindView reads back
     * instead of searching the view tree on each bind.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        View v = mInflater.inflate(R.layout.local_song_item_layout, null);
        ViewHolder vh = new ViewHolder();
        vh.line1 = (TextView) v.findViewById(R.id.local_list_item_2_line1);

        vh.line2 = (TextView) v.findViewById(R.id.local_list_item_2_line2);

        vh.mPlayStatus_indicator = v.findViewById(R.id.play_song_indicater);

        vh.hint = (ImageView) v.findViewById(R.id.local_list_item_2_arrow);

        vh.itemContainer = (RelativeLayout) v.findViewById(R.id.local_list_item_name_container);

        vh.mMenuLayout = (LinearLayout) v.findViewById(R.id.local_list_click_menu);

        vh.mAddToContainer = (LinearLayout) v.findViewById(R.id.local_list_addto);
        vh.mSetRingtoneContainer = (LinearLayout) v.findViewById(R.id.local_list_setring);
        vh.mDeleteContainer = (LinearLayout) v.findViewById(R.id.local_list_delete);

        vh.mPlayName = (TextView) v.findViewById(R.id.local_list_play_name);

        vh.mAddToName = (TextView) v.findViewById(R.id.local_list_addto_name);

        vh.mFilterName = (TextView) v.findViewById(R.id.local_list_filter_name);

        vh.mArrowContainer = (RelativeLayout) v.findViewById(R.id.local_list_item_arrow_container);

        v.setTag(vh);

        return v;
    }

    /**
     * dbid is the song _id; the popup uses it to decide whether the favorite item shows as already
     * favorited.
     */
    private void showPopupWindow(View view, PopupWindowCallBack callback, long dbid)
    {
        AllSongListPopupWindow.showAddToSetRingDeletePopupMenu(mContext, callback, view, dbid);
    }

    /**
     * Filled once per row by newView and read back by bindView through the view tag.
     */
    static class ViewHolder
    {
        TextView line1;
        TextView line2;
        ImageView hint;
        RelativeLayout itemContainer;
        LinearLayout mMenuLayout;
        LinearLayout mAddToContainer;
        LinearLayout mSetRingtoneContainer;
        LinearLayout mDeleteContainer;
        TextView mPlayName;
        TextView mAddToName;
        TextView mFilterName;
        RelativeLayout mFileName;
        RelativeLayout mArrowContainer;
        View mPlayStatus_indicator;
    }

    /**
     * Moves the cursor to the song with this _id: the row at position when it still holds it,
     * else the row it has moved to. False when the song is no longer in the cursor.
     */
    static boolean moveToSong(Cursor cursor, int position, long id)
    {
        int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
        // moveToPosition returns false for a position outside the cursor, which sends that case to
        // the scan as well.
        if (cursor.moveToPosition(position) && cursor.getLong(idColumn) == id)
        {
            return true;
        }
        // Example: ids [5, 7, 9] are captured with position 1 and id 7. After 5 is deleted the
        // cursor holds [7, 9] and position 1 holds 9, so the scan from before the first row finds
        // 7 at position 0. On false the cursor is left past the last row.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext())
        {
            if (cursor.getLong(idColumn) == id)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * [弹出菜单项点击之后的操作]
     */
    class PopupWindowCallBack implements PopupMenuController.Callback
    {
        /**
         * Row position when the popup was opened; it is only a first guess, since moveToSong
         * checks the id stored beside it.
         */
        private int mPosition;
        private long mId = -1;

        public PopupWindowCallBack(int position)
        {
            mPosition = position;
        }

        @Override
        public void onPopupMenuItemSelected(PopupMenuController popupController, int position,
                int menuId)
        {
            // getCursor returns the adapter's current cursor, which may have been swapped or
            // requeried since this row was bound.
            Cursor cursor = getCursor();

            // If the song is no longer in the cursor, the menu choice is dropped and no listener
            // is called.
            if (!moveToSong(cursor, mPosition, mId))
            {
                return;
            }

            final long id = mId;

            // menuId is one of the ids added in addAddToSetRingDeletePopupMenuItems; any other
            // value matches no case and does nothing.
            switch (menuId)
            {
            // 添加到
                case AllSongListPopupWindow.MENU_ID_LIST_ADDTO:
                    if (mOnMenuClickListener != null)
                    {
                        mOnMenuClickListener.onAddtoClicked(id);
                    }
                    break;

                // 设置铃声
                case AllSongListPopupWindow.MENU_ID_LIST_SETRING:
                    if (mOnMenuClickListener != null)
                    {
                        mOnMenuClickListener.onSetRingtoneClicked(id);
                    }
                    break;

                case AllSongListPopupWindow.MENU_ID_LIST_DELETE:
                    if (mOnMenuClickListener != null)
                    {
                        // Title and artist are read from the row moveToSong located, so the delete
                        // listener gets the labels of the song being deleted, with placeholders
                        // for empty values.
                        String displayname = cursor.getString(cursor.getColumnIndexOrThrow(
                                MediaStore.Audio.Media.TITLE));

                        if (displayname == null || displayname.length() == 0)
                        {
                            displayname = "未知歌曲";
                        }
                        String artistName = cursor.getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                        if (artistName == null || artistName.length() == 0
                                || artistName.equals(MediaStore.UNKNOWN_STRING))
                        {
                            artistName = "未知歌手";
                        }
                        // 删除
                        mOnMenuClickListener.onDeleteClicked(id, displayname, artistName);
                    }
                    break;

                // Favorite goes to mFavListener, which the constructors always set, so it works
                // even when no menu listener is registered.
                case AllSongListPopupWindow.MENU_ID_LIST_FAV:
                    if (mFavListener != null)
                    {
                        mFavListener.itemFavClicked(mContext, id, null);
                    }
                    break;

            }
        }
    }

    /**
     * [定义一个popupwindow]
     */
    static class AllSongListPopupWindow
    {
        // 添加到 设置铃声 删除 收藏
        public static final int MENU_ID_LIST_ADDTO = 113;
        public static final int MENU_ID_LIST_SETRING = 114;
        public static final int MENU_ID_LIST_DELETE = 115;
        public static final int MENU_ID_LIST_FAV = 116;

        /**
         * 显示收藏、添加到、设置铃声、删除的popupmenu
         * @param context
         * @param callback
         * @param anchor
         * @param dbid
         */
        public static void showAddToSetRingDeletePopupMenu(Context context,
                PopupMenuController.Callback callback, View anchor, long dbid)
        {
            boolean isFav = false;
            LocalController controller=new LocalController(context);

            // A new LocalController is built on each call; the favorite check runs only when a
            // file is found for dbid, otherwise the item shows as not favorited.
            BaiduMp3MusicFile bmmf = controller.getBaiduMp3FileByMusicInfoId(dbid);
            // 增加favs收藏的判断，onlineid和songdbid 都可能是外部收藏的。
            isFav = bmmf != null && FavoriteController.isFaved(context, bmmf.mId_1, dbid);

            // All items are added before showPopup, so the menu is complete when it appears, in
            // the order favorite, add to, ringtone, delete.
            PopupMenuController pmc = new PopupMenuController(context, callback);
            addAddToSetRingDeletePopupMenuItems(pmc, isFav);
            pmc.showPopup(anchor);
        }

        private static void addAddToSetRingDeletePopupMenuItems(PopupMenuController pmc, boolean isFav)
        {
            // A null controller adds nothing.
            if (pmc != null)
            {
                // Only the favorite item's label and icon depend on isFav; its menu id is the same
                // either way, so the callback handles both states alike.
                if (isFav)
                {
                    pmc.addMenuItem(MENU_ID_LIST_FAV, R.string.popup_item_favorite_already,
                            R.drawable.ic_list_popup_fav_on);
                }
                else
                {
                    pmc.addMenuItem(MENU_ID_LIST_FAV, R.string.popup_item_favorite_add,
                            R.drawable.ic_list_popup_fav);
                }
                pmc.addMenuItem(MENU_ID_LIST_ADDTO, R.string.popup_item_add_to,
                        R.drawable.ic_list_dropdown_plus_press);
                pmc.addMenuItem(MENU_ID_LIST_SETRING, R.string.popup_item_set_ringtone,
                        R.drawable.ic_list_dropdown_bell_press);
                pmc.addMenuItem(MENU_ID_LIST_DELETE, R.string.popup_item_delete,
                        R.drawable.ic_list_dropdown_delete_press);
            }
        }
    }

    /**
     * [菜单点击事件的接口]
     */
    public interface OnMenuClickListener
    {
        /**
         * Each method receives the song's media-store _id.
         */
        void onAddtoClicked(long id);

        void onSetRingtoneClicked(long id);

        /**
         * name and artist arrive already replaced by placeholder labels when empty or unknown.
         */
        void onDeleteClicked(long id, String name, String artist);
    }

    /**
     * [长按事件的接口]
     */
    public interface OnItemLongClickListener
    {
        void onItemLongClicked();
    }

    /**
     * [单击的接口]
     */
    public interface OnItemClickListener
    {
        /**
         * id is the _id of the tapped row, captured when that row was bound.
         */
        void onItemClicked(long id);
    }

    // 菜单点击事件
    public void setOnMenuClickListener(OnMenuClickListener listener)
    {
        // Takes effect for rows already bound too, because the field is read when a tap is
        // handled.
        mOnMenuClickListener = listener;
    }

    // 一般点击事件
    public void setOnItemClickListener(OnItemClickListener listener)
    {
        mOnItemClickListener = listener;
    }
}
