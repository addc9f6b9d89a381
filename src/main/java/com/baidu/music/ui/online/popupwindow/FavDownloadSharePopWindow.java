/*
 * Builds and shows the popup menu for an online song row. showOnlineListPopupMenu fills a fresh
 * PopupMenuController with entries chosen by the caller's flags and shows it at the anchor. A
 * static field remembers the last menu so the next call dismisses it first, keeping at most one
 * such menu open. The MENU_ID constants are the ids the caller's callback switches on.
 */
package com.baidu.music.ui.online.popupwindow;

import android.content.Context;
import android.view.View;

import com.baidu.music.common.widget.popup.PopupMenu;
import com.baidu.music.common.widget.popup.PopupMenuController;
import com.ixderex.mp3.oemc.android.R;

/**
 * 这个类构造对应列表所需的下拉菜单。
 * 
 */
public class FavDownloadSharePopWindow {

    /**
     * Ids sent back through PopupMenuController.Callback when an entry is picked;
     * ArrowClickListener switches on them.
     */
    public static final int MENU_ID_LIST_FAV = 107;

    public static final int MENU_ID_LIST_DOWNLOAD = 108;

    public static final int MENU_ID_LIST_SHARE = 109;

    public static final int MENU_ID_LIST_ARTIST = 110;
    
    public static final int MENU_ID_LIST_ALBUM = 111;

    /**
     * Shared by all callers and only ever replaced, so it holds the most recently shown menu even
     * after that menu has closed.
     */
    private static PopupMenu mPopupMenu;

    /**
     * The favorite and download entries change their label by state, and favorite also changes its
     * icon; share always appears. Artist and album are added only for search results, with
     * hasArtist and hasAblum passed as each entry's extra argument.
     */
    private static void addOnlineListPopupMenuItems(PopupMenuController pmc, boolean isFav,
            boolean isDownloaded, boolean hasArtist, boolean hasAblum, boolean mIsFromSearch) {
        if (pmc != null) {
            if (isFav) {
                pmc.addMenuItem(MENU_ID_LIST_FAV, R.string.popup_item_favorite_already, R.drawable.ic_list_popup_fav_on);
            } else {
                pmc.addMenuItem(MENU_ID_LIST_FAV, R.string.popup_item_favorite_add, R.drawable.ic_list_popup_fav);
            }
            if (isDownloaded) {
                pmc.addMenuItem(MENU_ID_LIST_DOWNLOAD, R.string.popup_item_downloaded, R.drawable.ic_list_dropdown_download_press);
            } else {
                pmc.addMenuItem(MENU_ID_LIST_DOWNLOAD, R.string.popup_item_download, R.drawable.ic_list_dropdown_download_press);
            }
            pmc.addMenuItem(MENU_ID_LIST_SHARE, R.string.popup_item_share, R.drawable.ic_list_dropdown_share_press);
            if (mIsFromSearch) {
                // 歌手、专辑入口只在来自搜索页面时显示
                pmc.addMenuItem(MENU_ID_LIST_ARTIST, R.string.popup_item_artist, R.drawable.ic_songslist_dropdown_artist_btn, hasArtist);
                pmc.addMenuItem(MENU_ID_LIST_ALBUM, R.string.popup_item_album, R.drawable.ic_songslist_dropdown_album_btn, hasAblum);
            }
        }
    }

    public static final void showPopupMenu(Context context, PopupMenuController.Callback callback, View anchor, boolean isFav,
            int[] menuList) {

    }

    public static final PopupMenu showOnlineListPopupMenu(Context context, PopupMenuController.Callback callback, View anchor,
            boolean isFav, boolean isDownloaded, boolean hasArtist, boolean hasAlbum, boolean mIsFromSearch) {

        // Dismisses the previous menu, so a second tap does not stack menus.
        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
        }
        PopupMenuController pmc = new PopupMenuController(context, callback);
        addOnlineListPopupMenuItems(pmc, isFav, isDownloaded, hasArtist, hasAlbum, mIsFromSearch);
        PopupMenu menu = pmc.showPopup(anchor);
        mPopupMenu = menu;
        return menu;
    }

}
