/*
 * Builds and shows the action popup for one favorite-song row. A favorite item and a download item
 * are always added, with labels and icons chosen from the current state, and a delete item is
 * added only when allowed. The popup is then shown at the anchor view. The chosen item's id
 * reaches the caller's callback, which tells items apart by the MENU_ID_ constants below.
 */
package com.baidu.music.ui.favorites;

import android.content.Context;
import android.view.View;

import com.baidu.music.common.widget.popup.PopupMenu;
import com.baidu.music.common.widget.popup.PopupMenuController;
import com.ixderex.mp3.oemc.android.R;

public final class FavItemPopupWindow {
    /**
     * These ids are the menuId values the callback receives; FavSongAdapter switches on all three.
     */
    public final static int MENU_ID_FAV = 0x012D;
    public final static int MENU_ID_DOWNLOAD = 0x012E;
    
    public final static int MENU_ID_DELETE = 0x0130;       // 删除菜单

    /**
     * Items are added in the order favorite, download, delete; downed changes only the download
     * label, not its icon.
     */
    private static void addPopupMenuItems(PopupMenuController pmc,
            boolean canDelete, boolean fav, boolean downed) {
        if (pmc == null) {
            return;
        }

        if (fav) {
            pmc.addMenuItem(MENU_ID_FAV, R.string.popup_item_fav_already,
                    R.drawable.ic_list_popup_fav_on);
        } else {
            pmc.addMenuItem(MENU_ID_FAV, R.string.popup_item_fav_add,
                    R.drawable.ic_list_popup_fav);
        }
        
        if(downed) {
            pmc.addMenuItem(MENU_ID_DOWNLOAD, R.string.popup_item_downloaded,
                    R.drawable.ic_list_dropdown_download_press);
        } else {
            // 添加“下载”条目
            pmc.addMenuItem(MENU_ID_DOWNLOAD, R.string.popup_item_download,
                    R.drawable.ic_list_dropdown_download_press);
        }
        
        // add delete item
        if(canDelete) {
            // 删除当前收藏
            pmc.addMenuItem(MENU_ID_DELETE, R.string.popup_item_fav_remove,
                    R.drawable.ic_list_dropdown_garbage_press);
        }
    }

    public static final PopupMenu showPopupMenu(Context context,
            PopupMenuController.Callback callback, View anchor,
            boolean canDelete, boolean fav, boolean downed) {
        // A new controller is built for every call, and the PopupMenu from showPopup is returned
        // so the caller can dismiss it before opening another.
        PopupMenuController pmc = new PopupMenuController(context, callback);
        addPopupMenuItems(pmc, canDelete, fav, downed);

        return pmc.showPopup(anchor);
    }
}
