/*
 * Shows one online playlist. It reads the list id, name and source from the fragment arguments,
 * fetches the playlist through OnlineSonglistDataController, and renders a pull-down header, a
 * favourite/download bar, a collapsible description and the song rows. Scrolling drives a
 * collapsing header: onScroll fades the header children and the title-bar text, and once the
 * second visible child reaches titleHeight it pins a copy of the action bar (opBar) over the list.
 * Playback, download, favouriting and caching all work on mRealMusicFiles, a filtered copy of
 * mDatas rebuilt whenever a page arrives. Favouriting runs through optional Wi-Fi and first-login
 * dialogs before FavoriteController, whose success callback offers an offline-cache popup. A
 * broadcast receiver, live between onAttach and onDetach, starts a website authorisation flow that
 * returns through mHandlerWeibo and onActivityResult before ShareActivity opens.
 */
package com.baidu.music.ui.online;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.music.common.bitmapfun.ImageParam;
import com.baidu.music.common.config.Config;
import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.sapi.LoginHelper;
import com.baidu.music.common.share.OAuthCallBackActivity;
import com.baidu.music.common.share.Website;
import com.baidu.music.common.share.WebsiteManager;
import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.ShareWebsiteDialog;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.BDPullHeaderLayout;
import com.baidu.music.common.widget.BDPullListView;
import com.baidu.music.common.widget.LoadingView;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.common.widget.cell.CellPlaylistDetailBar;
import com.baidu.music.common.widget.popup.PopupTipController;
import com.baidu.music.logic.favorites.FavPreferenceController;
import com.baidu.music.logic.favorites.FavoriteController;
import com.baidu.music.logic.favorites.FavoriteTempObject;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.Songlist;
import com.baidu.music.logic.offlinecaching.OfflineCachingController;
import com.baidu.music.logic.online.OnlineSonglistDataController;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.ViewManager;
import com.baidu.music.ui.cloud.controller.CloudCacheController;
import com.baidu.music.ui.download.BatchDownloadActivity;
import com.baidu.music.ui.online.adapter.OnlineSongListDetailAdapter;
import com.baidu.music.ui.online.dialog.FavGuideDialog;
import com.baidu.music.ui.share.ShareActivity;
import com.baidu.music.ui.songRecognition.vo.ShareSongRecognitionVo;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;
import com.ixderex.mp3.oemc.android.activity.MusicPlayingActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own list's scroll listener (set in onViewCreated), so the header fade and
 * the pinned bar follow the list position.
 */
public class PlaylistDetailFragment extends BaseOnlineFragment implements
        AbsListView.OnScrollListener {

    private static final String TAG = PlaylistDetailFragment.class
            .getSimpleName();
    /**
     * Pull header inflated in onViewCreated; its getTop() and height give the fade ratio in
     * onScroll, and its pull image is copied into titleimage when the bar is pinned.
     */
    BDPullHeaderLayout mHeaderView;
    ImageView titleimage;
    View titleimagelayout;
    /**
     * headOpBar scrolls with the list as a header row, while opBar is the pinned duplicate shown
     * by showOpBar; both get onFavAndDownloadListener, so favourite and download behave the same
     * whichever one is on screen.
     */
    CellPlaylistDetailBar headOpBar;
    CellPlaylistDetailBar opBar;
    View headDescBar;
    BDPullListView mListView;
    private OnlineSongListDetailAdapter mAdapter;
    private FavoriteController mFavController;
    /**
     * Every song received so far, in arrival order, including entries later left out of
     * mRealMusicFiles; adapter rows and row-click positions index into this list. Cleared in
     * onDestroyView.
     */
    private ArrayList<BaiduMp3MusicFile> mDatas = new ArrayList<BaiduMp3MusicFile>();
    /**
     * Subset of mDatas without entries whose mId_1 is -2; null until the first non-empty page
     * arrives. Playback, download, favouriting, caching and the footer count all read it.
     */
    private ArrayList<BaiduMp3MusicFile> mRealMusicFiles;
    OnlineSonglistDataController mOtdc;
    private TextView mDescView;
    private TextView mTagView;
    private TextView mTitleView;
    private TextView mTitleBarText;
    private TextView mPlayNumView;
    private TextView mFavNumView;
    private TextView mNotification;
    private ImageView mBtnPlayAll;
    private ImageView mShare;
    private Songlist mData;
    /**
     * Current fetch job: requestOnlineData cancels it before starting another, and
     * stopRequestOnlineData cancels and clears it.
     */
    Job mGetDataTask;
    /**
     * Height of the top title layout, read from its layout params; the second visible child
     * reaching this offset is where opBar gets pinned, and ShowHandler scrolls to it.
     */
    int titleHeight;
    int playBarHeight;
    private ViewGroup mInfoTopLayout;
    ViewGroup head_title_num;
    private View mFooterView;
    private TextView mBottomBar;
    private String mTrackName;
    private String mFrom;
    /**
     * Set by onAddSuccess and read later by doCache, so caching uses the ids the favourite request
     * returned rather than songListId.
     */
    int type;
    int listId;
    private boolean canFav = true;
    /**
     * True while the pinned opBar is visible; tipHandler uses it to anchor the cache popup to
     * whichever favourite button is on screen.
     */
    private boolean isMin = false;
    /**
     * Whether the description is currently expanded; toggled by doExpandDesc.
     */
    private boolean expandFlag = false;
    private FavPreferenceController mFavPreferencesController;
    private CloudCacheController mCacheController;
    private ShareSongRecognitionVo shareVo;
    private WebsiteManager mWebsiteMgr;
    private String requestUrl;
    /**
     * Website index from the bind broadcast, written both in mBindListener and on the bind thread,
     * and forwarded to ShareActivity.
     */
    private int mWebsiteIndex;
    /**
     * Filled by getShareLinkUrl; doShare passes it to the share dialog and startShareActivity puts
     * it into the intent.
     */
    private String mShareLinkUrl;
    private static final int MSG_SHOW_USE_GUIDE = 1;
    private ImageView mBtnBack;

    private static final String EXTRA_FROM = "from";
    private static final String EXTRA_TOPIC_INFO = "info";
    private static final String EXTRA_LISTID = "listid";
    private ShareWebsiteDialog mShareWebsiteDialog;
    /**
     * Playlist id from the arguments, sent with the data request, the listen-count report and both
     * favourite paths.
     */
    private Integer songListId;
    /**
     * Last cache popup built by tipHandler, kept so onDestroy can dismiss it.
     */
    private PopupTipController popupTipController;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The controllers are built here and never cleared in onDestroyView, so they exist before
        // any view and outlive view recreation; the receiver registered here is removed again in
        // onDetach.
        mFavController = new FavoriteController(mContext);
        mFavPreferencesController = new FavPreferenceController(mContext);
        mCacheController = CloudCacheController.getInstance(mContext);
        registerBindReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With mOtdc cleared, the next requestOnlineData builds a fresh controller before
        // fetching.
        mOtdc = null;
        if (popupTipController != null) {
            popupTipController.dismissPopup();

        }
    }

    /**
     * Runs the batch-favourite guide after the delay set in the data callback; any exception while
     * showing it is printed rather than propagated. onDestroyView removes pending messages.
     */
    private Handler mUserGuideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_USE_GUIDE:
                    try {
                        showFavAllNewGuide();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Packs the id, display name and source into arguments read back in onCreateView. putInt
     * unboxes songListId, so a null id throws NullPointerException here, and a null trackName
     * later stops requestOnlineData from fetching.
     */
    public static PlaylistDetailFragment newInstance(Integer songListId, String trackName, String from) {
        PlaylistDetailFragment fragment = new PlaylistDetailFragment();

        Bundle args = new Bundle();
        args.putString(EXTRA_TOPIC_INFO, trackName);
        args.putString(EXTRA_FROM, from);
        args.putInt(EXTRA_LISTID, songListId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
            Bundle savedInstanceState) {
        // Only inflates the layout and reads the arguments; view lookups wait for onViewCreated.
        View view = inflater.inflate(R.layout.layout_playlist_detail, null);
        Bundle args = getArguments();
        songListId = args.getInt(EXTRA_LISTID);
        mTrackName = args.getString(EXTRA_TOPIC_INFO);
        mFrom = args.getString(EXTRA_FROM);

        // 处理屏幕适配
        density = getResources().getDisplayMetrics().density;
        // Both handlers keep only a weak reference to this fragment; the static fields are
        // replaced each time a view is created, and the handlers repost themselves through these
        // fields.
        mShowHandler = new ShowHandler(this);
        mHideHandler = new HideHandler(this);

        return view;
    }

    @Override
    public void onStartLoadData() {
        super.onStartLoadData();
        // Data already loaded during this view's lifetime is rebound without a new request.
        // Otherwise the network state picks one of three paths: no network shows a retry page,
        // mobile data with the Wi-Fi-only preference shows a page whose button clears that
        // preference, and any other connection loads.
        if (mAdapter != null && mDatas != null && !mDatas.isEmpty()) {
            updateTopicInfoView(mData);
            mListView.setAdapter(mAdapter);
            hideLoading();
        } else {
            if (NetworkHelpers.isNetworkAvailable(TingApplication.getAppContext())) {
                if (NetworkHelpers.isUsingMobileNetwork(TingApplication
                        .getAppContext()) && mPreferencesController.getOnlyUseWifi()) {
                    mLoadView.showNoNetwork(R.drawable.ic_blank_networkproblem,
                            getString(R.string.blank_only_wifi), "", getString(
                                    R.string.blank_only_wifi_btn),
                            mCloseOnlyWifi);
                } else {
                    loadData();
                }
            } else {
                mLoadView.showNoNetwork(R.drawable.ic_blank_networkproblem,
                        getString(R.string.blank_not_network), "", getString(
                                R.string.blank_retry_btn),
                        mRetry);
            }

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView = (BDPullListView) view.findViewById(R.id.listview);
        mLoadingDialog = (LoadingView) view.findViewById(R.id.loading_view);
        // 标题
        titleimagelayout = view.findViewById(R.id.titleimagelayout);
        // Consumes every touch on the pinned title area so taps there do not reach the list rows
        // underneath.
        titleimagelayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        head_title_num = (ViewGroup) view.findViewById(R.id.head_title_num);
        mInfoTopLayout = (ViewGroup) view.findViewById(R.id.info_top_layout);
        titleHeight = mInfoTopLayout.getLayoutParams().height;
        opBar = (CellPlaylistDetailBar) view.findViewById(R.id.opbar);
        titleimage = (ImageView) view.findViewById(R.id.titleimage);

        // 大标题（大图、名称、播放全部等）
        mHeaderView = (BDPullHeaderLayout) LayoutInflater.from(getActivity())
                .inflate(R.layout.head_online_detail, null);
        playBarHeight = mHeaderView.findViewById(R.id.info_bottom_layout)
                .getLayoutParams().height;

        // 收藏、下载条
        headOpBar = (CellPlaylistDetailBar) LayoutInflater.from(getActivity())
                .inflate(R.layout.header_detail_bar, null);
        // 底部空白条
        mFooterView = LayoutInflater.from(mContext).inflate(
                R.layout.online_bottom_bar, null);
        mBottomBar = (TextView) mFooterView
                .findViewById(R.id.bottom_bar_title);

        // 大标题栏
        mTitleView = (TextView) mHeaderView.findViewById(R.id.head_title);
        mTitleBarText = (TextView) view.findViewById(R.id.head_title_bar_title);
        mTagView = (TextView) mHeaderView.findViewById(R.id.head_tag);
        mPlayNumView = (TextView) view.findViewById(R.id.head_play_num);
        mFavNumView = (TextView) view.findViewById(R.id.head_fav_num);
        mBtnPlayAll = (ImageView) mHeaderView.findViewById(R.id.head_play_all);
        // Play-all passes mDatas position 0, which always resolves to index 0 of mRealMusicFiles:
        // either mDatas[0] is its first entry, or the id lookup fails and falls back to 0.
        mBtnPlayAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogController.createInstance(mContext).pvListClicked("atopic");
                playAll(0);
            }
        });
        mShare = (ImageView) mHeaderView.findViewById(R.id.head_share);
        // Ignored until mData has arrived, because doShare reads the cover link and list id from
        // it.
        mShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mData != null) {
                    doShare(mData.title);
                }
            }
        });
        mBtnBack = (ImageView) view.findViewById(R.id.head_return);
        mBtnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        mListView.setHeadView(mHeaderView);
        mListView.setHeaderImageView(mHeaderView.getPullImage());

        // 收藏条
        mListView.addHeaderView(headOpBar, null, false);
        // 描述
        headDescBar = LayoutInflater.from(getActivity()).inflate(
                R.layout.online_songlist_details_head, null);
        mDescView = (TextView) headDescBar.findViewById(R.id.head_desc);
        mDescView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doExpandDesc();
            }
        });
        // Both extra rows are added as non-selectable headers ahead of the song rows, favourite
        // bar first, then the description; the footer carrying the song count follows the rows.
        mListView.addHeaderView(headDescBar, null, false);
        mListView.addFooterView(mFooterView);

        // 设置滚动监听
        mListView.setOnScrollListener(this);
        mListView.setOnTouchUpListener(new BDPullListView.OnTouchUpListener() {

            @Override
            public void onTouchUp(int downTop) {

            }
        });
        mNotification = (TextView) view.findViewById(R.id.notification);

        // 收藏和下载的监听
        headOpBar.setOnFavAndDownloadListener(onFavAndDownloadListener);
        opBar.setOnFavAndDownloadListener(onFavAndDownloadListener);
        // Shows the loading view until the first data callback hides it; the call also sets
        // isShareDialogShow.
        showDialogLoading("");
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Logs every scroll-state change except flings.
        if (scrollState != SCROLL_STATE_FLING)
            LogUtil.e("ListLayout", ">" + scrollState);
    }

    @SuppressLint("NewApi")
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {

        mHeaderView.findViewById(R.id.info_bottom_layout);

        LogUtil.d(TAG, ">>" + mHeaderView.getTop());
        // Past the first row the header has scrolled away, so a is fixed at 1: the header children
        // get alpha 0 and are hidden, and the title-bar text is fully opaque and visible.
        if (firstVisibleItem > 0) {
            showOpBar();
            float a = 1;
            float alpha = 1 - a;
            doAlpha(alpha, (ViewGroup) mHeaderView
                    .findViewById(R.id.info_bottom_layout));
            doAlpha(alpha, head_title_num);
            if (a < 0.5f) {
                mTitleBarText.setVisibility(View.INVISIBLE);
            } else {
                mTitleBarText.setVisibility(View.VISIBLE);
            }

            if (Build.VERSION.SDK_INT > 11) {
                mTitleBarText.setAlpha(a);
            } else {
                mTitleBarText.setTextColor(Color.argb((int) (255 * a), 255,
                        255, 255));
                mTitleBarText.invalidate();
            }
        } else if (firstVisibleItem == 0) {
            // At least two children are needed, because child 1's top decides whether the pinned
            // bar shows.
            if (mListView.getChildCount() > 1) {
                int top = mListView.getChildAt(1).getTop();
                if (top <= titleHeight) {
                    showOpBar();
                } else {
                    hideOpbar();
                }

                // The fade ratio is how far the header has moved up relative to its height. With a
                // 400 px header at top -100, a is 0.25 and alpha 0.75: the children stay visible
                // and the title text is hidden. At top -300, a is 0.75 and alpha 0.25: the
                // children are hidden and the title shows at 0.75 opacity.
                int h = mHeaderView.getHeight();
                float a = -mHeaderView.getTop() * 1.0f / h;
                float alpha = 1 - a;
                doAlpha(alpha, (ViewGroup) mHeaderView
                        .findViewById(R.id.info_bottom_layout));
                doAlpha(alpha, head_title_num);
                if (a < 0.5f) {
                    mTitleBarText.setVisibility(View.INVISIBLE);
                } else {
                    mTitleBarText.setVisibility(View.VISIBLE);
                }

                // SDK levels above 11 use View.setAlpha; older levels imitate the fade by giving
                // the white title text an alpha channel and redrawing it.
                if (Build.VERSION.SDK_INT > 11) {
                    mTitleBarText.setAlpha(a);
                } else {
                    mTitleBarText.setTextColor(Color.argb((int) (255 * a), 255,
                            255, 255));
                    mTitleBarText.invalidate();
                }
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    void doAlpha(float a, ViewGroup vg) {
        int count = vg.getChildCount();
        View c;
        for (int i = 0; i < count; i++) {
            c = vg.getChildAt(i);
            if (Build.VERSION.SDK_INT > 11) {
                c.setAlpha(a);
            } else {
                if (c instanceof TextView) {
                    TextView tv = (TextView) c;
                    tv.setTextColor(Color.argb((int) (255 * a), 255, 255, 255));
                } else if (c instanceof ImageView) {
                    ImageView iv = (ImageView) c;
                    iv.setAlpha((int) (255 * a));
                }
            }

            if (a < 0.5f) {
                c.setVisibility(View.INVISIBLE);
            } else {
                c.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns to the expanded state: hides the pinned bar and title strip and clears titleimage
     * with an empty ColorDrawable so it stops showing the cover; isMin false sends the cache popup
     * to the header bar.
     */
    private void hideOpbar() {
        titleimagelayout.setVisibility(View.GONE);
        opBar.setVisibility(View.GONE);
        titleimage.setImageDrawable(new ColorDrawable());
        mTitleBarText.setVisibility(View.INVISIBLE);
        isMin = false;
    }

    /**
     * Copies the header's current cover drawable into the pinned strip, so both places show the
     * same image.
     */
    private void showOpBar() {
        opBar.setVisibility(View.VISIBLE);
        titleimagelayout.setVisibility(View.VISIBLE);
        titleimage.setImageDrawable(mHeaderView.getPullImage().getDrawable());
        mTitleBarText.setVisibility(View.VISIBLE);
        isMin = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregisterBindReceiver();
    }

    @Override
    public void onDestroyView() {
        // Cancels the fetch and any pending guide, closes the share dialog, then drops every view
        // reference and the song data. A null mAdapter and an empty mDatas make the next
        // onStartLoadData refetch instead of rebinding.
        super.onDestroyView();
        stopRequestOnlineData();
        unshowShareDialog();
        mUserGuideHandler.removeMessages(MSG_SHOW_USE_GUIDE);

        mAdapter = null;
        mDatas.clear();
        mListView = null;
        mFooterView = null;
        mBottomBar = null;
        mHeaderView = null;
        titleimagelayout = null;
        titleimage = null;
        headOpBar = null;
        opBar = null;
        headDescBar = null;
        mDescView = null;
        mInfoTopLayout = null;
        mNotification = null;
        mTagView = null;
        mTitleView = null;
        mTitleBarText = null;
        mPlayNumView = null;
        mFavNumView = null;
        mBtnPlayAll = null;
        mBtnBack = null;
        head_title_num = null;
        mShare = null;

        // mLoadingDialog is cleared as well, so showDialogLoading shows nothing until
        // onViewCreated sets the field again.
        mShareWebsiteDialog = null;
        mLoadingDialog = null;
    }

    private View.OnClickListener mCloseOnlyWifi = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clears the Wi-Fi-only preference, then reruns onStartLoadData, which on mobile data
            // now goes straight to loading.
            PreferencesController.getInstance().setOnlyUseWifi(false);
            onStartLoadData();
        }
    };

    private View.OnClickListener mRetry = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Reruns every network check, so retrying while the network is still down shows the
            // same page again.
            onStartLoadData();
        }
    };

    private OnlineSonglistDataController.SonglistDataListener mDataGetListner = new OnlineSonglistDataController.SonglistDataListener() {

        @Override
        public void onGetSongList(Songlist topic, int totalCount,
                List<BaiduMp3MusicFile> list) {
            // Does nothing unless mInited is true. Each page is appended to mDatas and
            // mRealMusicFiles is rebuilt from the whole list; the adapter is created on the first
            // page, and later pages only notify it.
            if (mInited) {
                hideLoading();
                if (topic != null) {
                    mData = topic;
                    updateTopicInfoView(mData);
                }
                if (list != null && list.size() > 0) {
                    mDatas.addAll(list);
                    mRealMusicFiles = getRealMusicFiles();
                    if (mAdapter == null) {
                        mAdapter = new OnlineSongListDetailAdapter(PlaylistDetailFragment.this,
                                R.layout.online_songlist_detail_item,
                                0,
                                mDatas);

                        // A row tap passes its mDatas position, which playAll maps to an index in
                        // mRealMusicFiles.
                        mAdapter.setOnItemClickListener(new OnlineSongListDetailAdapter.OnSongClickListener() {

                            @Override
                            public void onSongClicked(int position) {
                                LogUtil.d(TAG, "listView.onItemClick()" + ", position=" + position);
                                playAll(position);
                            }
                        });

                        mListView.setAdapter(mAdapter);
                    } else {
                        mAdapter.notifyDataSetChanged();
                    }
                    updateFooterView();
                    // While the batch-favourite flag is set, each page schedules the guide 500 ms
                    // later; showFavAllNewGuide checks the flag again and clears it, so a second
                    // page does not show the guide twice.
                    if (PreferencesController.getPreferences(mContext).getFirstFavBatch()) {
                        Message msg = mUserGuideHandler.obtainMessage(MSG_SHOW_USE_GUIDE);
                        mUserGuideHandler.sendMessageDelayed(msg, 500);
                    }
                } else {
                    // A null or empty page hides the list and the top info layout and shows the
                    // empty-playlist notice in their place.
                    mListView.setVisibility(View.GONE);
                    mInfoTopLayout.setVisibility(View.GONE);
                    mNotification.setText(R.string.empty_song_list);
                    mNotification.setVisibility(View.VISIBLE);
                }
            }

        }

        @Override
        public void onError(int error) {
            // Shows the empty page with a retry button that reruns onStartLoadData.
            if (mInited) {
                mLoadView.showNothing(R.drawable.ic_blank_empty,
                        getString(R.string.blank_nothing), "", getString(
                                R.string.blank_retry_btn),
                        mRetry);
            }
        }
    };

    private CellPlaylistDetailBar.OnFavAndDownloadListener onFavAndDownloadListener = new CellPlaylistDetailBar.OnFavAndDownloadListener() {

        @Override
        public void doFav() {
            LogUtil.d(TAG, "doFav, canFav=" + canFav);
            // canFav blocks repeat favourites from this screen after the first tap. It goes back
            // to true when the user picks login in the first-time dialog or cancels the wifi
            // prompt, when no playlist data has arrived yet, and when the request fails.
            if (canFav) {
                LogController.createInstance().pvListClicked("favl4");
                canFav = false;
                addListToFavorite();
            } else {
                ToastUtils.showShortToast(mContext,
                        R.string.tip_fav_songlist_repeat);
            }

        }

        @Override
        public void doDownload() {
            // Passes mRealMusicFiles as a Serializable extra, so songs whose mId_1 is -2 are never
            // offered for download.
            Intent intent = new Intent(mContext, BatchDownloadActivity.class);
            intent.putExtra("download_list", mRealMusicFiles);
            startActivity(intent);
            LogController.createInstance().pvListClicked("dll4");
        }

        @Override
        public void doClickSingerSong() {

        }

        @Override
        public void doClickSingerAlbum() {

        }
    };

    private FavoriteController.OnAddFavoriteListener mAddFavListner = new FavoriteController.OnAddFavoriteListener() {

        @Override
        public void onAddSuccess(int whichType, int whichListId) {
            // Stores the returned type and list id for doCache before offering the cache popup.
            type = whichType;
            listId = whichListId;
            showPopupAfterFav(type, listId);
        }

        @Override
        public void onError(int error) {
            LogUtil.d(TAG, "OnAddFavoriteListener, onError, error=" + error);
            canFav = true;
            showErrorMsg(error);
        }
    };
    /**
     * Only the popup's main button acts; any other id is logged and ignored.
     */
    private PopupTipController.Callback tipCallback = new PopupTipController.Callback() {

        @Override
        public void onPopupSelected(int id) {
            LogUtil.d(TAG, "tipCallback, id=" + id);
            switch (id) {
                case R.id.popup_tip_button:
                    doCache();
                    break;
            }
        }
    };
    /**
     * Builds a new popup on every message. It closes after 5000 ms or on an outside touch and is
     * anchored to the pinned bar's favourite button when isMin is true, or to the header bar's
     * button otherwise; errors are printed and swallowed.
     */
    final Handler tipHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {

                if (mInited) {
                    popupTipController = new PopupTipController(mContext, tipCallback);
                    popupTipController.setAutoDismissTime(5000);
                    popupTipController.setOutsideTouchable(true);
                    if (isMin)
                        popupTipController.showPopup(opBar.head_favall);
                    else
                        popupTipController.showPopup(headOpBar.head_favall);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Fills the header from a Songlist; called by the data callback and when onStartLoadData
     * rebinds. The cover is requested at the image view's measured size, under a key taken from
     * the link's hashCode, with default_detail as the placeholder; without a link, that default is
     * set directly.
     */
    private void updateTopicInfoView(Songlist songlist) {
        String albumImage = songlist.getPicLink();
        ImageView image = mHeaderView.getPullImage();

        LogUtil.d("ListLayout", ">>" + albumImage);
        if (!StringUtils.isEmpty(albumImage)) {
            ImageParam param = new ImageParam(albumImage, String.valueOf(albumImage.hashCode()), 0);
            param.setDefaultResDrawableId(R.drawable.default_detail);
            param.setWidth(image.getMeasuredWidth());
            param.setHeight(image.getMeasuredHeight());
            mImageFetcher.loadImage(param, image);
        } else {
            try {
                mHeaderView.getPullImage().setImageDrawable(mContext.getResources().getDrawable(R.drawable.default_detail));
            } catch (Throwable t) {

            }
        }

        if (StringUtils.isEmpty(songlist.tag)) {
            mTagView.setText("");
        } else {
            mTagView.setText(songlist.tag);
        }
        if (!StringUtils.isEmpty(songlist.title)) {
            mTitleView.setText(songlist.title);
            mTitleBarText.setText(songlist.title);
            // The server title replaces the name from the arguments, and playback uses it as the
            // list name.
            mTrackName = songlist.title;
        }

        String description = songlist.desc;
        try {
            if (!StringUtils.isEmpty(description)) {
                // 去掉末尾多余的回车字符串
                while (description.endsWith("\r\n")) {
                    // Strips one trailing CRLF pair per pass, so "Text\r\n\r\n" becomes "Text",
                    // while a lone trailing "\n" is kept.
                    description = description.substring(0,
                            description.length() - 2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty description falls back to the title, and without a title to the fixed word set
        // here.
        if (StringUtils.isEmpty(description)) {
            if (!StringUtils.isEmpty(songlist.title)) {
                description = songlist.title;
            } else {
                description = "歌单";
            }
        }
        mDescView.setText(description);
        // listeNum and collectNum are shown unchanged as the play and favourite counts.
        mPlayNumView.setText(songlist.listeNum);
        mFavNumView.setText(songlist.collectNum);
    }

    /**
     * Fetches only when a name is known; with a null mTrackName no request starts and the screen
     * stays on its loading view. Any running job is cancelled first, so only the newest request
     * remains active.
     */
    private void requestOnlineData() {
        if (mTrackName != null) {
            if (mOtdc == null) {
                mOtdc = new OnlineSonglistDataController(getActivity()
                        .getApplicationContext());
            }

            if (mGetDataTask != null) {
                mGetDataTask.cancel();
            }
            mGetDataTask = mOtdc.getData(songListId, mDataGetListner);
        }
    }

    @Override
    public void stopRequestOnlineData() {
        if (mGetDataTask != null) {
            mGetDataTask.cancel();
            mGetDataTask = null;
        }
    }

    /**
     * 过滤掉 mId_1 为 -2 的歌曲，并为其余歌曲设置来源
     */
    private ArrayList<BaiduMp3MusicFile> getRealMusicFiles() {
        // Returns null rather than an empty list when mDatas is empty, and playAll, playAtPosition
        // and updateFooterView check for that. Kept entries are the same objects held in mDatas,
        // so the source tag is written onto the shared songs.
        ArrayList<BaiduMp3MusicFile> realMusicFiles = null;
        if (mDatas != null && !mDatas.isEmpty()) {
            realMusicFiles = new ArrayList<BaiduMp3MusicFile>();
            for (BaiduMp3MusicFile it : mDatas) {
                if (it.mId_1 != -2) {
                    realMusicFiles.add(it);
                    it.mFrom = mFrom;
                }
            }
        }
        return realMusicFiles;
    }

    /**
     * index is an mDatas position. An empty filtered list only shows a toast. On mobile data with
     * the Wi-Fi-only preference, playback waits for the user to continue in the dialog, and
     * cancelling does nothing.
     */
    private void playAll(final int index) {
        LogUtil.d(TAG, "playAll, index=" + index);
        if (mRealMusicFiles == null || mRealMusicFiles.size() == 0) {
            ToastUtils.showShortToast(mContext,
                    R.string.error_fav_play_songlist_empty);
        }
        if (mRealMusicFiles != null && mRealMusicFiles.size() != 0 && index < mDatas.size()) {
            PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
            if (pc.getOnlyUseWifi() && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
                OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(mContext, mContext.getResources().getString(R.string.wifi_mobile_play_desc_flag_on), mContext.getResources().getString(R.string.wifi_mobile_play_yes), null);
                connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {

                    @Override
                    public void onContinue() {
                        playAtPosition(index);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                connectInWifiDialog.show();
            } else {
                playAtPosition(index);
            }
        }
    }

    /**
     * Starts the whole filtered list at the mapped index, refreshes the rows, and reports one
     * listen for this playlist on a separate thread instead of the caller's.
     */
    private void playAtPosition(int index) {
        if (mRealMusicFiles != null && mRealMusicFiles.size() != 0) {
            MusicPlayServiceController.playAllOnlineMusic(getContext(), mRealMusicFiles, mTrackName,
                    getRealSongPosition(index), mFrom);
        }
        mAdapter.notifyDataSetChanged();
        new Thread(new Runnable() {

            public void run() {
                mOtdc.addListenCount(songListId);
            }
        }).start();
    }

    /**
     * Maps an mDatas position to an mRealMusicFiles index by matching mId_1. For mDatas [A(5),
     * B(-2), C(7)], tapping C at 2 gives the filtered list [A, C] and returns 1. Out-of-range
     * positions and unmatched ids return 0, and with duplicate ids the first match wins.
     */
    private int getRealSongPosition(int position) {
        if (position >= 0 && position < mDatas.size()) {
            long songid = mDatas.get(position).mId_1;
            for (int i = 0; i < mRealMusicFiles.size(); i++) {
                BaiduMp3MusicFile song = mRealMusicFiles.get(i);
                if (song.mId_1 == songid) {
                    return i;
                }
            }
        }
        return 0;
    }

    @Override
    public void refreshList() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void loadData() {
        requestOnlineData();
    }

    /**
     * The footer shows the filtered count, so 20 received songs with 2 filtered out display as 18.
     */
    private void updateFooterView() {
        if (mRealMusicFiles != null) {
            mBottomBar.setText(mContext.getResources().getString(
                    R.string.songs_count, mRealMusicFiles.size()));
        }

    }

    /**
     * Toggles between two lines ending in an ellipsis and up to 100 lines with no ellipsis.
     */
    private void doExpandDesc() {
        if (!expandFlag) {
            expandFlag = true;
            mDescView.setMaxLines(100);
            mDescView.setEllipsize(null);
        } else {
            expandFlag = false;
            mDescView.setMaxLines(2);
            mDescView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }


    /**
     * @Description 点击收藏
     */
    private void addListToFavorite() {
        // Without playlist data there is nothing to favourite, so canFav is restored and the tap
        // is dropped. The Wi-Fi dialog appears only for logged-in users on mobile data with the
        // Wi-Fi-only preference; everyone else goes straight to saveToFavList.
        if (mData == null) {
            canFav = true;
            return;
        }
        PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
        if (LoginHelper.isLogin() && pc.getOnlyUseWifi() && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
            OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(mUImain);
            connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {

                @Override
                public void onContinue() {
                    saveToFavList();
                }

                @Override
                public void onCancel() {
                    canFav = true;
                }
            });
            connectInWifiDialog.show();
        } else {
            saveToFavList();
        }
    }

    /**
     * Shared by the first-favourite dialog and the cloud-full dialog; each click handler dismisses
     * whatever dialog this field holds when it runs.
     */
    Dialog dialog = null;

    /**
     * @Description 收藏
     */
    private void saveToFavList() {
        // The login hint appears only for logged-out users while the first-favourite flag is set.
        // The flag is cleared before the dialog shows, so later taps go straight to
        // doResumeAllTask.
        if (LoginHelper.isNotLogin() && PreferencesController.getInstance()
                .getFirstFavStatus()) {
            final UIMain uiMain = UIMain.getUIMain();
            dialog = DialogUtils
                    .getMessageDialog2(
                            uiMain,
                            "百度音乐小贴士",
                            "登录后，您的收藏会永久保存\n到音乐云，同步到所有设备哦",
                            "我要登录",
                            "直接收藏",
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    LoginHelper.getInstance(uiMain)
                                            .showFavLoginView(uiMain);
                                    // Choosing login stores the pending favourite, with the same
                                    // result listener, in FavoriteTempObject instead of sending it
                                    // now.
                                    FavoriteTempObject.getInstance().setData(
                                            mData.title, mRealMusicFiles,
                                            "gedan",
                                            String.valueOf(songListId),
                                            mAddFavListner);

                                    canFav = true;
                                }
                            }, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Choosing to favourite directly sends the same request a
                                    // logged-in user would send.
                                    dialog.dismiss();
                                    doResumeAllTask();
                                }
                            });
            PreferencesController.getInstance().setFirstFavStatus(false);
            dialog.show();
        } else {
            doResumeAllTask();
        }
    }

    /**
     * @Description 执行收藏
     */
    private void doResumeAllTask() {
        // Shows the in-progress toast and sends the title, the filtered songs, the fixed "gedan"
        // tag and songListId as a string; the result arrives in mAddFavListner.
        ToastUtils.showShortToast(mContext, R.string.tip_fav_ing);
        mFavController.addListToFavorites(mData.title, mRealMusicFiles,
                "gedan", String.valueOf(songListId), mAddFavListner);
    }

    /**
     * The parameters are only logged: the popup reads isMin, and on confirmation doCache reads the
     * type and listId fields.
     */
    private void showPopupAfterFav(int type, int listId) {
        LogUtil.d(TAG, "showPopupCacheSonglist, type=" + type + ", listId=" + listId);
        tipHandler.sendEmptyMessage(0);

    }

    /**
     * Records auto-cache for listId before checking whether offline caching is allowed, so the
     * preference is set either way. The id array is sized to the filtered list, and a null entry
     * leaves 0 in its slot.
     */
    private void doCache() {
        mFavPreferencesController.setConfig(listId, true);
        if (OfflineCachingController.isCanOfflineCache()) {
            Toast.makeText(mContext, "已开启Wlan下自动缓存功能", Toast.LENGTH_SHORT).show();
            if (!NetworkHelpers.isUsingWifiNetwork(mContext)) {
                Toast.makeText(mContext, "wlan未开启，将在切换到wlan下自动缓存", Toast.LENGTH_SHORT).show();
            }
            long[] ids = new long[mRealMusicFiles.size()];
            for (int i = 0; i < mRealMusicFiles.size(); i++) {
                BaiduMp3MusicFile it = mRealMusicFiles.get(i);
                if (it != null)
                    ids[i] = it.mIdInMusicInfo;
            }
            mCacheController.insertFavCache(ids, type, listId, null);
        }
    }

    /**
     * Maps favourite error codes to feedback: 10002 shows tip_network_fail3; 22452 shows
     * error_fav_unlogin_user and clears the login through handleLogoutInfo; 22331 shows the
     * cloud-full dialog; any other code shows error_fav_background.
     */
    public void showErrorMsg(int error) {
        if (10002 == error) {
            ToastUtils.showShortToast(mContext, R.string.tip_network_fail3);
        } else if (error == 22452) {
            ToastUtils.showShortToast(mContext,
                    R.string.error_fav_unlogin_user);
            LoginHelper.getInstance(mContext).handleLogoutInfo();
        } else if (error == 22331) {
            // Without an attached activity the cloud-full case falls back to a toast, because the
            // dialog is built from the activity inside runOnUiThread.
            Activity activity = getActivity();
            if (activity == null) {
                MusicUtils.showToast(mContext, R.string.cloud_full);
            } else {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        String title = getString(R.string.cloud_full_title);
                        String message = getString(R.string.cloud_full);
                        String closeMessage = getString(R.string.cloud_i_know);
                        View.OnClickListener closeListener = new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        };
                        dialog = DialogUtils
                                .getMessageOnlyCloseDialog(activity, title,
                                        message, closeMessage, closeListener);
                        dialog.show();
                    }
                });
            }
        } else {
            ToastUtils.showShortToast(mContext, R.string.error_fav_background);
        }
    }

    /**
     * Shows the guide only while the flag is set, the fragment is attached, and ViewManager's
     * current fragment tag equals this class's simple name; it then clears the flag.
     */
    private void showFavAllNewGuide() {
        boolean isFirst = PreferencesController.getPreferences(mContext)
                .getFirstFavBatch();
        LogUtil.d(TAG, "showFavAllNewGuide, isFirst=" + isFirst);
        if (isFirst && !this.isDetached()
                && PlaylistDetailFragment.class.getSimpleName().equals(
                        ViewManager.getInstance().getCurrentFragment()
                                .getFragmentTag())) {
            showFavGuide();
            PreferencesController.getPreferences(mContext).setFirstFavBatch(
                    false);
        }
    }

    /**
     * Targets the centre of the header bar's favourite button: an origin of (300, 500) from
     * getViewPoint and a size of 80 by 40 give (340, 520). The last argument goes to
     * FavGuideDialog unchanged.
     */
    private void showFavGuide() {
        Point p = getViewPoint(headOpBar.head_favall);
        Log.d("FavGuide", ">>" + p.x + "," + p.y);
        int x = headOpBar.head_favall.getMeasuredWidth() / 2 + p.x;
        int y = headOpBar.head_favall.getMeasuredHeight() / 2 + p.y;
        FavGuideDialog dialog = new FavGuideDialog(getActivity(), x,
                y, 100);
        dialog.show();
    }

    //分享
    private void doShare(String description) {
        // description is the playlist title. A cover already saved locally is shared by file path;
        // otherwise the cover link is shared, and the image key goes to the dialog through
        // setImageSavepath.
        LogUtil.d(TAG, "doShare, title=" + description);
        if (mShareWebsiteDialog == null) {
            mShareWebsiteDialog = new ShareWebsiteDialog();
        }

        String url = mData.getPicLink();
        ImageParam param = new ImageParam(mData.getPicLink(), 0);
        String key = param.getKey();
        String path = param.getLocalPath();
        File file = new File(path);
        if (file != null && file.exists()) {
            url = file.getPath();
        } else {
            mShareWebsiteDialog.setImageSavepath(key);
        }
        mShareWebsiteDialog.setDate(description, "", true, true, 0L, url);
        mShareWebsiteDialog.setShareType("playlist");
        String shareText = String.format(mContext.getString(R.string.online_share_desc),
                description);
        mShareWebsiteDialog.setShareContentTemplate(shareText);
        // getShareLinkUrl fills mShareLinkUrl, so it has to run before the link is handed to the
        // dialog.
        getShareLinkUrl();
        mShareWebsiteDialog.setShareLinkUrl(mShareLinkUrl);

        Dialog alert = mShareWebsiteDialog.getAlertDialogInstance(mContext);
        // The alert is not shown again while already showing, and is not shown at all when
        // Config.DEBUG_FOR_MONKEY is set.
        if (alert != null && (!alert.isShowing()) && !Config.DEBUG_FOR_MONKEY) {
            alert.show();
        }
    }

    /**
     * Dismisses the alert and drops the dialog object, so the next share builds a new one.
     */
    private void unshowShareDialog() {
        if (mShareWebsiteDialog != null) {
            Dialog alert = mShareWebsiteDialog.getAlertDialogInstance(mContext);
            if (alert != null) {
                alert.dismiss();
            }
            mShareWebsiteDialog = null;
        }
    }

    /**
     * From API 33 a receiver registered on a context must state whether it is exported, and
     * RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out. The filter is copied before it is
     * registered.
     */
    private void registerBindReceiver() {
        IntentFilter pf = new IntentFilter();
        pf.addAction(MusicPlayingActivity.ACTION_REQUIRE_BIND);
        if (Build.VERSION.SDK_INT >= 33) {
            mContext.registerReceiver(mBindListener, new IntentFilter(pf),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mBindListener, new IntentFilter(pf));
        }
    }

    /**
     * The call is wrapped because unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    private void unregisterBindReceiver() {
        LogUtil.d(TAG, "unregisterBindReceiver");
        try {
            mContext.unregisterReceiver(mBindListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动分享Activity
     */
    private void startShareActivity() {
        // Runs after a successful authorisation in onActivityResult. Binds the current website by
        // name, marks it selected, then opens ShareActivity with the song details that
        // mBindListener stored in shareVo; the extra keys use the same spellings that receiver
        // reads.
        Website w = WebsiteManager.getInstance().getCurrentWebsite();
        String name = w.getName();
        WebsiteManager.getInstance().bindWebsite(name);
        WebsiteManager.getInstance();

        LogUtil.d(TAG, "Bind done " + name);
        // 微博已经绑定设置选择微博设置
        WebsiteManager.getInstance().getCurrentWebsite().setSelected(true);

        // 在此结果bu后再启动Share Activity
        LogUtil.d(TAG, "after bind jump to share activity");
        Intent it = new Intent(mContext, ShareActivity.class);
        it.putExtra("audoi_name", shareVo.audioName);
        it.putExtra("artist_name", shareVo.artistName);
        it.putExtra("is_online", shareVo.isOnLine);
        it.putExtra("from_list", shareVo.isfromList);
        it.putExtra("online_url", shareVo.audioId);
        it.putExtra("websit_index", mWebsiteIndex);
        it.putExtra("content_template", shareVo.shareContentTemplate);
        it.putExtra("share_link_url", mShareLinkUrl);
        startActivity(it);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d(TAG, "onActivityResult, requestCode=" + requestCode + " resultCode=" + resultCode);
        // Request code 1 is the authorisation screen started by mHandlerWeibo. Only RESULT_OK
        // continues to sharing; other codes and results are ignored.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    ToastUtils.showShortToast(mContext, R.string.login_success);
                    startShareActivity();
                }
                break;
        }
    }

    /**
     * Shows the loading view, which also sets isShareDialogShow, then requests a token off the
     * calling thread and hands the result to mHandlerWeibo as message 1 carrying the URL and
     * index.
     */
    public void requestBind(Website website, int index) {

        showDialogLoading(mContext.getString(R.string.data_loading_message));
        Thread bindThread = new Thread() {

            @Override
            public void run() {
                mWebsiteMgr = WebsiteManager.getInstance();
                mWebsiteMgr.setCurrentWebsite(index);
                // requestUrl is written on the worker thread and read by mHandlerWeibo once the
                // message is handled.
                requestUrl = website.requestRequestToken();
                Message msg = new Message();
                msg.obj = requestUrl;
                msg.arg1 = index;
                mWebsiteIndex = index;
                msg.what = 1;
                mHandlerWeibo.sendMessage(msg);
            }
        };
        bindThread.start();
    }

    private BroadcastReceiver mBindListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Only the "com.ixderex.action.bind_sina" action is acted on; any other action the filter
            // lets through is ignored.
            if (intent.getAction().equals("com.ixderex.action.bind_sina")) {
                // Stops an ordered broadcast from reaching later receivers once this screen takes
                // the bind.
                abortBroadcast();
                // Song details are kept in shareVo for startShareActivity; a missing online_url
                // becomes -1 and a missing index becomes 0.
                shareVo = new ShareSongRecognitionVo(intent
                        .getStringExtra("audoi_name"), intent
                        .getStringExtra("artist_name"), intent
                        .getBooleanExtra("is_online", false),
                        intent.getBooleanExtra("from_list",
                                false), intent.getLongExtra(
                        "online_url", -1),
                        intent.getStringExtra("content_template"));
                final int index = intent.getIntExtra(
                        "websit_index", 0);
                mWebsiteIndex = index;
                Website website = WebsiteManager.getInstance().getWebsite(index);
                requestBind(website, index);
            }
        }
    };

    /**
     * Set by showDialogLoading; mHandlerWeibo opens the authorisation screen only while it is
     * true.
     */
    private boolean isShareDialogShow = false;

    /**
     * Reads isShareDialogShow before hideLoading, then opens OAuthCallBackActivity for a result
     * with the token URL. A null or empty URL instead shows a failure toast and deselects the
     * current website unless it is already authorised.
     */
    private Handler mHandlerWeibo = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    try {
                        if (mInited) {
                            boolean isShare = isShareDialogShow;
                            hideLoading();
                            if (isShare) {
                                mWebsiteMgr = WebsiteManager.getInstance();
                                if (requestUrl != null && !requestUrl.equals("")) {
                                    Intent intent = new Intent(
                                            mContext,
                                            OAuthCallBackActivity.class);

                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("requestUrl", requestUrl);
                                    startActivityForResult(intent, 1);

                                } else {
                                    ToastUtils.showLongToast(mContext, "登录失败");
                                    if (!WebsiteManager.getInstance()
                                            .getCurrentWebsite()
                                            .hasAuthorized()) {
                                        WebsiteManager.getInstance()
                                                .getCurrentWebsite()
                                                .setSelected(false);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Found in onViewCreated; hideLoading clears it after the first dismissal, so later
     * showDialogLoading calls only set the flag.
     */
    private LoadingView mLoadingDialog;

    private void showDialogLoading(String msg) {
        isShareDialogShow = true;
        if (mLoadingDialog != null){
            mLoadingDialog.show();
        }

    }

    /**
     * Runs the base hide, then dismisses the loading view only when it is showing.
     */
    @Override
    protected void hideLoading() {
        super.hideLoading();
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    /**
     * 获得分享链接url 服务器提供链接时使用服务器提供的链接 服务器未提供链接时使用旧的链接方式
     */
    private void getShareLinkUrl() {
        // mData is needed here; doShare runs only from the share button, which waits until mData
        // has arrived.
        if (mData != null && !StringUtils.isEmpty(mData.shareUrl)) {
            mShareLinkUrl = mData.shareUrl;
        } else {
            mShareLinkUrl = "http://music.example/songlist/" + mData.listId;
        }
    }
    /**
     * Pixel density read in onCreateView, used by both scroll handlers to move 10 dp per step.
     */
    float density;
    static HideHandler mHideHandler;
    static ShowHandler mShowHandler;

    /**
     * Scrolls the list back to its top: each message moves the first child down by 10 dp and
     * reposts itself after 30 ms until that child's top reaches 0. With density 2 and a top of -45
     * px the steps give -25, -5, then 15 clamped to 0, and the next message sees 0 and stops. Each
     * step also decides again from child 1 whether the bar is pinned.
     */
    static class HideHandler extends Handler {
        WeakReference<PlaylistDetailFragment> fragmentWr;
        public HideHandler(PlaylistDetailFragment fragment) {
            fragmentWr = new WeakReference<PlaylistDetailFragment>(fragment);
        }
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            try {
                PlaylistDetailFragment fragment = fragmentWr.get();

                // Any exception, such as a missing child, is printed and ends the animation,
                // because no new message gets posted.
                if (fragment != null && fragment.mInited) {
                    int top = fragment.mListView.getChildAt(0).getTop();
                    if (top < 0) {
                        int top1 = fragment.mListView.getChildAt(1).getTop();
                        if (top1 <= fragment.titleHeight) {
                            fragment.showOpBar();
                        } else {
                            fragment.hideOpbar();
                        }
                        top += 10 * fragment.density;
                        if (top >= 0)
                            top = 0;

                        fragment.mListView.setSelectionFromTop(0, top);
                        // Reposts through the static field, so the chain continues on whichever
                        // handler the latest view created.
                        mHideHandler.sendEmptyMessageDelayed(0, 30);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        };
    };

    /**
     * Scrolls until list position 1 rests at titleHeight: each message lifts child 1 by 10 dp,
     * clamps it at titleHeight and reposts after 30 ms. With titleHeight 100, density 2 and a top
     * of 150 px the steps are 130, 110, then 90 clamped to 100; the next message finds 100 and
     * pins the bar.
     */
    static class ShowHandler extends Handler {
        WeakReference<PlaylistDetailFragment> fragmentWr;

        public ShowHandler(PlaylistDetailFragment fragment) {
            fragmentWr = new WeakReference<PlaylistDetailFragment>(fragment);
        }

        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            try {
                PlaylistDetailFragment fragment = fragmentWr.get();
                if (fragment != null && fragment.mInited) {
                    int top = fragment.mListView.getChildAt(1).getTop();
                    if (top <= fragment.titleHeight) {
                        fragment.showOpBar();
                    } else {
                        top -= 10 * fragment.density;
                        if (top <= fragment.titleHeight)
                            top = fragment.titleHeight;

                        // Position 1 is placed at the computed offset; because the clamp stops it
                        // exactly at titleHeight, the following message ends the chain.
                        fragment.mListView.setSelectionFromTop(1, top);
                        mShowHandler.sendEmptyMessageDelayed(0, 30);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        };
    }

}
