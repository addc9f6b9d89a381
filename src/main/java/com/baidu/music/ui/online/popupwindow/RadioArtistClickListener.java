/*
 * Shows a two-entry popup menu, play and remove, for a row in an online radio list on a click or a
 * long press. viewCallback is told which row is being opened before the menu appears. The chosen
 * entry is then passed back to the adapter through AdapterCallback with the row's position. Unlike
 * FavDownloadSharePopWindow, this menu is not remembered, so an earlier one is not dismissed.
 */
package com.baidu.music.ui.online.popupwindow;

import android.content.Context;
import android.view.View;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.widget.popup.PopupMenuController;
import com.baidu.music.ui.BaseFragment;
import com.ixderex.mp3.oemc.android.R;

public class RadioArtistClickListener implements View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = "RadioArtistClickListener";

    public static final int MENU_ID_LIST_PLAY = 111;

    public static final int MENU_ID_LIST_DELETE = 112;

    AdapterCallback mCallback;

    View popView;

    Context mContext;

    int mPosition = 0;

    /**
     * Adapter hooks, all called with the position stored at construction: viewCallback before the
     * menu shows, and playCallback or deleteCallback when an entry is chosen.
     */
    public static interface AdapterCallback {
        public void viewCallback(int position, View view);

        public void playCallback(int position);

        public void deleteCallback(int position);
    }

    /**
     * If the fragment or row view is null, it only logs and returns, leaving the context, view and
     * callback null.
     */
    public RadioArtistClickListener(BaseFragment fragment, View convertView, int position,
            AdapterCallback callback) {
        if (fragment == null || convertView == null) {
            LogUtil.v(TAG, " Constructor ERROR");
            return;
        }
        mContext = fragment.getContext();
        popView = convertView;
        mCallback = callback;
        mPosition = position;
    }

    @Override
    public void onClick(View v) {
        showPopWindow(v);
    }

    @Override
    public boolean onLongClick(View v) {
        showPopWindow(v);
        return false;
    }

    /**
     * The menu is anchored to the stored row view, not the clicked view v. With a null callback,
     * picking an entry does nothing.
     */
    private void showPopWindow(View v) {
        PopupMenuController.Callback callback = new PopupMenuController.Callback() {
            @Override
            public void onPopupMenuItemSelected(PopupMenuController popupController, int position, int menuId) {
                switch (menuId) {

                    case MENU_ID_LIST_PLAY:
                        if (mCallback != null) {
                            mCallback.playCallback(mPosition);
                        }
                        break;
                    case MENU_ID_LIST_DELETE:
                        if (mCallback != null) {
                            mCallback.deleteCallback(mPosition);
                        }
                        break;
                }
            }
        };
        if (mCallback != null) {
            mCallback.viewCallback(mPosition, popView);
        }
        showOnlineRadioListPopupMenu(mContext, callback, popView);
    }

    private static void addOnlineListPopupMenuItems(PopupMenuController pmc) {
        if (pmc != null) {
            pmc.addMenuItem(MENU_ID_LIST_PLAY, R.string.popup_item_play, R.drawable.ic_list_dropdown_play_press);
            pmc.addMenuItem(MENU_ID_LIST_DELETE, R.string.popup_item_remove, R.drawable.ic_list_dropdown_garbage_press);
        }
    }

    /**
     * Builds a fresh controller on each call and shows it at the anchor; the returned menu is
     * discarded.
     */
    public static final void showOnlineRadioListPopupMenu(Context context, PopupMenuController.Callback callback, View anchor) {
        PopupMenuController pmc = new PopupMenuController(context, callback);
        addOnlineListPopupMenuItems(pmc);
        pmc.showPopup(anchor);
    }
}
