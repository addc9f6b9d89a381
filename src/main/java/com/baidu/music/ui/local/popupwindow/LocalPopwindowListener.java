/*
 * Carries out popup-menu actions on local songs by passing them to controllers: add-to goes to a
 * playlist controller, ringtone to LocalController, and the favorite action toggles through
 * FavoriteController. Controllers for add-to and ringtone are built per click from the context
 * argument, while the favorite lookup uses the LocalController made once in the constructor.
 * Favorite results arrive later through the two listener fields, which show feedback with the
 * constructor's context, as a toast or, for one error code, a dialog posted to the main thread.
 */
package com.baidu.music.ui.local.popupwindow;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.logic.favorites.FavoriteController;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.local.LocalPlaylistController;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.ui.favorites.FavoriteSong;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;

public class LocalPopwindowListener implements LocalPopWindowListenerInterface {
    private Context mContext;
    private LogController mLogController;
    LocalController mLocalController;

    public LocalPopwindowListener(Context context) {
        mContext = context;
        mLogController = LogController.createInstance(mContext);
        // Kept for the life of this listener and used by itemFavClicked to resolve a music-info id
        // into a file record.
        mLocalController = new LocalController(mContext);
    }

    @Override
    public void itemAddToClicked(Context conent, long id, View v) {
        // A new playlist controller is built from the call's context on every click instead of
        // being kept as a field.
        LocalPlaylistController mLocalPlaylistController = new LocalPlaylistController(
                conent);
        mLocalPlaylistController.addSongIdToPlaylist(
                conent,
                id,
                "");

    }

    @Override
    public void itemRingToneClicked(Context conent, long id, View v) {
        LocalController localController = new LocalController(conent);
        localController.setRingtoneFromLocal(id);
    }

    @Override
    public void itemDeleteClicked(Context conent, long id, View v) {
    }

    @Override
    public void itemRemoveClicked(Context conent, long id, View v) {
    }

    @Override
    public void itemPlayClicked(Context conent, long id, View v) {

    }

    @Override
    public void itemFavClicked(Context conent, long dbid, View v) {
        BaiduMp3MusicFile bmmf = mLocalController
                .getBaiduMp3FileByMusicInfoId(dbid);
        if (bmmf != null) {
            FavoriteController favController = new FavoriteController(conent);
            // The favorite state is checked with the record's own mMusicInfoDbId rather than the
            // passed dbid, and the same pair is used for the cancel call, so the check and the
            // removal target the same entry.
            boolean isFaved = FavoriteController.isFaved(conent, bmmf.mId_1, bmmf.mMusicInfoDbId);
            // Toggles the state: a song that isn't a favorite is added and reports through
            // mAddFavListener, while one that is gets removed and reports through mCancleListener.
            if (!isFaved) {
                favController.addSongToFavorites(bmmf, mAddFavListener);
            } else {
                favController.cancelFavoritesSong(bmmf.mMusicInfoDbId,
                        bmmf.mId_1,
                        mCancleListener);
            }
        } else {
            // With no matching record nothing is toggled; the toast shows a fixed prefix followed
            // by the raw dbid, for example the prefix plus "42" for id 42.
            ToastUtils.showShortToast(mContext,
                    "错误信息:" + dbid);
        }
    }

    public FavoriteController.OnAddFavoriteListener mAddFavListener = new FavoriteController.OnAddFavoriteListener() {
        // Held in the anonymous class so the close button's listener, made inside run(), can
        // dismiss the dialog that run() creates afterwards.
        Dialog dialog = null;

        @Override
        public void onAddSuccess(int originType, int songsCount) {
            MusicUtils.showToast(mContext, R.string.add_fav);
        }

        @Override
        public void onError(int errorCode) {
            // 22331: cloud storage is full
            if (errorCode == 22331) {
                // Posting to a Handler on the main Looper moves dialog creation onto the UI
                // thread, whatever thread onError is called on.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        String title = mContext.getString(R.string.cloud_full_title);
                        String msg = mContext.getString(R.string.cloud_full);
                        String leftBtnMsg = mContext.getString(R.string.cloud_i_know);
                        View.OnClickListener leftOnClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Checks null and isShowing so a tap only dismisses a dialog that
                                // is actually on screen.
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        };

                        // Reassigned on every such error, so the field always points at the dialog
                        // built last.
                        dialog = DialogUtils.getMessageOnlyCloseDialog(mContext,
                                title, msg, leftBtnMsg, leftOnClickListener);
                        dialog.show();
                    }
                });
            } else {
                MusicUtils.showToast(mContext, R.string.add_fav_fail);
            }
        }
    };

    /**
     * Package-private and only toasts: one string on success and another on any error code, with
     * no special case like the add listener's.
     */
    FavoriteController.OnDeleteFavoritesSongListener mCancleListener = new FavoriteController.OnDeleteFavoritesSongListener() {
        @Override
        public void onDeleteSuccess(int originType, int deletedCount,
                ArrayList<FavoriteSong> favoriteSongList) {
            MusicUtils.showToast(mContext, R.string.cancel_fav);
        }

        @Override
        public void onError(int errorCode) {
            MusicUtils.showToast(mContext, R.string.cancel_fav_fail);
        }
    };
}
