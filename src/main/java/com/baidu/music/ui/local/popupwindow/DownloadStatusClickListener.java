package com.baidu.music.ui.local.popupwindow;

import android.content.Context;
import android.view.View;

import com.baidu.music.common.widget.popup.PopupMenuController;
import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.logic.download.DownloadController2;
import com.baidu.music.logic.download.DownloadHelper;

/**
 * Click and long click on a downloading row: opens the row's download menu, whose first entry
 * pauses a waiting or running download and resumes (or restarts) any other, and whose second
 * entry deletes the download. After either action the adapter is told through the callback.
 */
public class DownloadStatusClickListener implements View.OnClickListener, View.OnLongClickListener,
        PopupMenuController.Callback {

    /**
     * Lets the row's adapter reload after the download of the row at position changed.
     */
    public interface DownloadStatusAdapterCallback {
        void viewCallback(int position, View contentView);
    }

    private Context mContext;
    private View mContentView;
    private int mPosition;
    private long mSongId;
    private DownloadStatusAdapterCallback mCallback;
    /** The download status when the row was bound; it decides what the first entry does. */
    private int mStatus;

    public DownloadStatusClickListener(Context context, View contentView, int position,
            long songId, DownloadStatusAdapterCallback callback, int status) {
        mContext = context;
        mContentView = contentView;
        mPosition = position;
        mSongId = songId;
        mCallback = callback;
        mStatus = status;
    }

    @Override
    public void onClick(View v) {
        showMenu();
    }

    @Override
    public boolean onLongClick(View v) {
        showMenu();
        return true;
    }

    private void showMenu() {
        LocalPopWindow.showDownloadStatePopupMenu(mContext, this, mContentView, mStatus);
    }

    @Override
    public void onPopupMenuItemSelected(PopupMenuController popupController, int position,
            int menuId) {
        DownloadController2 controller = DownloadController2.getInstance(mContext);
        switch (menuId) {
            case LocalPopWindow.MENU_ID_DOWNLOAD_STATUS_RESUME:
                // The entry read "pause" for these states, and "resume" or "restart" otherwise.
                if (mStatus == TingMp3DB.DownloadItemColumns.STATUS_PENDING
                        || DownloadHelper.isStatusRunning(mStatus)) {
                    controller.pauseFromDownloadList(mSongId);
                } else {
                    controller.resumeFromDownloadList(mSongId);
                }
                break;
            case LocalPopWindow.MENU_ID_DOWNLOAD_STATUS_DELETE:
                controller.deleteFromDownloadList(mSongId);
                break;
            default:
                return;
        }
        if (mCallback != null) {
            mCallback.viewCallback(mPosition, mContentView);
        }
    }
}
