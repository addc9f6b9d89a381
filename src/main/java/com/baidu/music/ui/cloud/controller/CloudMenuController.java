/*
 * Builds and shows the popup menu for one cloud song. Each call makes a new PopupMenuController
 * with the caller's callback and adds items in a fixed order: either the download or the
 * downloaded item, then share, then delete only when needDelete is true. It then shows the menu at
 * the anchor view.
 */
package com.baidu.music.ui.cloud.controller;

import android.content.Context;
import android.view.View;

import com.baidu.music.common.widget.popup.PopupMenuController;
import com.ixderex.mp3.oemc.android.R;

public final class CloudMenuController {
    /**
     * 下载到本地
     */
    public static final int MENU_ID_DOWNLOAD = 201;
    /**
     * Added in place of MENU_ID_DOWNLOAD when the song is already downloaded, with the same icon.
     */
    public static final int MENU_ID_DOWNLOADED = 202;
    
    /**
     * 分享
     */
    public static final int MENU_ID_SHARE = 203;
    /**
     * 删除 云收藏或者云下载
     */
    public static final int MENU_ID_DELETE = 204;

    /**
     * 添加云:下载、分享、删除 =》云收藏 只有下载 和 分享
     *
     * @param needDelete -- 是否需要删除按钮
     * @param isDownloaded -- 是否已经下载
     */
    private static void addCloudMusicPopupMenuItems(PopupMenuController popupMenu, boolean needDelete, boolean isDownloaded) {
        // A null menu gets no items.
        if (null != popupMenu) {
            if (isDownloaded) {
                popupMenu.addMenuItem(MENU_ID_DOWNLOADED, R.string.popup_item_downloaded,
                        R.drawable.ic_list_dropdown_download_press);
            } else {
                popupMenu.addMenuItem(MENU_ID_DOWNLOAD, R.string.popup_item_download,
                        R.drawable.ic_list_dropdown_download_press);
            }
            popupMenu.addMenuItem(MENU_ID_SHARE, R.string.popup_item_share,
                    R.drawable.ic_list_dropdown_share_press);
            if (needDelete) {
                popupMenu.addMenuItem(MENU_ID_DELETE, R.string.popup_item_delete,
                        R.drawable.ic_cloud_delete);
            }
        }
    }

    /**
     * 显示云歌曲的下载、分享、删除菜单
     *
     * @param needDelete  -- 是否需要删除按钮
     * @param isDownloaded -- 是否已经下载
     */
    public static final void showCloudMusicPopupMenu(Context context, PopupMenuController.Callback callback,
                                                     View anchor, boolean needDelete, boolean isDownloaded) {
        PopupMenuController popupMenu = new PopupMenuController(context, callback);
        addCloudMusicPopupMenuItems(popupMenu, needDelete, isDownloaded);
        // Items are added before showPopup, so the menu appears with its full list.
        popupMenu.showPopup(anchor);
    }


}
