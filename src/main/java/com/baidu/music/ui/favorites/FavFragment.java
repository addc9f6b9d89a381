/*
 * Shows one favorites song list, chosen by the type and id in the fragment arguments, as a header
 * with counts, a row of cover images and a song list, and lets the user play it, clear its cache,
 * delete it or switch automatic caching. Songs arrive through FavoriteController into mFavListner
 * and refreshData, which fills both adapters and then asks CloudCacheController for each song's
 * cache state. That state comes back into mUiHandler. The fields songCount and cacheCount are
 * shared by these paths and feed the header text built in initCacheDesc. Listeners on the caching
 * and download singletons are added in onCreate and removed in onDestroy. Play-state, network and
 * broadcast observers follow onStart, onStop and onDestroyView, and loading starts in
 * onStartLoadData.
 */
package com.baidu.music.ui.favorites;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.baidu.music.common.sapi.LoginHelper;
import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.utils.WindowUtils;
import com.baidu.music.common.widget.BDListView;
import com.baidu.music.common.widget.LoadingDialog;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.logic.download.DownloadController2;
import com.baidu.music.logic.download.DownloadTask;
import com.baidu.music.logic.favorites.FavPreferenceController;
import com.baidu.music.logic.favorites.FavoriteController;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.observer.NetworkChangeObserver;
import com.baidu.music.logic.observer.PlayStateChangeObserver;
import com.baidu.music.logic.offlinecaching.OfflineCachingController;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.cloud.controller.CloudCacheController;
import com.baidu.music.ui.online.BaseOnlineFragment;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host activity has to be a UIMain, because onAttach casts to it and the back button, the
 * observers and the window size all go through that reference.
 */
public class FavFragment extends BaseOnlineFragment {

    /**
     * The instance has no arguments, so the caller has to set an arguments Bundle before the view
     * is built, since initParam reads it without a null check.
     */
    public static FavFragment newInstance() {
        return new FavFragment();
    }

    private static final String TAG = FavFragment.class.getSimpleName();

    /**
     * Message codes for uiHandler only; they overlap numerically with the MSG_ codes further down
     * (LOADING_HIDE and MSG_CACHE_STATUS_UPDATE are both 1), which works only because those go to
     * the separate mUiHandler.
     */
    public static final int LOADING_HIDE = 1;
    public static final int LOADING_SHOW = 2;
    public static final int ERROR_ONLY_WIFI = 3;
    public static final int ERROR_NO_NET = 4;

    /**
     * Song-count threshold for when the loading view is hidden: a list of 149 songs hides it as
     * soon as refreshData runs, while a list of 150 or more keeps it until the cache query result
     * reaches MSG_CACHE_QUERY_COMPLETE.
     */
    private static final int FAV_COUNT_STRAGE = 150;

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes.
     */
    private static final long MIN_FREE_SPACE = 10 * 1024 * 1024;

    /**
     * Which favorites list is shown; filled from the arguments in initParam and passed to every
     * controller call, adapter and cache request.
     */
    private int type = 0;
    private int listId = 0;
    private String title;
    /**
     * Song total and cached total shown in the header; seeded from the arguments and then
     * overwritten by refreshData, notifyRefreshUi, the cache query result and cacheNumListener.
     */
    private int songCount = 0;
    private int cacheCount = 0;
    /**
     * Number of song-list responses since the last requestData; 1 marks the first response, which
     * refreshData treats differently when it is empty.
     */
    private int initDataNum = 0;

    private View contentLayout;
    private View emptyLayout;
    private GridView mGridView;
    private FavTitlebarPicAdapter mFavTitlebarPicAdapter;

    private LayoutInflater mInflater;
    private BDListView mListView;
    private UIMain mUiMain;
    private FavSongAdapter mFavSongAdapter;
    private FavoriteController mFavController;
    private PopupWindow mPopupWindow;
    /**
     * Most recent list delivered by the favorites callback; refreshData replaces null with an
     * empty list before using it.
     */
    private ArrayList<FavoriteSong> mWhichList = null;
    private boolean mSlideEnd = false;
    private boolean mLoadData = false;
    protected boolean needShowLoading = false;

    /**
     * Called back by the song adapter after its rows change: it recounts songs and cached songs,
     * posts a header refresh, shows the empty page when no songs remain, and refreshes the list
     * cover image on a worker thread.
     */
    private FavUiListener mUiListener = new FavUiListener() {

        @Override
        public void notifyRefreshUi() {
            // Takes the count from the adapter rather than mWhichList, so rows removed through the
            // adapter are counted.
            songCount = mFavSongAdapter.getCount();
            cacheCount = mFavController.getFavoritesCachedCount(type, listId);
            LogUtil.d(TAG, "notifyRefreshUi, songCount=" + songCount);
            // Posting to mUiHandler means the header TextView is updated on the handler's thread,
            // whichever thread notifyRefreshUi is called from.
            Message msg = mUiHandler.obtainMessage(MSG_REFRESH_CACHE_DESC);
            mUiHandler.sendMessage(msg);

            if (songCount == 0) {
                showEmpty(true);
            }

            // The cover update runs off the calling thread, and it reads the adapter count again
            // because the items may change before the thread runs.
            new Thread() {
                @Override
                public void run() {
                    // An empty list leaves the cover alone; a null first item falls back to
                    // updateFavoritesListImage with a fixed value instead of a song id.
                    if (mFavSongAdapter.getCount() != 0) {
                        FavoriteSong song = mFavSongAdapter.getItem(0);
                        if (song != null) {
                            mFavController.getFavListImgAndUpdateBySongId(song.songId, listId, type);
                        }
                        else {
                            mFavController.updateFavoritesListImage(type, listId, "baidu");
                        }
                    }
                }
            }.start();
        }
    };


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that is not a UIMain throws ClassCastException here, before any view is built.
        mUiMain = (UIMain) activity;
    }

    private FavPreferenceController mFavPreferencesController;
    private PreferencesController mPreferencesController;
    private CloudCacheController mCacheController;
    private OfflineCachingController mOfflineCachingController; // 云缓存
    /**
     * Reacts only to cacheType 2: it ends the loading view, shows the cleared toast, queries the
     * cache state again and then recounts through mUiListener, so the header shows the new cached
     * count.
     */
    public OfflineCachingController.DeleteOfflineCacheListener cacheDeleteListener = new OfflineCachingController.DeleteOfflineCacheListener() {
        @Override
        public void ondeleteComplete(int cacheType) {
            LogUtil.d(TAG, "DeleteOfflineCacheListener.ondeleteComplete, type=" + cacheType);
            if(cacheType == 2){
                hideDialogLoading();
                ToastUtils.showShortToast(mContext, R.string.tip_fav_cache_clear);
                loadCacheStatus();
                mUiListener.notifyRefreshUi();
            }
        }
    };
    private Dialog mDeleteDialog = null;
    private DownloadController2 mDownloadController;// 下载
    private LoadingDialog mLoadingDialog;// loading


    /**
     * Each listener added here is on a shared controller instance and is removed in onDestroy, so
     * it lives as long as the fragment and not as long as its view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // mContext is set here and used by onCreateView and by all the callbacks below, so it has
        // to be assigned before any of them run.
        mContext = getActivity();
        mPreferencesController = PreferencesController.getPreferences(mContext);
        mFavPreferencesController = new FavPreferenceController(mContext);
        mFavController = new FavoriteController(mContext);
        mCacheController = CloudCacheController.getInstance(mContext);
        mOfflineCachingController = OfflineCachingController.getInstance(mContext);
        mOfflineCachingController.setSongListOfflineProgressListeners(cacheNumListener);
        mOfflineCachingController.setDeleteOfflineCacheListener(cacheDeleteListener);
        mDownloadController = DownloadController2.getInstance(mContext);
        mDownloadController.addStatusListener(mDownloadStatusListener);
    }

    private final Object mLock = new Object();
    private Context mContext;
    private TextView mTitleView;
    private TextView mDescView;
    private ImageView mCloudLogoView;
    private ImageView mAllCachedView;

    /**
     * The order of steps matters: initParam must run before the adapter is built because the
     * adapter takes type and listId, and initHeader needs the counts from initParam to format the
     * description.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreateView()");

        mInflater = inflater;
        final View root = inflater.inflate(R.layout.ui_fav_detail_song, null);
        initParam();


        mFavSongAdapter = new FavSongAdapter(mContext, mFavController, type, listId);
        mFavSongAdapter.setListener(mUiListener);

        initHeader(root);

        mHeaderWifiCacheToggle = (ToggleButton) root.findViewById(R.id.header_wifi_cache_toggle);
        // The saved state is applied before the change listener is attached, so restoring it does
        // not call doCacheChange, which would write the preference again and start or stop
        // caching.
        initCacheConfig();
        mHeaderWifiCacheToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                doCacheChange(isChecked);
            }
        });

        mActionMore = (ImageView) root.findViewById(R.id.header_action_more);
        mActionMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any popup already showing is dismissed first, so repeated taps on the more
                // button never leave two popups on screen.
                dismissActionPopup();
                showActionPopup();
            }
        });

        mImgContainer = root.findViewById(R.id.img_container);

        fitHeigth();

        mGridView = (GridView)root.findViewById(R.id.image_grid_3);

        mFavTitlebarPicAdapter = new FavTitlebarPicAdapter(mContext, mGridView);
        mGridView.setAdapter(mFavTitlebarPicAdapter);

        mListView = (BDListView) root.findViewById(R.id.song_list);
        mListView.setAdapter(mFavSongAdapter);
        mListView.requestFocus();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtil.d(TAG, "onItemClick, position=" + position);
                // The adapter and position checks skip clicks on rows outside the song items, such
                // as list headers or footers.
                if (mFavSongAdapter != null && position >= 0 && position < mFavSongAdapter.getCount()) {
                    // A row the adapter reports as not playable only shows the network-failure
                    // toast and does not start playback.
                    boolean canPlay = mFavSongAdapter.isCanPlay(position);
                    if (canPlay) {
                        playAll(position);
                    } else {
                        ToastUtils.showShortToast(mContext,R.string.error_network_fail);
                    }
                }
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // The row menu is opened from the row's ViewHolder tag; returning true consumes
                // the long press even without a holder, so no item click follows.
                FavSongAdapter.ViewHolder holder = (FavSongAdapter.ViewHolder) v.getTag();
                if (holder != null) {
                    holder.showPopupMenu();
                }
                return true;
            }
        });

        contentLayout = root.findViewById(R.id.content_layout);
        emptyLayout = root.findViewById(R.id.empty_layout);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        LogUtil.d(TAG, "onResume");
        super.onResume();
    }

    /**
     * initDataNum is reset so the next response is counted as the first; the songs come back
     * asynchronously through mFavListner.
     */
    private void requestData() {
        initDataNum = 0;
        mFavController.getFavoritesSongs(type, listId, mFavListner);
    }

    /**
     * Also run by the retry and wifi-only buttons of the error page, so each retry shows the
     * loading view and requests the list again.
     */
    @Override
    public void onStartLoadData() {
        super.onStartLoadData();

        mSlideEnd = true;
        showLoading();
        requestData();

    }

    /**
     * The play-state and network observers pair with onStop, while the broadcast receiver pairs
     * with unregisterPlayStateListener in onDestroyView.
     */
    @Override
    public void onStart() {
        super.onStart();
        registerObservers();
        registerNetworkChangeObserver(networkChangeObserver);

        registerFavOnPlayFragmentListener();
    }

    @Override
    public void onStop() {
        super.onStop();
        unRegisterObservers();
        unRegisterNetworkChangeObserver(networkChangeObserver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterPlayStateListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listeners and callbacks added in onCreate and during caching. They stay
        // while the fragment waits on the back stack, so the view made again on return keeps
        // getting the counts and the cache states.
        mOfflineCachingController.removeSongListOfflineProgressListener(cacheNumListener);
        mOfflineCachingController.removeDeleteOfflineCacheListener(cacheDeleteListener);
        mCacheController.removeStatusCallback(cacheStatusCallback);
        mDownloadController.removeStatusListener(mDownloadStatusListener);
    }

    /**
     * The keys must match what the caller puts in the Bundle; an absent int key reads as 0 and an
     * absent title as null.
     */
    private void initParam() {
        Bundle b = getArguments();
        type = b.getInt("type");
        listId = b.getInt("id");
        title = b.getString("title");
        songCount = b.getInt("count");
        cacheCount = b.getInt("cache");
    }

    private ImageView mBtnBack, mActionMore;
    private View mImgContainer;

    /**
     * For type 1 the title is a fixed string and the cloud logo shows only when the user is logged
     * in; every other type shows the title argument, with the logo only for type 2.
     */
    private void initHeader(View root) {
        LogUtil.d(TAG, "showTitle");
        mTitleView = (TextView) root.findViewById(R.id.header_title);
        mDescView = (TextView) root.findViewById(R.id.header_desc);

        mCloudLogoView = (ImageView) root.findViewById(R.id.img_cloud);
        mAllCachedView = (ImageView) root.findViewById(R.id.img_all_cached);

        if (1 == type) {
            mTitleView.setText(R.string.fav_detail_song_title);

            if (LoginHelper.isLogin()) {
                mCloudLogoView.setVisibility(View.VISIBLE);
            } else {
                mCloudLogoView.setVisibility(View.GONE);
            }

        } else {
            mTitleView.setText(title);

            if (2 == type) {
                mCloudLogoView.setVisibility(View.VISIBLE);
            } else {
                mCloudLogoView.setVisibility(View.GONE);
            }
        }

        initCacheDesc();

        mBtnBack = (ImageView) root.findViewById(R.id.btn_return);
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });

        mBtnPlayAll = (ImageView) root.findViewById(R.id.btn_play_all);
        mBtnPlayAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playAll(0);
            }
        });
    }

    /**
     * Picks one of two format strings, and both receive songCount then cacheCount: with 20 songs
     * and 20 cached the all-cached text and icon show, with 20 and 5 the total text shows, and
     * with 0 and 0 the total text shows because songCount must be above zero.
     */
    private void initCacheDesc() {
        String tip = mContext.getString(R.string.my_fav_total_cache);
        if (songCount == cacheCount
                && songCount > 0) {
            tip = mContext.getString(R.string.my_fav_cache);
            mAllCachedView.setVisibility(View.VISIBLE);
        } else {
            mAllCachedView.setVisibility(View.GONE);
        }

        String desc = String.format(tip, songCount, cacheCount);
        mDescView.setText(desc);
    }

    /**
     * Leaves through the activity's back handling, so the fragment is removed just as if the user
     * had pressed back.
     */
    private void exit() {
        mUiMain.onBackPressed();
    }

    private ToggleButton mHeaderWifiCacheToggle;
    private ImageView mBtnPlayAll;
    /**
     * A new popup is inflated on every call; it is focusable and touchable outside, so a tap
     * outside closes it. The first entry clears the cache for every type, and the second entry,
     * for deleting the list, appears only when type is not 1.
     */
    private void showActionPopup() {
        mPopupWindow = new PopupWindow(mInflater.inflate(R.layout.popup_songlist_action_more, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setAnimationStyle(R.style.AnimationFade);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        mPopupWindow.setFocusable(true);
        mPopupWindow.showAsDropDown(mActionMore);
        View contentView = mPopupWindow.getContentView();
        TextView sortType = (TextView) contentView.findViewById(R.id.first_sort);
        sortType.setVisibility(View.VISIBLE);
        sortType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissActionPopup();
                showClearCacheDialog();
            }
        });
        if (1 != type) {
            sortType = (TextView) contentView.findViewById(R.id.second_sort);
            sortType.setVisibility(View.VISIBLE);
            sortType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissActionPopup();
                    showDeleteSonglistDialog();
                }
            });

        }
    }

    private void dismissActionPopup() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * The loading view is shown first and hidden in cacheDeleteListener when the deletion reports
     * cacheType 2; the ids passed are all songs the adapter holds.
     */
    private void doClearCache() {
        LogUtil.d(TAG, "doClearCache");
        showDialogLoading(mContext.getString(R.string.fav_cache_delete_loading_message));
        long[] songidlist = mFavSongAdapter.getItemsArray();
        mOfflineCachingController.deleteFromOfflineCacheBySongIDList(songidlist, type, listId);
    }

    /**
     * The stored delete-check preference decides whether the list's cached files are removed along
     * with it; the result arrives in mDeleteFavListener, which leaves the page on success.
     */
    private void doDeleteSonglist() {
        boolean needDeleteCache = mPreferencesController.getFavListDeleteCheck();
        LogUtil.d(TAG, "doDeleteSonglist, needDeleteCache=" + needDeleteCache);
        mFavController.deleteList(type, listId, needDeleteCache, mDeleteFavListener);
    }

    /**
     * The clear-cache and delete-list dialogs share mDeleteDialog, so any previous one is
     * dismissed before a new one replaces the reference.
     */
    private void showClearCacheDialog() {
        LogUtil.d(TAG, "showDeleteDialog()");
        StringBuilder dialogDesc = new StringBuilder();
        dialogDesc.append(mContext.getString(R.string.tip_fav_cache_clear_confirm));

        if (mDeleteDialog != null) {
            mDeleteDialog.dismiss();
        }
        mDeleteDialog = DialogUtils.getMessageDialog(mContext,
                mContext.getString(R.string.fav_action_clear_cache),
                dialogDesc.toString(),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (mDeleteDialog != null) {
                            mDeleteDialog.dismiss();
                        }
                        doClearCache();
                    }

                }, new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (mDeleteDialog != null) {
                            mDeleteDialog.dismiss();
                        }
                    }

                });
        mDeleteDialog.show();
    }

    /**
     * Deleting a list needs a network: without one only a toast shows, and with wifi-only on over
     * mobile data a confirmation comes first.
     */
    private void showDeleteSonglistDialog() {
        LogUtil.d(TAG, "showDeleteSonglistDialog()");

        if (!NetworkHelpers.isNetworkAvailable(TingApplication
                .getAppContext())) {
            ToastUtils.showLongToast(getActivity(), getString(R.string.online_network_connect_error));
        } else {
            PreferencesController pc = PreferencesController
                    .getPreferences(TingApplication.getAppContext());
            if (pc.getOnlyUseWifi()
                    && NetworkHelpers
                    .isUsingMobileNetwork(TingApplication.getAppContext())) {
                // only wifi
                OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(getActivity());
                connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {
                    @Override
                    public void onContinue() {
                        // Continuing calls this method again, so the network and wifi-only checks
                        // run once more before the delete dialog can appear.
                        showDeleteSonglistDialog();
                    }

                    @Override
                    public void onCancel() {}
                });
                connectInWifiDialog.show();
            } else {
                StringBuilder dialogDesc = new StringBuilder();
                dialogDesc.append(mContext.getString(R.string.tip_fav_cache_delete_songlist));

                if (mDeleteDialog != null) {
                    mDeleteDialog.dismiss();
                }
                mDeleteDialog = DialogUtils.getMessageDialogWithCheckbox(mContext,
                        mContext.getString(R.string.fav_action_delete_songlist),
                        dialogDesc.toString(),
                        mContext.getString(R.string.tip_fav_cache_delete_songlist_checkbox),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                if (mDeleteDialog != null) {
                                    mDeleteDialog.dismiss();
                                }
                                doDeleteSonglist();
                            }

                        }, new android.view.View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                if (mDeleteDialog != null) {
                                    mDeleteDialog.dismiss();
                                }
                            }

                        });
                mDeleteDialog.show();
            }

        }
    }

    /**
     * The caching switch is stored per listId, and the same value is pushed to both the toggle and
     * the adapter so they agree when the view opens.
     */
    private void initCacheConfig() {
        LogUtil.d(TAG, "initCacheConfig");
        mEnableCache = mFavPreferencesController.getConfig(listId);
        mHeaderWifiCacheToggle.setChecked(mEnableCache);
        mFavSongAdapter.setWifiCache(mEnableCache);
    }

    /**
     * With wifi-only on over mobile data, playback may need a confirmation first; in every other
     * case it goes straight to playAllWithoutCheck. An empty list only shows a toast, an index
     * past the end does nothing, and any exception is caught and printed.
     */
    private void playAll(int index) {
        try {
            LogUtil.d(TAG, "playAll, index=" + index);
            final List<FavoriteSong> mList = mFavSongAdapter.getItems();
            if (mList == null || mList.size() == 0) {
                ToastUtils.showShortToast(mContext, R.string.error_fav_play_songlist_empty);
            }
            if (mList != null && mList.size() != 0 && index < mList.size()) {

                PreferencesController pc = PreferencesController
                        .getPreferences(TingApplication.getAppContext());
                if (pc.getOnlyUseWifi()
                        && NetworkHelpers
                        .isUsingMobileNetwork(TingApplication.getAppContext())) {

                    // When no song is cached the dialog has only a continue choice, and continuing
                    // clears the only-play-cache preference before playing.
                    if(mFavSongAdapter.isAllUncached()){
                        OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(getActivity(),
                                mContext.getResources().getString(R.string.wifi_mobile_play_desc_flag_on),
                                mContext.getResources().getString(R.string.wifi_mobile_play_yes),
                                null);
                        connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {
                            @Override
                            public void onContinue() {
                                mPreferencesController.setOnlyPlayCache(false);
                                playAllWithoutCheck(mList, index);
                            }
                            @Override
                            public void onCancel() {}
                        });
                        connectInWifiDialog.show();
                        return;
                    }

                    // When the chosen song is neither cached nor downloaded the dialog has two
                    // choices: continue plays with network playback allowed, while cancel sets
                    // only-play-cache and still plays.
                    if(!mFavSongAdapter.isItemCached(index) && !mFavSongAdapter.isItemDownloaded(index)){
                        OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(getActivity(),
                                mContext.getResources().getString(R.string.wifi_mobile_play_desc_flag_on),
                                mContext.getResources().getString(R.string.wifi_mobile_play_yes),
                                mContext.getResources().getString(R.string.wifi_mobile_play_only_cache));
                        connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {
                            @Override
                            public void onContinue() {
                                mPreferencesController.setOnlyPlayCache(false);
                                playAllWithoutCheck(mList, index);
                            }
                            @Override
                            public void onCancel() {
                                mPreferencesController.setOnlyPlayCache(true);
                                playAllWithoutCheck(mList, index);
                            }
                        });
                        connectInWifiDialog.show();
                        return;
                    } else {
                        // Otherwise the chosen song is available offline, so playback starts at
                        // once and the toast warns that songs without a cache will be skipped.
                        ToastUtils.showShortToast(mContext, R.string.wifi_mobile_play_toast_skip_nocache);
                    }
                }

                playAllWithoutCheck(mList, index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the favorites into a play queue: it logs a page view and picks a source label by type,
     * gives songs without a stored path the adapter's cache file path, and starts playback at
     * index with that song's title.
     */
    private void playAllWithoutCheck(List<FavoriteSong> list, int index){
        try{
            final String from;
            if (type == 1) {
                LogController.createInstance().pvListClicked("myfavo");
                from = "收藏-歌曲";
            } else {
                LogController.createInstance().pvListClicked("singlist");
                from = "收藏-歌单";
            }

            // This check comes after the page-view log, so a bad index is still logged but starts
            // nothing.
            if(list == null || index >= list.size()) {
                return;
            }
            String title = list.get(index).title;
            ArrayList<BaiduMp3MusicFile> mBaiduMp3MusicFileList = new ArrayList<>(list.size());
            for (int i = 0; i < list.size(); i++) {
                FavoriteSong file = list.get(i);
                BaiduMp3MusicFile mBaiduMp3MusicFile = new BaiduMp3MusicFile(file);
                // 如果file.path为空，代表是未下载缓存，使用缓存路径播放
                if (StringUtils.isEmpty(file.path)) {
                    // If the adapter has no cache path either, the path set by the music file
                    // constructor is kept.
                    String path = mFavSongAdapter.getCacheFilePath(file.songId);
                    if (!StringUtils.isEmpty(path)) {
                        mBaiduMp3MusicFile.mPath = path;
                    }
                }
                mBaiduMp3MusicFile.mFrom = from;
                mBaiduMp3MusicFileList.add(mBaiduMp3MusicFile);
            }
            LogUtil.d(TAG, "playAllWithoutCheck, canPlay num=" + mBaiduMp3MusicFileList.size());
            // 播放全部
            MusicPlayServiceController.playAllFav(mContext, mBaiduMp3MusicFileList, index, title);

        } catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * The controller may call back on another thread; the result is dropped when the fragment has
     * no activity, and otherwise it is handed to the main thread before any view is touched.
     */
    private FavoriteController.OnGetFavoritesSongsListener mFavListner = new FavoriteController.OnGetFavoritesSongsListener() {

        @Override
        public void onGetFavoritesSongs(int type, int listid, final ArrayList<FavoriteSong> list) {

            Activity a = getActivity();
            if (a == null)
                return;

            a.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    LogUtil.d(TAG, "onGetFavoritesSongs");
                    // mLoadData records that a response has arrived; refreshData decides what to
                    // show from mWhichList.
                    mWhichList = list;
                    mLoadData = true;
                    refreshData();
                }
            });
        }

        @Override
        public void onError(final int errorCode) {

            Activity a = getActivity();
            if (a == null)
                return;

            a.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    doError(errorCode);
                }
            });
        }
    };

    /**
     * Errors 10002 and 10004 skip the toast, while every code still ends the loading view and may
     * show the network error page.
     */
    private void doError(int errorCode) {
        LogUtil.d(TAG, "OnGetFavoritesSongsListener.onError");
        hideDialogLoading();
        showEmptyPage();
        if (10002 != errorCode
                && 10004 != errorCode) {
            ToastUtils.showShortToast(mContext, R.string.error_fav_background);
        }
    }

    /**
     * The error page appears only when the adapter holds no songs, so songs already on screen stay
     * visible after a failed reload.
     */
    private void showEmptyPage(){
        LogUtil.d(TAG, "showEmptyPage, local data=" + mFavSongAdapter.getItems().size());
        if (mFavSongAdapter.getItems() == null
                || mFavSongAdapter.getItems().size() <= 0) {
            // No network posts ERROR_NO_NET; mobile data with wifi-only on posts ERROR_ONLY_WIFI;
            // any other case posts nothing and the empty page decided elsewhere stays.
            if (!NetworkHelpers.isNetworkAvailable(TingApplication
                    .getAppContext())) {
                Message msg = uiHandler.obtainMessage(ERROR_NO_NET);
                uiHandler.sendMessage(msg);
            } else {
                if (NetworkHelpers.isUsingMobileNetwork(TingApplication
                        .getAppContext())) {
                    if (mPreferencesController.getOnlyUseWifi()) {
                        Message msg = uiHandler.obtainMessage(ERROR_ONLY_WIFI);
                        uiHandler.sendMessage(msg);
                    }
                }
            }
        }
    }

    /**
     * Applies the latest response: it counts it, hides loading for short lists, skips a non-empty
     * list equal to what the adapter already holds, and otherwise recounts, redraws the header and
     * either shows the empty page or loads the adapters, queries cache state and starts caching
     * when enabled.
     */
    private void refreshData() {
        initDataNum ++;
        LogUtil.d(TAG, "OnGetFavoritesSongsListener.run, initDataNum=" + initDataNum);
        if (!isDetached()) {
            if (mWhichList == null) {
                mWhichList = new ArrayList<FavoriteSong>();
            }
            if(mWhichList.size() < FAV_COUNT_STRAGE){
                hideDialogLoading();
            }
            // The comparison uses List.equals, so it depends on FavoriteSong.equals; an equal list
            // leaves the counts and the rows untouched.
            if (mWhichList != null && mWhichList.size() > 0 && mWhichList.equals(mFavSongAdapter.getItems())) {
                LogUtil.d(TAG, "OnGetFavoritesSongsListener, data is same, not refresh list's data");
            } else {
                songCount = mWhichList.size();
                cacheCount = mFavController.getFavoritesCachedCount(type, listId);

                initCacheDesc();

                LogUtil.d(TAG, "OnGetFavoritesSongsListener.refreshData, data="
                        + mWhichList.size());

                if (mWhichList == null
                        || mWhichList.size() == 0) {
                    // An empty first response for a logged-in user on a type other than 3 keeps
                    // the loading view, so a later response can fill the list; any later empty
                    // response, type 3, or a logged-out user shows the empty page.
                    if(!isFirstResponse() || type == 3 || !LoginHelper.isLogin()){
                        showEmpty(true);
                    } else {
                        showDialogLoading("");
                    }

                } else {
                    showEmpty(false);
                    isSecondResponse();
                    // The adapter gets the list before loadCacheStatus runs, since the cache query
                    // reads the adapter's items.
                    mFavSongAdapter.setItems(mWhichList);
                    mFavSongAdapter.notifyDataSetChanged();
                    mListView.requestFocus();

                    mFavTitlebarPicAdapter.setItems(mWhichList);
                    mFavTitlebarPicAdapter.notifyDataSetChanged();

                    loadCacheStatus();
                    LogUtil.d(TAG, "OnGetFavoritesSongsListener, mEnableCache=" + mEnableCache + ", count=" + songCount + "|" + cacheCount);

                    // With the switch on, each non-empty load queues the songs that still need
                    // caching.
                    if (mEnableCache) {
                        startWifiCache();
                    }
                }
            }
        }
    }


    private boolean isFirstResponse(){
        return initDataNum == 1;
    }

    private boolean isSecondResponse(){
        return initDataNum >= 2;
    }

    /**
     * Shows either the content or the empty layout, never both; hideEmpty hides both so that only
     * the load view's error page remains.
     */
    public void showEmpty(boolean isEmpty){
        LogUtil.d(TAG, "showEmpty, isEmpty=" + isEmpty);
        if(isEmpty){
            contentLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    private void hideEmpty(){
        contentLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
    }

    /**
     * The cache query is asynchronous; its map comes back through cacheQueryCallback as
     * MSG_CACHE_QUERY_COMPLETE.
     */
    private void loadCacheStatus() {
        ArrayList<FavoriteSong> list = mFavSongAdapter.getItems();
        LogUtil.d(TAG, "loadCacheStatus, list.size=" + list.size());
        mCacheController.query(list, cacheQueryCallback);
    }

    private boolean mEnableCache;

    /**
     * The flag and the stored preference are changed under mLock, so a start or stop run holding
     * the lock does not see one changed without the other.
     */
    private void doCacheChange(boolean isChecked) {
        LogUtil.d(TAG, "doCacheChange, cache status=" + mEnableCache + "|" + isChecked);
        synchronized (mLock) {
            mEnableCache = isChecked;
            mFavPreferencesController.setConfig(listId, mEnableCache);
        }
        onWifiCacheSettingChanged();
    }

    /**
     * Turning caching on queues songs at once, then shows a one-time explanation dialog and clears
     * its flag, or a short toast on later times; turning it off removes songs not yet cached from
     * the queue.
     */
    private void onWifiCacheSettingChanged() {
        if (mFavSongAdapter != null) {
            mFavSongAdapter.setWifiCache(mEnableCache);
            if (mEnableCache) {
                startWifiCache();
                if(PreferencesController.getInstance().getFirstOfflineCached()) {
                    String title = mContext.getString(R.string.bdmusic_tip_title);
                    String message = mContext.getString(R.string.offline_cache_tip_message);
                    String closeMessage = mContext.getString(R.string.cloud_i_know);
                    View.OnClickListener listener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    };
                    dialog = DialogUtils.getMessageOnlyCloseDialog(getActivity(), title, message,
                            closeMessage, listener);
                    dialog.show();
                    PreferencesController.getInstance().setFirstOfflineCached(false);
                } else {
                    Toast.makeText(mContext, "已开启, 将在WIFI下自动缓存", Toast.LENGTH_SHORT).show();
                    NetworkHelpers.isUsingWifiNetwork(mContext);
                }
            } else {
                stopWifiCache();
            }
        }
    }

    /**
     * The explanation dialog is kept in this field so its close button can dismiss it.
     */
    Dialog dialog = null;

    private volatile boolean mStartWifiCache = false;

    /**
     * Runs on the calling thread: it needs at least one song, no run in progress and the
     * controller's permission, and then sends the adapter's songs still to cache to
     * insertFavCache, with progress reported through cacheStatusCallback.
     */
    private void startWifiCache() {
        LogUtil.d(TAG, "startWifiCache");
        if (songCount > 0 && !mStartWifiCache && OfflineCachingController.isCanOfflineCache()) {
            synchronized (mLock) {
                mStartWifiCache = true;
                long[] ids = mFavSongAdapter.getToCacheSongIdsArray();
                if (ids != null && ids.length > 0) {
                    mCacheController.insertFavCache(ids, type, listId, cacheStatusCallback);
                }
                mStartWifiCache = false;
            }
        }
    }

    private volatile boolean mStopWifiCache = false;

    /**
     * Removal runs on a new thread under mLock, so it waits for any start run; mStopWifiCache is
     * set only once that thread begins, and no callback is given for the deletion.
     */
    private void stopWifiCache() {
        if (!mStopWifiCache) {
            Thread stopThread = new Thread() {
                @Override
                public void run() {
                    mStopWifiCache = true;
                    synchronized (mLock) {
                        ArrayList<Long> ids = mFavSongAdapter
                                .getUnCachedSongIds();
                        // Only songs the adapter reports as not yet cached are removed, so songs
                        // that have finished caching stay on disk.
                        if (ids != null
                                && ids.size() > 0) {
                            mCacheController.deleteFavCache(ids, type, listId,
                                    null);
                        }
                    }
                    mStopWifiCache = false;
                }
            };
            stopThread.start();
        }
    }

    private void registerObservers() {
        mUiMain.registerPlayStateChangeObserver(mPlayStateChangeObserver);
    }

    private void unRegisterObservers() {
        mUiMain.unRegisterPlayStateChangeObserver(mPlayStateChangeObserver);
    }

    /**
     * Both methods do nothing when the fragment was never attached to a UIMain.
     */
    public void registerNetworkChangeObserver(NetworkChangeObserver networkChangeObs) {
        if (mUiMain != null) {
            mUiMain.registerNetworkChangeObserver(networkChangeObs);
        }
    }

    public void unRegisterNetworkChangeObserver(NetworkChangeObserver networkChangeObs) {
        if (mUiMain != null) {
            mUiMain.unRegisterNetworkChangeObserver(networkChangeObs);
        }
    }

    /**
     * Any network change redraws the rows, so row state is shown again for the new connection.
     */
    NetworkChangeObserver networkChangeObserver = new NetworkChangeObserver() {

        @Override
        public void onNetworkChange(boolean connected, Bundle bundle) {
            LogUtil.d(TAG, "onNetworkChange, connected=" + connected);
            mFavSongAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Code 10002 gives the network-failure toast; every other code gives the generic favorites
     * error.
     */
    public void showErrorMsg(int errorCode) {
        if (10002 == errorCode) {
            ToastUtils.showShortToast(mContext, R.string.error_network_fail);
            return;
        }
        ToastUtils.showShortToast(mContext, R.string.error_fav_background);
    }

    /**
     * Only the play-info-changed action redraws the rows; all other play-state events are ignored.
     */
    private PlayStateChangeObserver mPlayStateChangeObserver = new PlayStateChangeObserver() {

        @Override
        public void onPlayStateChange(String what, Bundle bundle) {
            LogUtil.d(TAG, "onPlayStateChange what=" + what);
            if ("com.ixderex.mp3.playinfo_changed".equals(what)) {

                mFavSongAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void stopRequestOnlineData() {

    }

    @Override
    public void refreshList() {

    }


    /**
     * Any broadcast matching the filter reloads the whole list through requestData, which also
     * resets the response count.
     */
    private BroadcastReceiver mFavOnPlayFragmentListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();
            LogUtil.i(TAG, "mFavOnPlayFragmentListener.onReceive() action=[" + action + "]");
            requestData();
        }
    };

    /**
     * Registration and unregistration both depend on listId being -1, so the receiver is only
     * unregistered when it was registered.
     */
    private void registerFavOnPlayFragmentListener() {
        LogUtil.d(TAG, "registerFavOnPlayFragmentListener, listId=" + listId);
        if (-1 == listId) {
            IntentFilter localIntentFilter = new IntentFilter();
            localIntentFilter.addAction("com.ixderex.mp3.fav_state_changed");
            getActivity().registerReceiver(mFavOnPlayFragmentListener,
                    localIntentFilter);
        }
    }

    private void unregisterPlayStateListener() {
        LogUtil.d(TAG, "unregisterPlayStateListener, listId=" + listId);
        if (-1 == listId) {
            getActivity().unregisterReceiver(mFavOnPlayFragmentListener);
        }

    }

    /**
     * Codes handled by mUiHandler.
     */
    private static final int MSG_CACHE_QUERY_COMPLETE = 0;
    private static final int MSG_CACHE_STATUS_UPDATE = 1;
    private static final int MSG_DEL_SONG_LIST = 11;
    private static final int MSG_REFRESH_CACHE_DESC = 21;

    /**
     * Reports one song at a time: the status and path are wrapped together with the song id and
     * posted to mUiHandler, which updates that row on its own thread; arg1 and arg2 both carry the
     * status.
     */
    public CloudCacheController.CloudCacheStatusCallback cacheStatusCallback = new CloudCacheController.CloudCacheStatusCallback() {

        @Override
        public void onStatusUpdate(long songId, String path, int status) {
            if (mUiHandler != null) {
                OfflineCachingController.OfflineCacheStatus offlineCacheStatus = new OfflineCachingController.OfflineCacheStatus(
                        status, path);
                OfflineCachingController.OfflineCacheStatusWithId obj = new OfflineCachingController.OfflineCacheStatusWithId(
                        songId, offlineCacheStatus);
                Message message = mUiHandler.obtainMessage(MSG_CACHE_STATUS_UPDATE,
                        status, status, obj);
                mUiHandler.sendMessage(message);
            }
        }
    };

    /**
     * Passes the whole id-to-status map, which may be null, to mUiHandler for
     * MSG_CACHE_QUERY_COMPLETE.
     */
    public CloudCacheController.CloudCacheQueryCallback cacheQueryCallback = new CloudCacheController.CloudCacheQueryCallback() {

        @Override
        public void onQueryComplete(HashMap<Long, OfflineCachingController.OfflineCacheStatus> map) {
            LogUtil.d(TAG, "onQueryComplete()  map=" + (map == null ? "null" : map.size()));
            if (mUiHandler != null) {
                Message message = mUiHandler.obtainMessage(MSG_CACHE_QUERY_COMPLETE, map);
                mUiHandler.sendMessage(message);
            }
        }
    };

    /**
     * Writes the value 200 into the cache status of the given song ids through a new
     * FavoriteController built on the fragment's mContext, off the main thread.
     */
    public class UpdateStatusThread extends Thread {
        private long[] ids;

        public UpdateStatusThread(Context context, long[] ids) {
            this.ids = ids;
        }

        @Override
        public void run() {
            FavoriteController fc = new FavoriteController(mContext);
            fc.updateCacheStatus(ids, 200);
        }
    }


    /**
     * A Handler built with no Looper binds to the thread that creates the fragment; every message
     * is handled inside a catch of Throwable, so a bad payload is printed rather than thrown.
     */
    private Handler mUiHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            try{
                super.handleMessage(msg);
                LogUtil.d(TAG, "mUiHandler, msg=" + msg.what);
                switch (msg.what) {
                    case MSG_CACHE_QUERY_COMPLETE:
                        // Lists of 150 songs or more kept the loading view through refreshData,
                        // and it is hidden here once the cache state is known.
                        if(songCount >= FAV_COUNT_STRAGE){
                            hideDialogLoading();
                        }

                        HashMap<Long, OfflineCachingController.OfflineCacheStatus> map = (HashMap<Long, OfflineCachingController.OfflineCacheStatus>) msg.obj;
                        if (map != null) {
                            mFavSongAdapter.updateStatus(map);
                            // Collects the ids whose status is STATUS_SUCCESS, which become the
                            // new cached count below.
                            Set set = map.entrySet();
                            Map.Entry entry;
                            Iterator iter = set.iterator();
                            ArrayList<Long> songcachedlist = new ArrayList<Long>();
                            while (iter.hasNext()) {
                                entry = (Map.Entry) iter.next();
                                Long key = (Long) entry.getKey();
                                OfflineCachingController.OfflineCacheStatus val = (OfflineCachingController.OfflineCacheStatus) entry
                                        .getValue();
                                if (val.status == CloudCacheController.STATUS_SUCCESS) {
                                    songcachedlist.add(key);
                                }
                            }
                            if (songcachedlist != null) {
                                int size = songcachedlist.size();// 已经缓存成功的歌曲列表数量
                                // The count only rises here: with cacheCount 5 and 8 successes,
                                // cacheCount becomes 8, the header is redrawn and the 8 ids are
                                // written back on a worker thread; with 8 or fewer nothing
                                // changes.
                                if (size > cacheCount) {
                                    long[] ID = new long[size];
                                    for (int i = 0; i < songcachedlist.size(); i++) {
                                        ID[i] = songcachedlist.get(i);
                                    }
                                    cacheCount = size;
                                    initCacheDesc();
                                    UpdateStatusThread scanner = new UpdateStatusThread(TingApplication.getAppContext(), ID);
                                    scanner.start();
                                }
                            }
                        }

                        break;
                    case MSG_CACHE_STATUS_UPDATE:
                        OfflineCachingController.OfflineCacheStatusWithId obj = (OfflineCachingController.OfflineCacheStatusWithId) msg.obj;
                        // Status messages without an object or with a song id of 0 or less are
                        // ignored.
                        if(obj != null && obj.songId > 0){
                            LogUtil.d(TAG, "mUiHandler, update one, obj=" + obj);
                            mFavSongAdapter.updateStatus(obj.songId, obj.offlineCacheStatus);
                        }
                        break;

                    // Sent after a successful list delete, so the page closes on the handler's
                    // thread.
                    case MSG_DEL_SONG_LIST:
                        exit();
                        break;
                    case MSG_REFRESH_CACHE_DESC:
                        initCacheDesc();
                        break;
                    default:
                        break;
                }
            }catch(Throwable t){
                t.printStackTrace();
            }
        }
    };

    /**
     * Progress for other lists is ignored; for this list the cached count is read again from the
     * controller instead of using cachedNum, and the header is refreshed through mUiHandler.
     */
    public OfflineCachingController.SongListOfflineProgressListener cacheNumListener = new OfflineCachingController.SongListOfflineProgressListener() {
        @Override
        public void onProgressUpdate(long songListId, int status, int cachedNum) {
            LogUtil.d(TAG, "cacheNumListener, songListId=" + songListId + ", status=" + status + ", cachedNum=" + cachedNum);
            if (listId == songListId) {
                cacheCount = mFavController.getFavoritesCachedCount(type, listId);
                LogUtil.d(TAG, "cacheNumListener.onProgressUpdate, cacheCount=" + cacheCount);
                Message msg = mUiHandler.obtainMessage(MSG_REFRESH_CACHE_DESC);
                mUiHandler.sendMessage(msg);
            }
        }
    };

    /**
     * On success the toast shows and MSG_DEL_SONG_LIST closes the page; errors go to showErrorMsg
     * and the page stays.
     */
    private FavoriteController.OnDeleteFavoritesListListener mDeleteFavListener = new FavoriteController.OnDeleteFavoritesListListener() {

        @Override
        public void onDeleteSuccess(int type, int listid) {
            ToastUtils.showShortToast(mContext, R.string.delete_sucess);
            Message msg = mUiHandler.obtainMessage(MSG_DEL_SONG_LIST);
            mUiHandler.sendMessage(msg);
        }

        @Override
        public void onError(int errorCode) {
            showErrorMsg(errorCode);
        }
    };

    /**
     * Used by the wifi-only error page: it turns off the app-wide wifi-only preference and reloads
     * the list.
     */
    private View.OnClickListener mCloseOnlyWifi = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PreferencesController.getInstance().setOnlyUseWifi(false);
            onStartLoadData();
        }
    };

    private View.OnClickListener mRetry = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onStartLoadData();
        }
    };

    /**
     * Drives the load view from the base class: it shows and hides loading, and shows the
     * no-network or wifi-only page with its button.
     */
    final Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                LogUtil.d(TAG, "uiHandler, msg=" + msg.what + "|" + msg.obj);
                switch (msg.what) {
                    case LOADING_HIDE:
                        endLoading();
                        break;
                    case LOADING_SHOW:
                        // Only a non-empty text replaces the loading text, so
                        // showDialogLoading("") keeps whatever text was there before.
                        if (msg.obj != null) {
                            String text = (String) msg.obj;
                            if (!StringUtils.isEmpty(text) && mLoadView != null) {
                                mLoadView.setLoadingText(text);
                            }
                        }
                        startLoading();
                        break;
                    case ERROR_ONLY_WIFI:
                        if (mLoadView != null) {
                            mLoadView.showNoNetwork(R.drawable.ic_blank_networkproblem,
                                    getString(R.string.blank_only_wifi), "",
                                    getString(R.string.blank_only_wifi_btn), mCloseOnlyWifi);
                            // The content and empty layouts are both hidden, so the error page is
                            // the only thing visible.
                            hideEmpty();
                            mLoadView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case ERROR_NO_NET:
                        if (mLoadView != null) {
                            mLoadView.showNoNetwork(R.drawable.ic_blank_networkproblem,
                                    getString(R.string.blank_not_network), "",
                                    getString(R.string.blank_retry_btn), mRetry);
                            hideEmpty();
                            mLoadView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    };


    /**
     * Both loading methods go through uiHandler, so callbacks on any thread can use them.
     */
    private void showDialogLoading(String str) {
        Message msg = uiHandler.obtainMessage(LOADING_SHOW);
        msg.obj = str;
        uiHandler.sendMessage(msg);
    }

    private void hideDialogLoading() {
        Message msg = uiHandler.obtainMessage(LOADING_HIDE);
        uiHandler.sendMessage(msg);
    }

    /**
     * Sets the image row height to a third of the window width: a 1080-pixel-wide window gives a
     * 360-pixel row; the height and density are only logged.
     */
    private void fitHeigth() {
        DisplayMetrics windowProp =
                WindowUtils.getWindow(mUiMain);
        int w = windowProp.widthPixels;
        int h = windowProp.heightPixels;
        float density = windowProp.density;
        LogUtil.d(TAG, "fitHeight, height=" + w + "|" + h + "|" + density);
        ViewGroup.LayoutParams params = mImgContainer.getLayoutParams();
        params.height = w/3;
        mImgContainer.setLayoutParams(params);
    }



    /*********下载缓存***********/

    /**
     * 有下载通知后，更新UI
     */
    private final Handler mDownloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // msg.obj carries the song id as a Long; a different payload fails the cast and is
                // caught and printed.
                long songid = (Long) msg.obj;
                // 更新UI
                if (mFavSongAdapter != null && mFavSongAdapter.containsCacheSongId(songid)){
                    if (mUiListener != null) {
                        OfflineCachingController.OfflineCacheStatus s = new OfflineCachingController.OfflineCacheStatus(
                                CloudCacheController.STATUS_SUCCESS,
                                LocalController.whereIsDownloaded(mContext, songid));
                        mFavSongAdapter.updateStatus(songid, s);
                        mUiListener.notifyRefreshUi();
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    };

    private DownloadTask.DownloadStatusListener mDownloadStatusListener = new DownloadTask.DownloadStatusListener() {

        /**
         * 有下载通知后，把msg推送到有显示下载状态UI的地方去更新
         */
        @Override
        public void onStatusUpdate(BaiduMp3MusicFile file, int status) {
            // Runs on the download controller's thread and posts to mDownloadHandler, so rows are
            // changed only on that handler's thread.
            switch (status) {
                // Only STATUS_SUCCESS reaches the UI, with mId_1 used as the song id. The handler
                // applies it only if the adapter holds that id.
                case TingMp3DB.DownloadItemColumns.STATUS_SUCCESS:
                    Message msg = new Message();
                    msg.obj = file.mId_1;
                    mDownloadHandler.sendMessage(msg);
                    break;
                default:
                    LogUtil.v("DownaloadStatus What si this " + status);
                    break;
            }
        }

        @Override
        public void onStatusBatchUpdate(int count) {

        }
    };
}
