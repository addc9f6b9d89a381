/*
 * Binds each member row of a local playlist, wires its taps, and tracks the single popup menu that
 * may be open and the list view the rows were last drawn into. bindView stores each row's cursor
 * position in its ViewHolder, and getView remembers the parent list, so longClickItem can later
 * find a visible row by position. showMenu first dismisses any open menu, builds a four-entry menu
 * for the row's music_id and keeps it in mPopupMenu, which isMenuShow and hideMenu read. A menu
 * choice clears mPopupMenu and forwards the row position to mCallback; the favourite entry goes to
 * mFavListener with the music_id instead.
 */
package com.baidu.music.ui.local.adapter;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.baidu.music.common.widget.popup.PopupMenu;
import com.baidu.music.common.widget.popup.PopupMenuController;
import com.baidu.music.logic.favorites.FavoriteController;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.ui.local.list.LocalListFragment;
import com.baidu.music.ui.local.popupwindow.LocalPopWindow;
import com.baidu.music.ui.local.popupwindow.LocalPopwindowListener;
import com.ixderex.mp3.oemc.android.R;

/**
 * Rows of a local playlist (LocalListFragment): title, artist and a mark on the song that is
 * playing. Tapping a row plays the playlist from it; its arrow or a long press opens the menu
 * (favourite, add to, ringtone, remove from the playlist). Row actions go to the fragment's
 * Callback with the row's cursor position. The fragment starts the members query on
 * getQueryHandler(); the result becomes its mLocalCursor and is handed to its init.
 */
public class ListItemAdapter extends SimpleCursorAdapter {

    private Context mContext;
    private LocalListFragment mFragment;
    /**
     * May be null; every forward to it checks first, so rows still draw without a callback, and
     * their taps and menu choices other than favourite do nothing.
     */
    private LocalListFragment.Callback mCallback;
    private QueryHandler mQueryHandler;
    /**
     * Receives the favourite entry, which works from the music_id rather than the row position.
     */
    private LocalPopwindowListener mFavListener;
    /** The menu open on a row, null when none is. */
    private PopupMenu mPopupMenu;
    /** The list the rows were last handed to, to find a row's view by position. */
    private ViewGroup mParent;

    static class ViewHolder {
        RelativeLayout itemContainer;
        RelativeLayout arrowContainer;
        TextView line1;
        TextView line2;
        ImageView playIndicator;
        /**
         * Cursor position the row was last bound to. Views are recycled, so longClickItem matches
         * on this value rather than on a child's index in the list.
         */
        int position;
    }

    @SuppressWarnings("deprecation")
    public ListItemAdapter(Context context, LocalListFragment fragment, int layout, Cursor cursor,
            String[] from, int[] to, LocalListFragment.Callback callback) {
        super(context, layout, cursor, from, to);
        mContext = context;
        mFragment = fragment;
        mCallback = callback;
        mQueryHandler = new QueryHandler(context.getContentResolver());
        mFavListener = new LocalPopwindowListener(context);
    }

    public AsyncQueryHandler getQueryHandler() {
        return mQueryHandler;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Refreshed on every call so longClickItem scans the list that is currently on screen; it
        // stays null until the first row is drawn.
        mParent = parent;
        return super.getView(position, convertView, parent);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = super.newView(context, cursor, parent);
        ViewHolder vh = new ViewHolder();
        vh.itemContainer = (RelativeLayout) v.findViewById(R.id.local_list_item_name_container);
        vh.arrowContainer = (RelativeLayout) v.findViewById(R.id.local_list_item_arrow_container);
        vh.line1 = (TextView) v.findViewById(R.id.local_line1);
        vh.line2 = (TextView) v.findViewById(R.id.local_line2);
        vh.playIndicator = (ImageView) v.findViewById(R.id.local_play_indicator);
        v.setTag(vh);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder vh = (ViewHolder) view.getTag();
        // Captured as a final local so the listeners below report the position this row was bound
        // with, even after the shared cursor moves to bind other rows.
        final int position = cursor.getPosition();
        vh.position = position;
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

        // Members point at their song through music_id; that is the id the player knows.
        final long musicId = cursor.getLong(cursor.getColumnIndexOrThrow("music_id"));
        ColorStateList color1;
        ColorStateList color2;
        // Playing and paused songs both get the mark and the play-status colour for both lines.
        // The check uses music_id, so a song added to the playlist twice marks both rows.
        if (mFragment != null && (mFragment.isPlaying(musicId) || mFragment.isPaused(musicId))) {
            vh.playIndicator.setVisibility(View.VISIBLE);
            color1 = color2 = mContext.getResources().getColorStateList(R.color.music_play_status_text);
        } else {
            vh.playIndicator.setVisibility(View.INVISIBLE);
            color1 = mContext.getResources().getColorStateList(R.color.list_item_title_color);
            color2 = mContext.getResources().getColorStateList(R.color.list_item_tip_color);
        }
        vh.line1.setTextColor(color1);
        vh.line2.setTextColor(color2);

        // Listeners are replaced on every bind, since a recycled view previously showed another
        // row's position and music_id.
        vh.itemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.itemPlayClicked(position, v);
                }
            }
        });
        vh.arrowContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(vh.itemContainer, position, musicId);
            }
        });
        vh.itemContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showMenu(vh.itemContainer, position, musicId);
                return true;
            }
        });
    }

    /**
     * Opens the menu of the row at position (a cursor position) when that row is on screen.
     */
    public void longClickItem(int position, long id) {
        if (mParent == null) {
            return;
        }
        // Only rows currently on screen are searched. For a position scrolled out of view nothing
        // matches, the loop ends and no menu opens.
        for (int i = 0; i < mParent.getChildCount(); i++) {
            View child = mParent.getChildAt(i);
            Object tag = child.getTag();
            if (tag instanceof ViewHolder && ((ViewHolder) tag).position == position) {
                Cursor c = getCursor();
                // music_id is read again from the adapter's cursor at that position. If the cursor
                // is null or the move fails, the method returns without opening a menu.
                if (c != null && c.moveToPosition(position)) {
                    long musicId = c.getLong(c.getColumnIndexOrThrow("music_id"));
                    showMenu(((ViewHolder) tag).itemContainer, position, musicId);
                }
                return;
            }
        }
    }

    public boolean isMenuShow() {
        return mPopupMenu != null;
    }

    public void hideMenu() {
        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
            mPopupMenu = null;
        }
    }

    private void showMenu(final View anchor, final int position, final long musicId) {
        // Keeps at most one menu open, and makes sure mPopupMenu never points at a menu that is
        // still showing but no longer tracked.
        hideMenu();
        PopupMenuController.Callback callback = new PopupMenuController.Callback() {
            @Override
            public void onPopupMenuItemSelected(PopupMenuController popupController, int index,
                    int menuId) {
                // Cleared before acting on the choice so isMenuShow reports false once an entry
                // has been picked, whichever branch runs.
                mPopupMenu = null;
                switch (menuId) {
                    case LocalPopWindow.MENU_ID_LIST_FAV:
                        mFavListener.itemFavClicked(mContext, musicId, anchor);
                        break;
                    case LocalPopWindow.MENU_ID_LIST_ADDTO:
                        if (mCallback != null) {
                            mCallback.itemAddtoClicked(position, anchor);
                        }
                        break;
                    case LocalPopWindow.MENU_ID_LIST_SETRING:
                        if (mCallback != null) {
                            mCallback.itemSetasClicked(position, anchor);
                        }
                        break;
                    case LocalPopWindow.MENU_ID_LIST_DELETE:
                        if (mCallback != null) {
                            mCallback.itemRemoveClicked(position, anchor);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        PopupMenuController pmc = new PopupMenuController(mContext, callback);
        // The favourite entry shows the song's current state; the last entry removes the song
        // from the playlist (the menu LocalPopWindow shows with delete type 1).
        BaiduMp3MusicFile file = new LocalController(mContext).getBaiduMp3FileByMusicInfoId(musicId);
        // With no file found for the music_id, isFav is false and the entry offers to add the song
        // to favourites.
        boolean isFav = file != null && FavoriteController.isFaved(mContext, file.mId_1, musicId);
        if (isFav) {
            pmc.addMenuItem(LocalPopWindow.MENU_ID_LIST_FAV, R.string.popup_item_favorite_already,
                    R.drawable.ic_list_popup_fav_on);
        } else {
            pmc.addMenuItem(LocalPopWindow.MENU_ID_LIST_FAV, R.string.popup_item_favorite_add,
                    R.drawable.ic_list_popup_fav);
        }
        pmc.addMenuItem(LocalPopWindow.MENU_ID_LIST_ADDTO, R.string.popup_item_add_to,
                R.drawable.ic_list_dropdown_plus_press);
        pmc.addMenuItem(LocalPopWindow.MENU_ID_LIST_SETRING, R.string.popup_item_set_ringtone,
                R.drawable.ic_list_dropdown_bell_press);
        pmc.addMenuItem(LocalPopWindow.MENU_ID_LIST_DELETE, R.string.popup_item_remove,
                R.drawable.ic_list_dropdown_garbage_press);
        // The value returned by showPopup is kept so hideMenu can dismiss this menu later.
        mPopupMenu = pmc.showPopup(anchor);
    }

    /**
     * Delivers the members query to the fragment. A result arriving after the fragment is gone is
     * closed.
     */
    class QueryHandler extends AsyncQueryHandler {

        QueryHandler(ContentResolver res) {
            super(res);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // With no fragment, or a fragment detached from its activity, nothing else will take
            // the cursor, so it is closed here.
            if (mFragment == null || mFragment.getActivity() == null) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            // From here the fragment owns the cursor; the handler keeps no reference to it.
            mFragment.mLocalCursor = cursor;
            mFragment.init(cursor);
        }
    }
}
