/*
 * Carries out the favorite, download and share actions chosen from a song's popup menu, leaving
 * the real work to the online fragment. Favorite toggles by asking the fragment whether the song
 * is already a favorite. Download and share both respect the wifi-only preference. On mobile data
 * they show a confirmation dialog whose continue button calls the same method again with the same
 * arguments. Share also needs a network first, and it finally opens a share dialog filled from the
 * song's fields.
 */
package com.baidu.music.ui.online.popupwindow;

import android.app.Dialog;
import android.view.View;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.ShareWebsiteDialog;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.online.BaseOnlineFragment;
import com.ixderex.mp3.oemc.android.TingApplication;

/**
 * 收藏、下载、分享 向对应的adapter使用的方法提供接口 做些简单的预处理，引导到对应的对应的fragment的方法中去处理
 * 
 */
public class FavDownLoadShareListener implements FavDownLoadShareListenerInterface {

    @Override
    public void itemFavClicked(BaseOnlineFragment fragment, BaiduMp3MusicFile item, View view) {
        // A favorite is removed by its mId_1 id; otherwise the whole item is added.
        if (fragment.isMyfav(item)) {
            fragment.cancelFavorite(item.mId_1);
        } else {
            fragment.addMyfavSong(item);
        }
    }

    @Override
    public void itemDownloadClicked(final BaseOnlineFragment fragment, final BaiduMp3MusicFile item, final View view) {
        // Preference and network state are read through the application context. Re-entering from
        // onContinue runs this check again before the download starts.
        PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
        if (pc.getOnlyUseWifi() && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
            OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(fragment.getActivity());
            connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {
                public void onContinue() {
                    itemDownloadClicked(fragment, item, view);
                }
                public void onCancel() {}
            });
            connectInWifiDialog.show();
        } else{
            // The second argument tells the fragment whether the song offers super high quality.
            fragment.startDownloadItem(item, item.haveSuperHighQuality());
        }
    }

    @Override
    public void itemShareClicked(final BaseOnlineFragment fragment, final BaiduMp3MusicFile item, final View view) {
        // Unlike download, share first requires a connection; with none it shows the network
        // failure toast and stops.
        if (!NetworkHelpers.isNetworkAvailable(TingApplication.getAppContext())) {
            ToastUtils.showNetFailToast(TingApplication.getAppContext());
        } else {
            PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
            if (pc.getOnlyUseWifi() && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
                OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(fragment.getActivity());
                connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {
                    public void onContinue() {
                        itemShareClicked(fragment, item, view);
                    }
                    public void onCancel() {}
                });
                connectInWifiDialog.show();
            } else {
                ShareWebsiteDialog showdialog = new ShareWebsiteDialog();
                if (item.mAlbumImage != null) {
                    LogUtil.e("songlistview", "mAlbumImage is "+item.mAlbumImage);
                } else {
                    LogUtil.e("songlistview", "albumIamge is "+null);
                }
                // Track name, artist, id and album image fill the share dialog. The fragment is
                // attached so the dialog knows where it was opened from, and the dialog is built
                // on the fragment's context.
                showdialog.setDate(item.mTrackName, item.mArtistName, true, true, item.mId_1, item.mAlbumImage);
                showdialog.setFromFragment(fragment);
                Dialog alert = showdialog.getAlertDialogInstance(fragment.getContext());
                alert.show();
            }
        }
    }

}
