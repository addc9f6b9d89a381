/*
 * Builds and shows anchored popup menus for local song rows and download rows. Each public show
 * method creates a PopupMenuController bound to the caller's callback, fills it through a private
 * add helper, then calls showPopup on the anchor view. The menu id constants are public so that a
 * callback can tell the items apart. The song-list menu first looks up the song's file record by
 * database id to decide which favorite label and icon to show. The download menu picks its first
 * label from the download status but always files it under the same id.
 */
package com.baidu.music.ui.local.popupwindow;

import android.content.Context;
import android.view.View;

import com.baidu.music.common.widget.popup.PopupMenuController;
import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.logic.download.DownloadHelper;
import com.baidu.music.logic.favorites.FavoriteController;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

public class LocalPopWindow {
    public static final int MENU_ID_LIST_FAV = 107;
    public static final int MENU_ID_LIST_ADDTO = 113;
    public static final int MENU_ID_LIST_SETRING = 114;
    public static final int MENU_ID_LIST_DELETE = 115;
    public static final int MENU_ID_PLAY = 116;
    /**
     * Pause, resume and restart labels all share this id, so a callback that needs to know which
     * action was shown must check the download status itself.
     */
    public static final int MENU_ID_DOWNLOAD_STATUS_RESUME = 117;
    public static final int MENU_ID_DOWNLOAD_STATUS_DELETE = 118;

    /**
     * A null controller adds nothing. deletType 0 adds a "delete" entry and 1 adds a "remove"
     * entry, both under MENU_ID_LIST_DELETE, so a callback only sees one id for either. isFav only
     * changes the favorite label and icon, never its id.
     */
    private static void addLocalListPopupMenuItems(PopupMenuController pmc, int deletType, boolean isFav) {
        if (pmc != null) {
            if (isFav) {
                pmc.addMenuItem(MENU_ID_LIST_FAV, R.string.popup_item_favorite_already, R.drawable.ic_list_popup_fav_on);
            } else {
                pmc.addMenuItem(MENU_ID_LIST_FAV, R.string.popup_item_favorite_add, R.drawable.ic_list_popup_fav);
            }
            // 添加到
            pmc.addMenuItem(MENU_ID_LIST_ADDTO, R.string.popup_item_add_to,
                    R.drawable.ic_list_dropdown_plus_press);
            // 设为铃声
            pmc.addMenuItem(MENU_ID_LIST_SETRING, R.string.popup_item_set_ringtone,
                    R.drawable.ic_list_dropdown_bell_press);
            // Any other deletType, for example 2, leaves out the delete entry, so the menu holds
            // only favorite, add-to and ringtone.
            if (deletType == 0) {
                pmc.addMenuItem(MENU_ID_LIST_DELETE, R.string.popup_item_delete,
                        R.drawable.ic_list_dropdown_delete_press);
            } else if (deletType == 1) {
                pmc.addMenuItem(MENU_ID_LIST_DELETE, R.string.popup_item_remove,
                        R.drawable.ic_list_dropdown_garbage_press);
            }
        }
    }

    /**
     * dbid is the music-info id used both for the file lookup and for the favorite check, and
     * deleteType is passed straight to the item builder.
     */
    public static final void showLocalDownloadListPopupMenu(Context context,
            PopupMenuController.Callback callback, View anchor, int deleteType,
            long dbid) {
        LocalController lc = new LocalController(context);
        BaiduMp3MusicFile bmmf = lc.getBaiduMp3FileByMusicInfoId(dbid);
        PopupMenuController pmc = new PopupMenuController(context, callback);
        // The && short-circuits, so isFaved is only queried when a record was found; with no
        // record the menu shows the not-yet-favorited entry and bmmf.mId_1 is never read.
        addLocalListPopupMenuItems(pmc, deleteType,
                bmmf != null && FavoriteController.isFaved(context, bmmf.mId_1, dbid));
        pmc.showPopup(anchor);
    }

    public static final void showDownloadStatePopupMenu(Context context,
            PopupMenuController.Callback callback, View anchor, int downloadStatus) {
        PopupMenuController pmc = new PopupMenuController(context, callback);
        addDownloadStatePopupMenuItems(pmc, downloadStatus);
        pmc.showPopup(anchor);

    }

    /**
     * Only the label of the first item depends on the status; both items and their ids are always
     * added when the controller is non-null.
     */
    private static void addDownloadStatePopupMenuItems(PopupMenuController pmc, int downLoadStatus) {
        String show_status;
        if (pmc != null) {
            int status = downLoadStatus;
            // Pending and running states offer pausing; a cancelled one offers resuming
            if (status == TingMp3DB.DownloadItemColumns.STATUS_PENDING ||
                    DownloadHelper.isStatusRunning(status)) {
                // Labels are read through the application context rather than the controller's
                // context, so the text resolves the same way wherever the menu is shown.
                show_status = TingApplication.getAppContext().getString(R.string.pause_download);
            } else if (status == TingMp3DB.DownloadItemColumns.STATUS_CANCELED) {
                show_status = TingApplication.getAppContext().getString(R.string.resume_download);
            } else {
                // Any other status offers a restart.
                show_status = TingApplication.getAppContext().getString(R.string.restart_download);
            }
            pmc.addMenuItem(MENU_ID_DOWNLOAD_STATUS_RESUME, show_status, R.drawable.ic_list_dropdown_download_press);
            pmc.addMenuItem(MENU_ID_DOWNLOAD_STATUS_DELETE, R.string.popup_item_download_delete,
                    R.drawable.ic_list_dropdown_delete_press);
        }
    }

    public static final void showPlayAddToDeletePopupMenu(Context context,
            PopupMenuController.Callback callback, View anchor) {
        PopupMenuController pmc = new PopupMenuController(context, callback);
        addPlayAddToDeletePopupMenuItems(pmc);
        pmc.showPopup(anchor);
    }

    /**
     * Always adds the same three items, and the delete item reuses MENU_ID_LIST_DELETE, so one
     * callback can serve both this menu and the song-list menu.
     */
    private static void addPlayAddToDeletePopupMenuItems(PopupMenuController pmc) {
        if (pmc != null) {
            // 播放
            pmc.addMenuItem(MENU_ID_PLAY, R.string.popup_item_play,
                    R.drawable.ic_list_dropdown_play_press);
            // 添加到
            pmc.addMenuItem(MENU_ID_LIST_ADDTO, R.string.popup_item_add_to,
                    R.drawable.ic_list_dropdown_plus_press);
            // 删除
            pmc.addMenuItem(MENU_ID_LIST_DELETE, R.string.popup_item_delete,
                    R.drawable.ic_list_dropdown_delete_press);
        }
    }
}
