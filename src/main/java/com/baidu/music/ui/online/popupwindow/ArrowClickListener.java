/*
 * Opens the per-song popup menu for an online list row on a click or a long press, and routes the
 * chosen entry. Favorite, download and share go to a FavDownLoadShareListener, together with the
 * fragment, song and row view captured at construction. Artist and album first pass the network
 * gate in doCheck, then open a detail page through the hosting UIMain. The fragment's isMyfav,
 * isDownloaded, hasArtist and hasAlbum answers decide how the menu entries are built. The adapter
 * callback is told which row the menu belongs to just before the menu appears.
 */
package com.baidu.music.ui.online.popupwindow;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.common.widget.popup.PopupMenu;
import com.baidu.music.common.widget.popup.PopupMenuController;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.online.BaseOnlineFragment;
import com.baidu.music.ui.online.OnlineAlbumDetailFragment;
import com.baidu.music.ui.online.OnlineSingerDetailFragment;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

public class ArrowClickListener implements View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = "ArrowClickListener";

    FavDownLoadShareListener mListener;

    BaiduMp3MusicFile mItem;

    BaseOnlineFragment mFragment;

    AdapterCallback mCallback;

    View popView;

    Context mContext;

    int mPosition = 0;

    private boolean mIsFromSearch = false;

    /**
     * Lets the owning adapter react to the row whose menu is being opened. It is called with the
     * stored position and row view before the menu shows.
     */
    public static interface AdapterCallback {
        public void viewCallback(int position, View view);
    }

    /**
     * Continuation that runs once doCheck has decided the network may be used.
     */
    private interface NetCheckListener {
        public void onSuccess();
    }

    /**
     * Used for search results: isFromSearch adds the artist and album entries to the menu. If the
     * fragment, item or row view is null, it only logs and returns, so every field keeps its
     * default and mIsFromSearch stays false.
     */
    public ArrowClickListener(Context c, BaseOnlineFragment fragment, View convertView, int position,
            BaiduMp3MusicFile item, AdapterCallback callback, boolean isFromSearch) {
        if (fragment == null || item == null || convertView == null) {
            LogUtil.v(TAG, " Constructor ERROR");
            return;
        }
        mIsFromSearch = isFromSearch;
        mContext = c;
        mFragment = fragment;
        mItem = item;
        mListener = new FavDownLoadShareListener();
        popView = convertView;
        mCallback = callback;
        mPosition = position;
    }

    /**
     * Same null handling as the other constructor, but it takes the context from the fragment and
     * leaves mIsFromSearch false, so the artist and album entries are never offered.
     */
    public ArrowClickListener(BaseOnlineFragment fragment, View convertView, int position, BaiduMp3MusicFile item,
            AdapterCallback callback) {
        if (fragment == null || item == null || convertView == null) {
            LogUtil.v(TAG, " Constructor ERROR");
            return;
        }
        mContext = fragment.getContext();
        mFragment = fragment;
        mItem = item;
        mListener = new FavDownLoadShareListener();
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
        // Returning true consumes the long press, so the view does not deliver a click afterwards.
        return true;
    }

    /**
     * Builds the selection callback, notifies the adapter, then shows the menu anchored to the
     * stored row view rather than the clicked view v. It returns the shown menu, which both
     * callers ignore.
     */
    private PopupMenu showPopWindow(View v) {
        PopupMenuController.Callback callback = new PopupMenuController.Callback() {
            @Override
            public void onPopupMenuItemSelected(PopupMenuController popupController, int position, int menuId) {
                // Menu ids come from FavDownloadSharePopWindow. For example, choosing the artist
                // entry (110) runs doCheck, and gotoArtist opens the page only if doCheck calls
                // onSuccess.
                switch (menuId) {
                    case FavDownloadSharePopWindow.MENU_ID_LIST_SHARE:
                        mListener.itemShareClicked(mFragment, mItem, popView);
                        break;
                    case FavDownloadSharePopWindow.MENU_ID_LIST_DOWNLOAD:
                        mListener.itemDownloadClicked(mFragment, mItem, popView);
                        break;
                    case FavDownloadSharePopWindow.MENU_ID_LIST_FAV:
                        mListener.itemFavClicked(mFragment, mItem, popView);
                        break;
                    case FavDownloadSharePopWindow.MENU_ID_LIST_ARTIST:
                        doCheck(new NetCheckListener() {
                            @Override
                            public void onSuccess() {
                                gotoArtist(mItem);
                            }
                        });
                        break;
                    case FavDownloadSharePopWindow.MENU_ID_LIST_ALBUM:
                        doCheck(new NetCheckListener() {
                            @Override
                            public void onSuccess() {
                                gotoAlbum(mItem);
                            }
                        });
                        break;
                }
            }
        };
        // Runs before the menu is shown, so the adapter can act on the row first.
        if (mCallback != null) {
            mCallback.viewCallback(mPosition, popView);
        }
        PopupMenu menu = FavDownloadSharePopWindow.showOnlineListPopupMenu(mContext, callback, popView,
                mFragment.isMyfav(mItem), mFragment.isDownloaded(mItem), mFragment.hasArtist(mItem),
                mFragment.hasAlbum(mItem), mIsFromSearch);
        return menu;
    }

    /**
     * Has three outcomes. With no network it shows a toast and stops. With the wifi-only
     * preference set while on mobile data it shows a dialog: continue runs the listener and cancel
     * does nothing. Otherwise the listener runs at once. Any Throwable is printed and swallowed,
     * so the page simply does not open.
     */
    private void doCheck(final NetCheckListener listener) {
        try {
            if (!NetworkHelpers.isNetworkAvailable(mContext)) {
                ToastUtils.showLongToast(mContext,
                        mContext.getString(R.string.online_network_connect_error));
                return;
            }
            PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
            if (pc.getOnlyUseWifi() && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
                OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(mFragment.getActivity());
                connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {
                    @Override
                    public void onContinue() {
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                connectInWifiDialog.show();
                return;
            }
            if (listener != null) {
                listener.onSuccess();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Opens the album detail page keyed by the item's mId_1; a value of 0 or below shows a toast
     * instead. The cast needs mContext to be a UIMain. If it is not, the ClassCastException is
     * caught and printed, and nothing opens.
     */
    private void gotoAlbum(BaiduMp3MusicFile item) {
        try {
            long songid = item.mId_1;
            LogUtil.d(TAG, "mGotoAlbum >>" + songid);

            if (songid <= 0) {
                ToastUtils.showLongToast(mFragment.getActivity(), "暂不支持查看该专辑内容");
            } else {
                LogController.createInstance().pvListClicked("salbum");

                UIMain uiMain = (UIMain) mContext;
                Fragment fragment = OnlineAlbumDetailFragment.newInstance(songid, "搜索");

                // The page title joins the fragment class's simple name with the album name, so
                // different albums get distinct titles.
                String title = OnlineAlbumDetailFragment.class.getSimpleName() + item.mAlbumName;
                uiMain.showPage(fragment, title, true, null, false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors gotoAlbum for the singer page, using the same mId_1 id and building the title from
     * the artist name.
     */
    private void gotoArtist(BaiduMp3MusicFile item) {
        try {
            long songid = item.mId_1;
            LogUtil.d(TAG, "mGotoArtist >>" + songid);
            if (songid <= 0) {
                ToastUtils.showLongToast(mFragment.getActivity(), "暂不支持查看该歌手内容");
            } else {
                LogController.createInstance().pvListClicked("ssinger");

                UIMain uiMain = (UIMain) mContext;
                Fragment fragment = OnlineSingerDetailFragment.newInstance(songid, "搜索");

                String title = OnlineSingerDetailFragment.class.getSimpleName() + item.mArtistName;
                uiMain.showPage(fragment, title, true, null, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
