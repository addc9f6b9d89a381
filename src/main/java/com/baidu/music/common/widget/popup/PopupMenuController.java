package com.baidu.music.common.widget.popup;

import android.content.Context;
import android.view.View;

import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the entries of a list row's drop-down menu, shows it under the row's arrow, and hands
 * the tapped entry back as its menu id together with its position among the entries.
 */
public class PopupMenuController {

    public interface Callback {
        void onPopupMenuItemSelected(PopupMenuController popupController, int position, int menuId);
    }

    /** Menu ids of the local playlist menu shown by showLocalListPopupMenu. */
    public static final int MENU_ID_LOCAL_LIST_RENAME = 101;
    public static final int MENU_ID_LOCAL_LIST_CLEAR = 102;
    public static final int MENU_ID_LOCAL_LIST_DELETE = 103;

    static class MenuItem {
        final int id;
        final CharSequence title;
        final int iconRes;
        final boolean enabled;

        MenuItem(int id, CharSequence title, int iconRes, boolean enabled) {
            this.id = id;
            this.title = title;
            this.iconRes = iconRes;
            this.enabled = enabled;
        }
    }

    private final Context mContext;
    private final Callback mCallback;
    private final List<MenuItem> mItems = new ArrayList<MenuItem>();

    public PopupMenuController(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
    }

    public void addMenuItem(int menuId, int titleRes, int iconRes) {
        addMenuItem(menuId, titleRes, iconRes, true);
    }

    public void addMenuItem(int menuId, String title, int iconRes) {
        mItems.add(new MenuItem(menuId, title, iconRes, true));
    }

    /** A disabled entry is shown dimmed and cannot be picked. */
    public void addMenuItem(int menuId, int titleRes, int iconRes, boolean enabled) {
        mItems.add(new MenuItem(menuId, mContext.getString(titleRes), iconRes, enabled));
    }

    public PopupMenu showPopup(View anchor) {
        PopupMenu menu = new PopupMenu(mContext, this, mItems);
        menu.show(anchor);
        return menu;
    }

    /** Reports the entry at position (in the order added) to the callback. */
    void onItemSelected(int position) {
        if (mCallback != null) {
            mCallback.onPopupMenuItemSelected(this, position, mItems.get(position).id);
        }
    }

    /** Menu of a local playlist row: rename (101), clear (102) and delete (103). */
    public static final void showLocalListPopupMenu(Context context, Callback callback, View anchor) {
        PopupMenuController pmc = new PopupMenuController(context, callback);
        pmc.addMenuItem(MENU_ID_LOCAL_LIST_RENAME, R.string.popup_item_rename, 0);
        pmc.addMenuItem(MENU_ID_LOCAL_LIST_CLEAR, R.string.popup_item_clear, 0);
        pmc.addMenuItem(MENU_ID_LOCAL_LIST_DELETE, R.string.popup_item_delete,
                R.drawable.ic_list_dropdown_delete_press);
        pmc.showPopup(anchor);
    }
}
