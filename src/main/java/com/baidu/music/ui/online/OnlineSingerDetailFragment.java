/*
 * Shows an online artist's detail page: a pull-to-refresh list whose header holds the artist image
 * and counts, and whose body switches between the artist's songs and albums. onStartLoadData
 * checks the network and the Wi-Fi-only setting, then asks OnlineArtistDataController for the
 * artist details and the current tab's next page. Its ArtistDataListener callbacks append to
 * mSongs or mAlbums, advance the page counters and redraw the list. Given only a music id, the
 * fragment first fetches that item's artist id, then restarts loading. Scrolling fades the header
 * and pins a copy of the tab bar, which also favorites top songs and starts batch download.
 */
package com.baidu.music.ui.online;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.music.common.bitmapfun.ImageParam;
import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.sapi.LoginHelper;
import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.BDPullHeaderLayout;
import com.baidu.music.common.widget.BDPullListView;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.common.widget.PullListLayout;
import com.baidu.music.common.widget.cell.CellPlaylistDetailBar;
import com.baidu.music.common.widget.cell.CellPullRefreshFooter;
import com.baidu.music.common.widget.popup.PopupTipController;
import com.baidu.music.logic.favorites.FavPreferenceController;
import com.baidu.music.logic.favorites.FavoriteController;
import com.baidu.music.logic.favorites.FavoriteTempObject;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.model.Artist;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.Music;
import com.baidu.music.logic.offlinecaching.OfflineCachingController;
import com.baidu.music.logic.online.OnlineArtistDataController;
import com.baidu.music.logic.online.OnlineDataHelper;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.cloud.controller.CloudCacheController;
import com.baidu.music.ui.download.BatchDownloadActivity;
import com.baidu.music.ui.online.adapter.OnlineSingerAlbumListAdapter;
import com.baidu.music.ui.online.adapter.OnlineSingerDetailResultAdapter;
import com.baidu.music.ui.online.adapter.OnlineSingerSongListAdapter;
import com.baidu.music.ui.online.dialog.FavGuideDialog;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 歌手详情列表页
 */
@SuppressLint("NewApi")
public class OnlineSingerDetailFragment extends BaseOnlineFragment implements OnlineArtistDataController.ArtistDataListener {
    private static final String TAG = OnlineSingerDetailFragment.class.getSimpleName();
    /**
     * Bundle keys written by newInstance and read back in onAttach, so both sides must use these
     * same constants.
     */
    private static final String EXTRA_SINGER_INFO = "info";
    private static final String EXTRA_MUSIC_ID = "music_id";
    private static final String EXTRA_FROM = "from";
    /**
     * Tab indexes compared against mCurrentTab; updateTab, setTotalCount and updateFooterView
     * treat any value other than TAB_SONGS as the albums tab.
     */
    public static final int TAB_SONGS = 0;
    public static final int TAB_ALBUMS = 1;
    private int mCurrentTab = TAB_SONGS;

    private final int UPDATE_SINGER_DETAILS = 2000;

    /**
     * Page sizes sent to the data controller, and caps applied to reported totals. Songs come 50
     * per page and stop at 500, so at most 10 pages load. Albums come 30 per page and stop at 300,
     * also 10 pages.
     */
    private final int ONCE_PAGE_COUNT_SONGS = 50;
    private final int MAX_COUNT = 500;
    private final int ONCE_PAGE_COUNT_ALBUMS = 30;
    private final int MAX_COUNT_A = 300;

    /**
     * Songs loaded so far, in page order. The song adapter is built over this same list, so
     * appending and calling notifyDataSetChanged is enough to show new rows.
     */
    private ArrayList<BaiduMp3MusicFile> mSongs = new ArrayList<BaiduMp3MusicFile>();
    /**
     * Song total reported for the artist, by the details call or by the first page. haveMoreSongs
     * compares it with mSongPage * 50 to decide whether another page exists; a negative value
     * means no more pages.
     */
    private int mSongTotalCount = 0;
    /**
     * Number of song pages received. It is also the zero-based page index of the next request, and
     * it only advances on a non-empty response, so a failed request asks for the same page again.
     */
    private int mSongPage = 0;

    /**
     * Album counterparts of the three song fields above, paged 30 at a time.
     */
    private ArrayList<BaiduMp3MusicFile> mAlbums = new ArrayList<BaiduMp3MusicFile>();
    private int mAlbumTotalCount = 0;
    private int mAlbumPage = 0;
    /**
     * Blocks a second favorite of the same top-song list. It is set back to true by a cancelled
     * Wi-Fi prompt, by the log-in choice of the first-favorite prompt and by a favorite error.
     */
    private boolean canFav = true;
    /**
     * Songs handed to the favorite call, kept so doCache can collect their ids after the favorite
     * succeeds.
     */
    ArrayList<BaiduMp3MusicFile> favSongs = new ArrayList<BaiduMp3MusicFile>();

    /**
     * Artist the page is for; requests use only its mId_1 as the artist id. It stays null when the
     * fragment was built from a music id, until requestMusicInof resolves that id.
     */
    private BaiduMp3MusicFile mArtistInfo;
    /**
     * Details returned by the server, or a minimal Artist built from mArtistInfo when the details
     * call returns null; null until either happens.
     */
    private Artist mArtist = null;
    /**
     * Source tag copied onto every song received.
     */
    private String mFrom;
    int mGetPage = 0, mGetPageNo = 0, mGetTotalCount = 0;
    int type;
    int listId;

    /* View */
    private PullListLayout mPullLayout;
    private BDPullListView mListView;
    private OnlineSingerSongListAdapter mSongListAdapter;
    private OnlineSingerAlbumListAdapter mAlbumListAdapter;
    private TextView mArtistTitleView;
    private TextView mArtistAlbumCount;
    private TextView mArtistSongCount;
    private ImageView mBackButton;
    private View mHeaderContainer;
    private View mHeaderContainerLayout;
    private BDPullHeaderLayout mHeaderView;
    private TextView mTitleBarText;
    /**
     * Set when the user switches tab, so the next list update rebinds the adapter instead of only
     * notifying it; each update method clears it again.
     */
    private boolean isTabChanged = false;
    /**
     * Name and image url of the last header image loaded. restoreImage reloads the image from them
     * after the adapter is rebound; updateArtistInfoView sets both to null when there is no image
     * url.
     */
    private String singerName = "";
    private String imgUrl = "";
    /**
     * True while the pinned bar under the title is showing; tipHandler uses it to anchor its popup
     * to whichever favorite button is visible.
     */
    private boolean isMin = false;
    /**
     * Pending request jobs. Each request method cancels its previous job before starting a new
     * one, and onDestroy cancels them all.
     */
    private Job mGetArtistInfoTask;
    private Job mGetArtistSongTask;
    private Job mGetArtistAlbumTask;
    private Job mGetMusicInfoTask;
    OnlineArtistDataController mOadc;
    private TextView mNotification;
    private Context mAppContext;
    CellPlaylistDetailBar opBar;
    CellPlaylistDetailBar headOpBar;
    View headDescBar;
    private FavoriteController mFavController;
    private FavPreferenceController mFavPreferencesController;
    private CloudCacheController mCacheController;
    /**
     * Height of the top title layout in pixels. onScroll pins the bar once the first list row
     * rises to this height.
     */
    int titleHeight;
    View titleimagelayout;
    ImageView titleimage;

    /**
     * Music id used to find the artist when no artist info was passed in.
     */
    long mMusicId;

    /**
     * What-code of the delayed message that opens the batch-favorite guide.
     */
    private static final int MSG_SHOW_USE_GUIDE = 1;

    /**
     * Builds the fragment for a known artist; later requests need only the artist's mId_1.
     */
    public static OnlineSingerDetailFragment newInstance(BaiduMp3MusicFile param, String from) {
        OnlineSingerDetailFragment fragment = new OnlineSingerDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_SINGER_INFO, param);
        args.putString(EXTRA_FROM, from);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the fragment from a music id. onStartLoadData fetches the artist id from the server
     * before requesting any list.
     */
    public static OnlineSingerDetailFragment newInstance(long musicId, String from) {
        OnlineSingerDetailFragment fragment = new OnlineSingerDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_MUSIC_ID, musicId);
        args.putString(EXTRA_FROM, from);
        fragment.setArguments(args);
        return fragment;
    }

    public OnlineSingerDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used for the controller singleton and for the request methods
        // that fetch it again.
        mAppContext = TingApplication.getAppContext();
        mOadc = OnlineArtistDataController.getInstance(mAppContext);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels every pending request, then drops the controller reference; the request methods
        // obtain it again if it is null.
        stopRequestArtistDetails();
        stopRequestSingerSongs();
        stopRequestSingerAlbums();
        if (mGetMusicInfoTask != null) {
            mGetMusicInfoTask.cancel();
            mGetMusicInfoTask = null;
        }
        mOadc = null;
        if (popupTipController != null) {
            popupTipController.dismissPopup();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes any queued guide message so it cannot run against the views released below.
        mUserGuideHandler.removeMessages(MSG_SHOW_USE_GUIDE);
        mNotification = null;
        mListView = null;
        mSongListAdapter = null;
        mAlbumListAdapter = null;
        mArtistTitleView = null;
        mArtistAlbumCount = null;
        mArtistSongCount = null;
        mBackButton = null;
        mHeaderContainer = null;
        mHeaderContainerLayout = null;
        mHeaderView = null;
        titleimagelayout = null;
        titleimage = null;
        mTitleBarText = null;
        headOpBar = null;
        opBar = null;
        headDescBar = null;
        mPullLayout = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle arg = getArguments();
        // In the music-id case this key is absent and mArtistInfo stays null, which sends
        // onStartLoadData to requestMusicInof.
        mArtistInfo = (BaiduMp3MusicFile)arg.getSerializable(EXTRA_SINGER_INFO);
        mFrom = arg.getString(EXTRA_FROM);
        if (mArtistInfo == null) {
            mMusicId = arg.getLong(EXTRA_MUSIC_ID);
        }
        mFavController = new FavoriteController(mContext);
        mFavPreferencesController = new FavPreferenceController(mContext);
        mCacheController = CloudCacheController.getInstance(mContext);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after onCreateView, so both tab bars exist here and take the current tab's
        // selection.
        updateTab();
    }

    @Override
    public void onStartLoadData() {
        super.onStartLoadData();

        // There are three outcomes. With no network, a retry page is shown. On mobile data with
        // Wi-Fi-only set, a page appears whose button clears that setting. Otherwise loading
        // starts.
        if (NetworkHelpers.isNetworkAvailable(TingApplication.getAppContext())) {
            if (NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext()) && mPreferencesController.getOnlyUseWifi()) {
                if (mLoadView != null) {
                    mLoadView.showNoNetwork(R.drawable.ic_blank_networkproblem, getString(R.string.blank_only_wifi), "", getString(R.string.blank_only_wifi_btn), mCloseOnlyWifi);
                }
            } else {
                showLoading();
                // The details are always requested again. A tab whose list already has rows is
                // redrawn from memory rather than fetching its next page.
                if(mArtistInfo!=null){
                    requestArtistDetails(mArtistInfo.mId_1);
                    if (mCurrentTab == TAB_ALBUMS) {
                        if (mAlbumListAdapter != null && mAlbums != null && !mAlbums.isEmpty()) {
                            updateAlbumList();
                        }else{
                            loadData();
                        }                 
                    } else {
                        if (mSongListAdapter != null && mSongs != null && !mSongs.isEmpty()) {
                            updateSongList();
                        }else{
                            loadData();
                        }            
                    }
                }else{
                    // Resolves the artist from the music id. The callback fills mArtistInfo and
                    // calls this method again, which then takes the branch above.
                    requestMusicInof(mMusicId);
                }
                
            }
        } else {
            if (mLoadView != null)
                mLoadView.showNoNetwork(R.drawable.ic_blank_networkproblem, getString(R.string.blank_not_network), "", getString(R.string.blank_retry_btn), mRetry);
        }
    }
    

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Switches the page to another artist in place. Nothing happens for the same id, or when the
     * page has no artist info. Otherwise paging and both lists are reset, the header is cleared
     * from the now-null mArtist, and details plus page 0 of the current tab are requested.
     */
    public void reLoadData(long artistid) {
        if (mArtistInfo != null && mArtistInfo.mId_1 != artistid) {
            mArtistInfo.mId_1 = artistid;
            mArtist = null;
            mSongPage = 0;
            mAlbumPage = 0;
            mSongTotalCount = 0;
            mAlbumTotalCount = 0;
            if (mAlbums != null) {
                mAlbums.clear();
            }
            if (mSongs != null) {
                mSongs.clear();
            }
            updateArtistInfoView();
            requestArtistDetails(artistid);
            loadData();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

    }

    /**
     * Hides the pinned tab bar and its image strip, and replaces the strip image with an empty
     * drawable.
     */
    private void hideOpbar() {
        LogUtil.d(TAG, "hideOpbar, pullImage=" + mHeaderView.getPullImage().getDrawable());
        opBar.setVisibility(View.GONE);
        titleimagelayout.setVisibility(View.GONE);
        titleimage.setImageDrawable(new ColorDrawable());
        mTitleBarText.setVisibility(View.INVISIBLE);
        isMin = false;
    }

    /**
     * Shows the pinned bar with the header's current image drawable, so the top strip matches the
     * header.
     */
    private void showOpBar() {
        LogUtil.d(TAG, "showOpBar, pullImage=" + mHeaderView.getPullImage().getDrawable());
        opBar.setVisibility(View.VISIBLE);
        titleimagelayout.setVisibility(View.VISIBLE);
        titleimage.setImageDrawable(mHeaderView.getPullImage().getDrawable());
        mTitleBarText.setVisibility(View.VISIBLE);
        isMin = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.online_singer_details, null);

        mListView = (BDPullListView)view.findViewById(R.id.listview);
        mListView.requestFocus();

        // The header with the image, name and counts is a separate layout, handed to the list as
        // its pull header and pull image.
        mHeaderView = (BDPullHeaderLayout)LayoutInflater.from(getActivity()).inflate(R.layout.tingplaza_singer_details_view_head,
                null);

        titleimagelayout = view.findViewById(R.id.titleimagelayout);
        titleimage = (ImageView)view.findViewById(R.id.titleimage);
        // Consumes every touch on the image strip, so touches there never reach the list beneath
        // it.
        titleimagelayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        titleHeight = view.findViewById(R.id.info_top_layout).getLayoutParams().height;

        // Two copies of the same bar are used. headOpBar scrolls as a list header, while opBar is
        // fixed in the layout and shown once the header scrolls away. Both share one listener and
        // are kept in the same selection and visibility state.
        headOpBar = (CellPlaylistDetailBar)LayoutInflater.from(getActivity()).inflate(R.layout.online_singer_detail_bar, null);
        opBar = (CellPlaylistDetailBar)view.findViewById(R.id.opbar);
        ((TextView)headOpBar.findViewById(R.id.head_fav_text)).setText("收藏热门歌曲");
        ((TextView)opBar.findViewById(R.id.head_fav_text)).setText("收藏热门歌曲");
        headOpBar.setOnFavAndDownloadListener(onFavAndDownloadListener);
        opBar.setOnFavAndDownloadListener(onFavAndDownloadListener);

        // Row that plays all songs from the first one when tapped.
        headDescBar = LayoutInflater.from(getActivity()).inflate(R.layout.online_singer_details_desc_bar,
                null);
        headDescBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                LogUtil.d(TAG, "headDescBar, play All");
                LogController.createInstance(mAppContext).pvListClicked("aartist");
                playAll(0);
            }
        });

        initTitle(view);

        mHeaderContainer = headDescBar.findViewById(R.id.head_container);
        mHeaderContainerLayout = headDescBar.findViewById(R.id.head_container_layout);

        getActivity().getWindow().setFormat(PixelFormat.RGBA_8888);

        mArtistTitleView = (TextView)mHeaderView.findViewById(R.id.artist_title);
        mArtistSongCount = (TextView)mHeaderView.findViewById(R.id.artist_songs_count);
        mArtistAlbumCount = (TextView)mHeaderView.findViewById(R.id.artist_album_count);

        mNotification = (TextView)view.findViewById(R.id.notification);

        // The song adapter wraps mSongs itself. The album adapter is created only when the first
        // album response arrives.
        mSongListAdapter = new OnlineSingerSongListAdapter(this, R.layout.tingplaza_list_item_singer_song, 0,
                mSongs);

        mListView.setFooterDividersEnabled(true);
        mListView.setOnScrollListener(onScrollListener);
        mListView.setHeadView(mHeaderView);
        mListView.setHeaderImageView(mHeaderView.getPullImage());
        // headOpBar is added as a non-selectable header. headDescBar is selectable so its click
        // handler fires. Both count in getHeaderViewsCount, which gotoAlbumDetailFragment
        // subtracts.
        mListView.addHeaderView(headOpBar, null, false);
        mListView.addHeaderView(headDescBar, null, true);

        mPullLayout = (PullListLayout)view.findViewById(R.id.listview_pull_layout);
        // Pulling up at the end of the list loads the next page of the current tab.
        mPullLayout.setOnRefreshCompleteListener(new PullListLayout.OnRefreshCompleteListener() {

            @Override
            public void onRefresh() {
                LogUtil.d(TAG, "onRefresh, page=" + mSongPage + "|" + mAlbumPage);
                // The toast only informs; the Wi-Fi check and the load below still run after it.
                if (!NetworkHelpers.isNetworkAvailable(TingApplication.getAppContext())) {
                    Toast.makeText(mContext, R.string.online_network_connect_error, Toast.LENGTH_SHORT).show();
                }
                if (mPreferencesController.getOnlyUseWifi() && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
                    OnlyConnectInWifiDialog onlyConnectInWifiDialog = new OnlyConnectInWifiDialog(mContext);
                    onlyConnectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {

                        @Override
                        public void onContinue() {
                            loadData();
                        }

                        @Override
                        public void onCancel() {
                            // Cancelling returns the footer to state 1, the same state
                            // updateFooterView sets while pages remain.
                            mPullLayout.setFootRefreshState(1);
                        }
                    });
                    onlyConnectInWifiDialog.show();
                } else {
                    loadData();
                }
            }
        });

        // The same footer view is added to the list and registered with the pull layout, which
        // drives its refresh states.
        CellPullRefreshFooter footView = (CellPullRefreshFooter)inflater.inflate(R.layout.cell_pull_up_refresh_footer, null);
        mListView.addFooterView(footView);
        mPullLayout.setRefreshFooter(footView);

        return view;
    }

    /**
     * Converts a list position to an album index, because list positions count header rows first.
     * With two headers, position 2 maps to album 0. Positions outside the album list are ignored.
     */
    private void gotoAlbumDetailFragment(int position) {
        int pos = position - mListView.getHeaderViewsCount(); // header view
        if (pos >= 0 && mAlbums != null && pos < mAlbums.size()) {
            Fragment fragment = OnlineAlbumDetailFragment.newInstance(mAlbums.get(pos), "歌手");
            ((UIMain)getActivity()).onShow(fragment, true, null);
        }
    }

    private void addListToFavorite(String title) {
        // 根据设置决定是否收藏(只在wlan下收藏)
        PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
        // The Wi-Fi confirmation is asked only for a logged-in user with Wi-Fi-only set on mobile
        // data; cancelling unblocks canFav.
        if (LoginHelper.isLogin() && pc.getOnlyUseWifi() && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
            OnlyConnectInWifiDialog onlyConnectInWifiDialog = new OnlyConnectInWifiDialog(mUImain);
            onlyConnectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {

                @Override
                public void onContinue() {
                    saveToFavList(title);
                }

                @Override
                public void onCancel() {
                    canFav = true;
                }
            });
            onlyConnectInWifiDialog.show();
        } else {
            saveToFavList(title);
        }
    }

    /**
     * Shows the log-in tip only once. The first-favorite flag is cleared before the dialog opens,
     * so later favorites go straight to doResumeAllTask.
     */
    private void saveToFavList(final String title) {
        // 先判断当前是否登录,再判断是否是第一次，
        // 如果没登录且首次收藏则进行提示
        if (LoginHelper.isNotLogin() && PreferencesController.getInstance().getFirstFavStatus()) {
            final UIMain main = UIMain.getUIMain();
            dialog = DialogUtils.getMessageDialog2(main, "百度音乐小贴士", "登录后，您的收藏会永久保存\n到音乐云，同步到所有设备哦", "我要登录", "直接收藏",
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // For the log-in choice, the pending favorite is parked in
                            // FavoriteTempObject with the same arguments doResumeAllTask would
                            // pass, and the favorite button is unblocked.
                            LoginHelper.getInstance(main).showFavLoginView(main);
                            String albumId = "";
                            if (mArtist != null) {
                                albumId = mArtist.mId + "";
                            }
                            FavoriteTempObject.getInstance().setData(title, favSongs,
                                    "artist", albumId, mAddFavListner);
                            canFav = true;
                        }

                    }, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            doResumeAllTask(title);
                        }
                    });
            PreferencesController.getInstance().setFirstFavStatus(false);
            dialog.show();
        } else {
            doResumeAllTask(title);
        }
    }

    /**
     * Sends the favorite as an "artist" list keyed by the artist id, or by an empty id when no
     * details have arrived. The result comes back through mAddFavListner.
     */
    private void doResumeAllTask(String title) {
        ToastUtils.showShortToast(mContext, R.string.tip_fav_ing);
        String albumId = "";
        if (mArtist != null) {
            albumId = mArtist.mId + "";
        }
        mFavController.addListToFavorites(title, favSongs,
                "artist", albumId, mAddFavListner);
    }

    private void initTitle(View view) {
        mBackButton = (ImageView)view.findViewById(R.id.head_return);
        mBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The back button acts like the system back key on the hosting activity.
                getActivity().onBackPressed();

            }
        });
        mTitleBarText = (TextView)view.findViewById(R.id.head_title_bar_title);
    }

    private void refreshSongListAdapter() {
        if (null != mSongListAdapter) {
            mSongListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Built over mAlbums, as the song adapter is over mSongs, so appended albums appear after a
     * notify.
     */
    private void initAlbumListAdapter() {
        mAlbumListAdapter = new OnlineSingerAlbumListAdapter(mContext, R.layout.tingplaza_list_item_singer_album, 0,
                mAlbums);
        mAlbumListAdapter.setImageFetcher(mImageFetcher);
    }

    /**
     * Stores the total for whichever tab is current at the time of the call.
     */
    public void setTotalCount(int totalCount) {
        if (mCurrentTab == TAB_SONGS) {
            mSongTotalCount = totalCount;
        } else {
            mAlbumTotalCount = totalCount;
        }
    }

    @Override
    public void refreshList() {
        // Notifies only while the list is visible, and only the current tab's adapter.
        if (mListView != null && mListView.getVisibility() == View.VISIBLE) {
            if (mCurrentTab == TAB_SONGS) {
                if (mSongListAdapter != null) {
                    mSongListAdapter.notifyDataSetChanged();
                }
            } else {
                if (mAlbumListAdapter != null) {
                    mAlbumListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * 只更新列表控件
     */
    private void updateSongList() {
        // Page 0 means no song page has arrived, so the empty result is shown. Otherwise a bound
        // list with no tab change only needs a notify. After a tab change, the song adapter is
        // rebound and the header parts that the albums tab hid come back.
        if (mSongPage == 0) {
            showIfEmpty(true);
        } else {
            if (!isTabChanged && mListView.getAdapter() != null) {
                if (mSongListAdapter != null) {
                    mSongListAdapter.notifyDataSetChanged();
                }
            } else {
                // 恢复歌曲title
                if (mSongListAdapter != null) {
                    mListView.setHeaderDividersEnabled(true);
                    mHeaderContainer.setVisibility(View.VISIBLE);
                    mHeaderContainerLayout.setVisibility(View.VISIBLE);
                    mListView.setAdapter(mSongListAdapter);
                    // The header image is loaded again from the saved url after the adapter is
                    // rebound.
                    restoreImage();
                }
            }

            if (null != mSongListAdapter) {
                // Song clicks go through the adapter's own listener, not the list's item click
                // listener.
                mSongListAdapter.setOnItemClickListener(mSongClickListener);
            }
            isTabChanged = false;
            updateFooterView();

            // The favorite areas of both bars belong to the songs tab; updateAlbumList and
            // showIfEmpty hide them.
            headOpBar.head_container.setVisibility(View.VISIBLE);
            opBar.head_container.setVisibility(View.VISIBLE);
            hideLoading();
        }

    }

    /**
     * 只更新列表控件
     */
    private void updateAlbumList() {
        // Unlike updateSongList, this binds the adapter before checking the page count. It shows
        // the empty result only when no album page has arrived.
        LogUtil.d(TAG, "updateAlbumList, pullImage=" + mHeaderView.getPullImage().getDrawable());
        // Album rows use the list's item click listener, whose positions include header rows.
        mListView.setOnItemClickListener(mAlbumItemClickListener);
        if (!isTabChanged && mListView.getAdapter() != null) {
            mAlbumListAdapter.notifyDataSetChanged();
        } else {
            // The albums tab has no play-all row, so header dividers and that row's containers are
            // hidden.
            mListView.setHeaderDividersEnabled(false);
            mHeaderContainer.setVisibility(View.GONE);
            mHeaderContainerLayout.setVisibility(View.GONE);
            mListView.setAdapter(mAlbumListAdapter);
            restoreImage();
        }
        isTabChanged = false;
        updateFooterView();
        opBar.head_container.setVisibility(View.GONE);
        headOpBar.head_container.setVisibility(View.GONE);
        LogUtil.d(TAG, "updateAlbumList, pullImage=" + mHeaderView.getPullImage().getDrawable());

        hideLoading();

        if (mAlbumPage == 0) {
            showIfEmpty(false);

        }
    }

    private void restoreImage() {
        LogUtil.d(TAG, "restoreImage, pullImage=" + mHeaderView.getPullImage().getDrawable());
        // The saved url is used only when both url and name are non-empty, with the request sized
        // to the view's measured size. Otherwise the default artist image is set.
        if (!StringUtils.isEmpty(imgUrl) && !StringUtils.isEmpty(singerName)) {
            ImageParam param = new ImageParam(imgUrl, 0);
            param.setDefaultResDrawableId(R.drawable.default_artist);
            param.setHeight(mHeaderView.getPullImage().getMeasuredHeight());
            param.setWidth(mHeaderView.getPullImage().getMeasuredWidth());
            mImageFetcher.loadImage(param, mHeaderView.getPullImage());
        } else {
            mHeaderView.getPullImage().setImageDrawable(
                    mContext.getResources().getDrawable(R.drawable.default_artist));
        }
        LogUtil.d(TAG, "restoreImage, pullImage=" + mHeaderView.getPullImage().getDrawable());
    }

    /**
     * Ignores a tap on the current tab. Without network the tab stays as it was. Otherwise the tab
     * switches and is drawn from memory when its adapter exists, or its first page is requested.
     * The album adapter is null until the first album response, so the first album tap goes to
     * loadData.
     */
    private void processTabClick(int current) {
        if (mCurrentTab == current) {
            return;
        }

        if (!NetworkHelpers.isNetworkAvailable(TingApplication.getAppContext())) {
            Toast.makeText(mContext, R.string.online_network_connect_error, Toast.LENGTH_SHORT).show();
        } else {
            isTabChanged = true;
            mCurrentTab = current;
            updateTab();
            showListView();
            if (mCurrentTab == TAB_SONGS && mSongListAdapter != null) {
                updateSongList();
            } else if (mCurrentTab == TAB_ALBUMS && mAlbumListAdapter != null) {
                updateAlbumList();
            } else {
                loadData();
            }
        }

    }

    /**
     * Keeps both bars in step: the selected state is set on each copy of the song and album
     * buttons.
     */
    private void updateTab() {
        if (mCurrentTab == TAB_SONGS) {
            headOpBar.mArtistAlbumView.setSelected(false);
            opBar.mArtistAlbumView.setSelected(false);
            headOpBar.mAristSongView.setSelected(true);
            opBar.mAristSongView.setSelected(true);
        } else {
            headOpBar.mAristSongView.setSelected(false);
            opBar.mAristSongView.setSelected(false);
            headOpBar.mArtistAlbumView.setSelected(true);
            opBar.mArtistAlbumView.setSelected(true);
        }
    }

    /**
     * Fills the header from mArtist, using empty strings when it is null. The local singerName
     * hides the field of the same name. The fields are set only when an image url exists and set
     * to null otherwise, which later makes restoreImage fall back to the default image.
     */
    private void updateArtistInfoView() {
        String singerImage = "";
        String singerName = "";
        String mArea = "";
        String totalSongs = "";
        String totalAlbums = "";
        String mCountry = "";
        String mConstellation = "";
        String mBirthday = "";

        if (null != mArtist) {
            singerImage = mArtist.mAvatar500;
            singerName = mArtist.mName;
            mArea = mArtist.mArea;
            totalSongs = mArtist.mMusicCount;
            totalAlbums = mArtist.mAlbumCount;
            mCountry = mArtist.mCountry;
            mConstellation = mArtist.mConstellation;
            mBirthday = mArtist.mBirthday;
        }

        if (null != mArtistTitleView) {
            if (StringUtils.isEmpty(singerName)) {
                mArtistTitleView.setText("");
                mTitleBarText.setText("");
            } else {
                mArtistTitleView.setText(singerName);
                mTitleBarText.setText(singerName);
            }
        }

        if (null != mHeaderView.getPullImage() && !StringUtils.isEmpty(singerImage)) {

            LogUtil.d(TAG, "+++updateArtistInfoView,singerImage:" + singerImage);
            ImageParam param = new ImageParam(singerImage, 0);
            param.setDefaultResDrawableId(R.drawable.default_artist);
            param.setHeight(mHeaderView.getPullImage().getMeasuredHeight());
            param.setWidth(mHeaderView.getPullImage().getMeasuredWidth());
            mImageFetcher.loadImage(param, mHeaderView.getPullImage());
            this.singerName = singerName;
            this.imgUrl = singerImage;
        } else {
            this.singerName = null;
            this.imgUrl = null;
            mHeaderView.getPullImage().setImageDrawable(
                    mContext.getResources().getDrawable(R.drawable.default_detail));
        }

        // Counts are only overwritten when non-empty; otherwise the previous text stays.
        if (null != mArtistSongCount && !StringUtils.isEmpty(totalSongs)) {
            mArtistSongCount.setText("歌曲" + " : " + totalSongs + "首");
        }

        if (null != mArtistAlbumCount && !StringUtils.isEmpty(totalAlbums)) {
            mArtistAlbumCount.setText("专辑" + " : " + totalAlbums + "张");
        }
    }

    private void showListView() {
        // Shows the list, hides the notification text and re-enables the pull footer.
        mListView.setVisibility(View.VISIBLE);
        mNotification.setVisibility(View.GONE);

        mPullLayout.showPull();
    }

    private void hideListView() {
        mListView.setVisibility(View.INVISIBLE);
        mPullLayout.hidePull();
    }

    /**
     * The footer shows state 1 while the current tab has pages left, otherwise the "nothing more"
     * state.
     */
    private void updateFooterView() {
        boolean showFootState;
        if (mCurrentTab == TAB_ALBUMS) {
            showFootState = haveMoreAlbums();
        } else {
            showFootState = haveMoreSongs();
        }

        if (showFootState) {
            mPullLayout.setFootRefreshState(1);
        } else {
            mPullLayout.setFootRefreshStateNothing();
        }
    }

    /**
     * Returns without action for an empty list or an index past its end. On mobile data with
     * Wi-Fi-only set, playback waits for confirmation, and cancelling does nothing.
     */
    private void playAll(final int index) {
        if (mSongs == null || mSongs.size() == 0 || index >= mSongs.size()) {
            return;
        }
        // 添加判断，根据播放是否选择允许wifi使用流量播放

        PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
        if (pc.getOnlyUseWifi() && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
            OnlyConnectInWifiDialog onlyConnectInWifiDialog = new OnlyConnectInWifiDialog(mContext, mContext.getResources().getString(R.string.wifi_mobile_play_desc_flag_on),
                    mContext.getResources().getString(R.string.wifi_mobile_play_yes), null);

            onlyConnectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {

                @Override
                public void onContinue() {
                    playAtPosition(index);
                }

                @Override
                public void onCancel() {

                }
            });
            onlyConnectInWifiDialog.show();
        } else {
            playAtPosition(index);
        }
    }

    /**
     * Hands the whole loaded list and the start index to the play service, with the artist name as
     * title (empty without details), then redraws the rows.
     */
    private void playAtPosition(final int index) {
        if (mSongs != null && mSongs.size() != 0) {
            MusicPlayServiceController.playAllOnlineMusic(getContext(), mSongs,
                    mArtist == null ? "" : mArtist.mName, index, "歌手");
        }
        mSongListAdapter.notifyDataSetChanged();
    }

    /**
     * Example: a total of 120 gives 120 > 100 after 2 pages, so another page exists; after 3 pages
     * 120 > 150 fails. With the 500 cap, at most 10 pages are ever offered.
     */
    private boolean haveMoreSongs() {
        LogUtil.d(TAG, "++++haveMoreSongs,mSongTotalCount:" + mSongTotalCount + ",mSongPage:" + mSongPage);
        return mSongTotalCount < 0 ? false : mSongTotalCount > mSongPage * ONCE_PAGE_COUNT_SONGS;
    }

    private boolean haveMoreAlbums() {
        LogUtil.d(TAG, "++++haveMoreAlbums,mAlbumTotalCount:" + mAlbumTotalCount + ",mAlbumPage:" + mAlbumPage);
        // Example: 45 albums gives 45 > 30 after page 1, so more are offered; after page 2, 45 >
        // 60 fails and the footer shows nothing more.
        return mAlbumTotalCount < 0 ? false : mAlbumTotalCount > mAlbumPage * ONCE_PAGE_COUNT_ALBUMS;
    }

    /**
     * Requests the next page of the current tab, with the page index taken from that tab's
     * counter.
     */
    private void loadData() {
        if (mCurrentTab == TAB_ALBUMS) {
            requestSingerAlbums();
        } else {
            requestSingerSongs();
        }
    }

    @Override
    public void onGetArtistDetail(Artist artist) {
        // Responses are ignored while mInited is false.
        if (!mInited) {
            return;
        }
        Log.i(TAG, "onGetArtistDetail >" + artist);
        if (artist != null) {
            mArtist = artist;
            // Counts from the details overwrite both totals. Example: mMusicCount "120" sets the
            // song total to 120, and a later page response keeps it, because onGetSongList
            // replaces a total only when it is 0 or below.
            if (!StringUtils.isEmpty(artist.mMusicCount)) {
                mSongTotalCount = Integer.parseInt(artist.mMusicCount);
            }
            if (!StringUtils.isEmpty(artist.mAlbumCount)) {
                mAlbumTotalCount = Integer.parseInt(artist.mAlbumCount);
            }
            LogUtil.d(TAG, "++++onGetArtistDetail,mSongTotalCount:" + mSongTotalCount + ",mAlbumTotalCount:" + mAlbumTotalCount);
        } else if (mArtistInfo != null) {
            // When the details call returns null, a minimal Artist is built from the id,
            // mTrackName and mAlbumImage of mArtistInfo; the totals stay as they were.
            mArtist = new Artist();
            mArtist.mId = String.valueOf(mArtistInfo.mId_1);
            mArtist.mName = mArtistInfo.mTrackName;
            mArtist.mAvatarBig = mArtistInfo.mAlbumImage;
            LogUtil.d(TAG, "++++onGetArtistDetail,2222222:");
        }
        updateArtistInfoView();
    }

    @Override
    public void onGetSongList(int totalCount, List<BaiduMp3MusicFile> content) {
        if (!mInited) {
            return;
        }
        hideLoading();
        LogUtil.d(TAG, "onGetSongList," + "content=" + (content == null) + "  mAlbumPage=" + mAlbumPage);
        if (content != null && content.size() > 0) {
            // While the first-batch flag is set, the guide message is posted here and again below,
            // each 500 ms later. The first delivery clears the flag in showFavAllNewGuide, so the
            // second finds it false and shows nothing.
            if (PreferencesController.getPreferences(mContext).getFirstFavBatch()) {
                Message msg = mUserGuideHandler.obtainMessage(MSG_SHOW_USE_GUIDE);
                mUserGuideHandler.sendMessageDelayed(msg, 500);
            }
            for (BaiduMp3MusicFile bdm : content) {
                bdm.mFrom = mFrom;
            }
            mSongPage++;
            // The page's totalCount is used only when no total is known, then capped. Example: a
            // total of 0 and a page reporting 800 becomes 800, then 500.
            if (mSongTotalCount <= 0) {
                mSongTotalCount = totalCount;
            }
            if(mSongTotalCount > MAX_COUNT){
                mSongTotalCount = MAX_COUNT;
            }
            if (mSongs == null) {
                mSongs = new ArrayList<BaiduMp3MusicFile>();
            }
            mSongs.addAll(content);
            LogUtil.d(TAG, "++++onGetSongList,total count:" + mSongTotalCount);

            if (null != mSongListAdapter) {
                refreshSongListAdapter();
            }

            if (mCurrentTab == TAB_SONGS) {
                updateSongList();
            }
            if (PreferencesController.getPreferences(mContext).getFirstFavBatch()) {
                Message msg = mUserGuideHandler.obtainMessage(MSG_SHOW_USE_GUIDE);
                mUserGuideHandler.sendMessageDelayed(msg, 500);
            }
        } else if (mSongPage == 0) {
            showIfEmpty(true);

        }

        updateFooterView();

    }

    @Override
    public void onGetAlbumList(int totalCount, List<BaiduMp3MusicFile> content) {
        if (!mInited) {
            return;
        }
        hideLoading();
        LogUtil.d(TAG, "onGetAlbumList, pullImage=" + mHeaderView.getPullImage().getDrawable());
        LogUtil.d(TAG, "onGetAlbumList," + "content=" + (content == null) + "  mAlbumPage=" + mAlbumPage);
        if (content != null && content.size() > 0) {

            mAlbumPage++;
            showListView();
            if (mAlbumTotalCount <= 0) {
                mAlbumTotalCount = totalCount;
            }
            if (mAlbumTotalCount > MAX_COUNT_A) {
                mAlbumTotalCount = MAX_COUNT_A;
            }
            mAlbums.addAll(content);
            LogUtil.d(TAG, "++++handleMessage,total count:" + mAlbumTotalCount);
        } else if (mAlbumPage == 0) {
            showIfEmpty(false);
        }

        if (null == mAlbumListAdapter) {
            initAlbumListAdapter();
        }

        if (mCurrentTab == TAB_ALBUMS) {
            updateAlbumList();
        }

        updateFooterView();

    }

    /**
     * Replaces the list adapter with a result adapter told which tab is empty (true for songs). It
     * also hides the pull footer, the play-all row and the favorite areas.
     */
    private void showIfEmpty(boolean isSinger) {
        LogUtil.d(TAG, "showIfEmpty");
        OnlineSingerDetailResultAdapter emptyAdapter = new OnlineSingerDetailResultAdapter(mContext, isSinger);
        mListView.setAdapter(emptyAdapter);
        mPullLayout.hidePull();
        mHeaderContainer.setVisibility(View.GONE);
        mHeaderContainerLayout.setVisibility(View.GONE);
        opBar.head_container.setVisibility(View.GONE);
        headOpBar.head_container.setVisibility(View.GONE);
    }

    /**
     * Positions past the loaded songs are ignored; otherwise the whole list plays from the tapped
     * song.
     */
    private final OnlineSingerSongListAdapter.OnSongClickListener mSongClickListener = new OnlineSingerSongListAdapter.OnSongClickListener() {

        @Override
        public void onSongClicked(int position) {
            LogUtil.d(TAG, "onSongClicked, pos=" + position);
            if (position < mSongs.size()) {
                LogController.createInstance(mContext).pvListClicked("sartist");
                playAll(position);
            }
        }

    };

    /**
     * Without network this only toasts. On mobile data with Wi-Fi-only set it asks first.
     * Otherwise it opens the album detail page.
     */
    private final AdapterView.OnItemClickListener mAlbumItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

            if (!NetworkHelpers.isNetworkAvailable(mContext)) {
                ToastUtils.showNetFailToast(mContext);
            } else {
                // 添加判断，根据播放是否选择允许wifi使用流量播放
                PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
                if (pc.getOnlyUseWifi() && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
                    OnlyConnectInWifiDialog onlyConnectInWifiDialog = new OnlyConnectInWifiDialog(mUImain);

                    onlyConnectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {

                        @Override
                        public void onContinue() {
                            gotoAlbumDetailFragment(position);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    onlyConnectInWifiDialog.show();
                } else {
                    gotoAlbumDetailFragment(position);
                }
            }
        }

    };

    /**
     * Clears the Wi-Fi-only setting, then runs the whole load again.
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

    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Logs every scroll state except fling.
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    break;
                default:
                    LogUtil.e("ListLayout", ">" + scrollState);
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
            if (!mInited) {
                return;
            }
            Log.d(TAG, "onScroll, top=" + mHeaderView.getTop());
            // Once the header row has scrolled out, values is fixed at 1. The header info becomes
            // fully transparent through doAlpha(0), the title becomes fully visible, and the
            // pinned bar shows.
            if (firstVisibleItem > 0) {
                showOpBar();
                float values = 1;
                doAlpha(1 - values,
                        (ViewGroup)mHeaderView.findViewById(R.id.singer_info));
                if (values < 0.5f) {
                    mTitleBarText.setVisibility(View.INVISIBLE);
                } else {
                    mTitleBarText.setVisibility(View.VISIBLE);
                }
                // Above API 11 the title fades through view alpha; on older versions it fades
                // through the alpha of its white text color.
                if (Build.VERSION.SDK_INT > 11) {
                    mTitleBarText.setAlpha(values);
                } else {
                    mTitleBarText.setTextColor(Color.argb((int)(255 * values), 255, 255, 255));
                    mTitleBarText.invalidate();
                }
            } else if (firstVisibleItem == 0 && mListView.getChildCount() > 1) {
                // Child 1 is the first row after the pull header. When its top rises to the title
                // height or above, the pinned bar takes over from the scrolling one.
                int top = mListView.getChildAt(1).getTop();
                if (top <= titleHeight) {
                    showOpBar();
                } else {
                    hideOpbar();
                }
                // values is -top / height. Example: a header top of -150 with a height of 300
                // gives 0.5, so the header info is drawn at alpha 0.5 and the title is visible at
                // half alpha. At top 0, values is 0 and the title is hidden.
                int offset = mHeaderView.getHeight();
                float values = mHeaderView.getTop() * 1.0f;
                values = 0 - values / offset;
                doAlpha(1 - values,
                        (ViewGroup)mHeaderView.findViewById(R.id.singer_info));
                if (values < 0.5f) {
                    mTitleBarText.setVisibility(View.INVISIBLE);
                } else {
                    mTitleBarText.setVisibility(View.VISIBLE);
                }
                if (Build.VERSION.SDK_INT > 11) {
                    mTitleBarText.setAlpha(values);
                } else {
                    mTitleBarText.setTextColor(Color.argb((int)(255 * values), 255, 255, 255));
                    mTitleBarText.invalidate();
                }
            }
        }
    };

    /**
     * Shared by both bars, so a tap on either copy takes the same path.
     */
    private CellPlaylistDetailBar.OnFavAndDownloadListener onFavAndDownloadListener = new CellPlaylistDetailBar.OnFavAndDownloadListener() {

        @Override
        public void doFav() {
            LogUtil.d(TAG, "doFav, canFav=" + canFav);
            if (canFav) {
                LogController.createInstance().pvListClicked("favl3");
                // At most the first 50 songs are favorited. Example: with 80 loaded, a copy of the
                // first 50 is used; with 40, the list itself.
                if (mSongs != null && mSongs.size() > 50) {
                    favSongs = new ArrayList<BaiduMp3MusicFile>(mSongs.subList(0, 50));
                } else {
                    favSongs = mSongs;
                }
                addListToFavorite((mArtist == null ? "" : mArtist.mName) + " 热门歌曲");
                // Repeat favorite attempts are blocked. canFav is set back to true on the "log in"
                // branch of the first-favorite prompt, a cancelled prompt and an error.
                canFav = false;
            } else {
                ToastUtils.showShortToast(mContext, R.string.tip_fav_songlist_repeat);
            }
        }

        @Override
        public void doDownload() {
            Intent intent = new Intent(mContext, BatchDownloadActivity.class);
            // Download gets the full loaded list, not just the first 50 favorited.
            intent.putExtra("download_list", mSongs);
            startActivity(intent);
            LogController.createInstance().pvListClicked("dll3");
        }

        @Override
        public void doClickSingerSong() {
            LogUtil.d(
                    TAG,
                    "doClickSingerSong, pullImage="
                            + mHeaderView.getPullImage().getDrawable());
            // Goes through processTabClick, which ignores a tap on the tab already showing.
            processTabClick(TAB_SONGS);
        }

        @Override
        public void doClickSingerAlbum() {
            LogUtil.d(
                    TAG,
                    "doClickSingerAlbum, pullImage="
                            + mHeaderView.getPullImage().getDrawable());
            if (mArtist != null && !StringUtils.isEmpty(mArtist.mAlbumCount)) {
                Integer.parseInt(mArtist.mAlbumCount);
            }
            processTabClick(TAB_ALBUMS);
        }

    };

    /**
     * Shows the cache tip through tipHandler; the caller has already stored type and listId in
     * fields for doCache.
     */
    private void showPopupAfterFav(int type, int listId) {
        LogUtil.d(TAG, "showPopupCacheSonglist, type=" + type + ", listId=" + listId);
        tipHandler.sendEmptyMessage(0);
    }

    /**
     * Marks the favorite list for automatic caching. When offline caching is allowed, it sends the
     * music-info ids of the favorited songs, with a null entry leaving 0 in its slot.
     */
    private void doCache() {
        mFavPreferencesController.setConfig(listId, true);
        if (OfflineCachingController.isCanOfflineCache() == true) {
            Toast.makeText(mContext, "已开启Wlan下自动缓存功能", Toast.LENGTH_SHORT).show();
            if (!NetworkHelpers.isUsingWifiNetwork(mContext)) {
                Toast.makeText(mContext, "wlan未开启，将在切换到wlan下自动缓存", Toast.LENGTH_SHORT).show();
            }
            long songIds[] = new long[favSongs.size()];
            for (int i = 0; i < favSongs.size(); i++) {
                BaiduMp3MusicFile file = favSongs.get(i);
                if (file != null) {
                    songIds[i] = (file).mIdInMusicInfo;
                }
            }
            mCacheController.insertFavCache(songIds, type, listId, null);
        }
    }

    private FavoriteController.OnAddFavoriteListener mAddFavListner = new FavoriteController.OnAddFavoriteListener() {

        // Success stores the list type and id for doCache and shows the tip. canFav stays false,
        // so this page cannot favorite the same list again.
        @Override
        public void onAddSuccess(int whichType, int whichListId) {
            type = whichType;
            listId = whichListId;
            showPopupAfterFav(type, listId);
        }

        @Override
        public void onError(int error) {
            // An error unblocks favoriting and shows the matching message.
            LogUtil.d(TAG, "OnAddFavoriteListener, onError, error=" + error);
            canFav = true;
            showErrorMsg(error);
        }

    };

    private PopupTipController popupTipController;
    private PopupTipController.Callback tipCallback = new PopupTipController.Callback() {
        @Override
        public void onPopupSelected(int id) {
            LogUtil.d(TAG, "tipCallback, id=" + id);
            // Only the tip's button starts caching; other ids do nothing.
            switch (id) {
                case R.id.popup_tip_button:
                    doCache();
                    break;
            }
        }
    };

    final Handler tipHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A new popup is built on each message and replaces the field, so onDestroy dismisses
            // only the latest. It closes itself after 5000 ms and is anchored to the favorite
            // button of whichever bar is visible.
            popupTipController = new PopupTipController(mContext, tipCallback);
            popupTipController.setAutoDismissTime(5000);
            popupTipController.setOutsideTouchable(true);
            if (isMin) {
                if (opBar != null) {

                    popupTipController.showPopup(opBar.head_favall);
                }
            } else {
                if (headOpBar != null) {

                    popupTipController.showPopup(headOpBar.head_favall);
                }
            }
        }

    };

    /**
     * The guide shows once; the preference flag is cleared right after it is opened.
     */
    private void showFavAllNewGuide() {
        boolean isFirst = PreferencesController.getPreferences(mContext).getFirstFavBatch();
        LogUtil.d(TAG, "showFavAllNewGuide, isFirst=" + isFirst);
        if (isFirst) {
            showFavGuide();
            PreferencesController.getPreferences(mContext).setFirstFavBatch(false);
        }
    }

    private void showFavGuide() {
        // The guide dialog is centred on the scrolling bar's favorite button: its on-screen point
        // plus half its measured width and height.
        Point point = getViewPoint(headOpBar.head_favall);
        int x = point.x + headOpBar.head_favall.getMeasuredWidth() / 2;
        int y = point.y + headOpBar.head_favall.getMeasuredHeight() / 2;
        FavGuideDialog dialog = new FavGuideDialog(getActivity(), x, y, 100);
        dialog.show();
    }

    private Handler mUserGuideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_USE_GUIDE:
                    // Any exception from showing the guide is caught and printed, so a failed
                    // guide does not break the handler.
                    try {
                        showFavAllNewGuide();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                default:
                    break;
            }
        }
    };

    /**
     * showErrorMsg:展示错误的通知. <br/>
     */
    public void showErrorMsg(int error) {
        // Error 10002 shows the network failure toast. Codes other than those handled below get
        // the generic favorite error toast.
        if (10002 == error) {
            ToastUtils.showShortToast(mContext, R.string.tip_network_fail3);
        } else if (error == 22452) {
            // 22452，收藏接口使用未登录用户鉴权，弹toast提示，并清空用户信息
            ToastUtils.showShortToast(mContext, R.string.error_fav_unlogin_user);
            LoginHelper loginHelper = LoginHelper.getInstance(mContext);
            loginHelper.handleLogoutInfo();
        } else if (error == 22331) {
            // 云端空间超过限制
            final Activity activity = getActivity();
            if (activity == null) {
                MusicUtils.showToast(mContext, R.string.cloud_full);
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final String title = getString(R.string.cloud_full_title);
                        final String message = getString(R.string.cloud_full);
                        final String closeMessage = getString(R.string.cloud_i_know);
                        final View.OnClickListener listener = new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        };
                        dialog = DialogUtils.getMessageOnlyCloseDialog(activity, title, message,
                                closeMessage, listener);
                        dialog.show();
                    }
                });
            }
        } else {
            ToastUtils.showShortToast(mContext, R.string.error_fav_background);
        }
    }

    /**
     * Shared by the first-favorite prompt and the cloud-full dialog; each listener dismisses
     * whatever dialog this field holds.
     */
    Dialog dialog = null;

    @Override
    public String getKey() {
        // The artist name is appended to the base key once details are known.
        if (mArtist != null) {
            return super.getKey() + mArtist.mName;
        }
        return super.getKey();
    }
    
    private void requestMusicInof(long id) {
        // A previous lookup is cancelled first. On success, the artist id is parsed from
        // music.mUid as a long and loading restarts; an error shows the mapped message.
        if (mGetMusicInfoTask != null) {
            mGetMusicInfoTask.cancel();
        }
        mGetMusicInfoTask = OnlineDataHelper.getMusicFromServer(id,new OnlineDataHelper.MusicInfoListener() {
            
            @Override
            public void onGetMusic(Music music) {
                mArtistInfo=new BaiduMp3MusicFile();
                mArtistInfo.mId_1=Long.parseLong(music.mUid);
                Log.d(TAG, "onGetMusic>>" + music);
                onStartLoadData();
            }
            
            @Override
            public void onError(int code) {
                showErrorMsg(code);
                LogUtil.e(TAG, ">>onError");
            }
       });
    }

    private void requestArtistDetails(long uid) {
        // The controller is fetched again if onDestroy cleared it, and the previous details job is
        // cancelled before the new one starts.
        if (mOadc == null) {
            mOadc = OnlineArtistDataController.getInstance(mAppContext);
        }
        if (mGetArtistInfoTask != null) {
            mGetArtistInfoTask.cancel();
        }
        mGetArtistInfoTask = mOadc.getArtistDetail(uid, this);
    }

    private void stopRequestArtistDetails() {
        if (mGetArtistInfoTask != null) {
            mGetArtistInfoTask.cancel();
            mGetArtistInfoTask = null;
        }
    }

    private void requestSingerSongs() {
        // Returns while the artist is unknown. Otherwise it asks for page mSongPage of 50 songs,
        // after cancelling the previous song job.
        if (mArtistInfo == null) {
            return;
        }
        if (mOadc == null) {
            mOadc = OnlineArtistDataController.getInstance(mAppContext);
        }
        if (mGetArtistSongTask != null) {
            mGetArtistSongTask.cancel();
        }
        mGetArtistSongTask = mOadc.getArtistSongData(mArtistInfo.mId_1, mSongPage, ONCE_PAGE_COUNT_SONGS, this);
    }

    private void stopRequestSingerSongs() {
        if (mGetArtistSongTask != null) {
            mGetArtistSongTask.cancel();
            mGetArtistSongTask = null;
        }
    }

    private void requestSingerAlbums() {
        // Same as the song request, with page mAlbumPage of 30 albums.
        if (mArtistInfo == null) {
            return;
        }
        if (mOadc == null) {
            mOadc = OnlineArtistDataController.getInstance(mAppContext);
        }
        if (mGetArtistAlbumTask != null) {
            mGetArtistAlbumTask.cancel();
        }
        mGetArtistAlbumTask = mOadc.getArtistAlbumData(mArtistInfo.mId_1, mAlbumPage, ONCE_PAGE_COUNT_ALBUMS, this);
    }

    private void stopRequestSingerAlbums() {
        if (mGetArtistAlbumTask != null) {
            mGetArtistAlbumTask.cancel();
            mGetArtistAlbumTask = null;
        }
    }

    @Override
    public void stopRequestOnlineData() {
        stopRequestSingerAlbums();
        stopRequestArtistDetails();
        stopRequestSingerSongs();
    }

    private void onPrintLog(String tag, MotionEvent event) {
        final int ON = 1;
        final int OFF = 0;
        int switch_on = ON;

        if (switch_on == OFF) {
            return;
        }

        if (event == null) {
            return;
        }

        String action = "";
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                action = "action_down";
                break;
            case MotionEvent.ACTION_UP:
                action = "action_up";
                break;
            case MotionEvent.ACTION_MOVE:
                action = "action_move";
                break;
            default:
                break;
        }

        LogUtil.e(tag, String.format("action: %s, y:%d", action, (int)event.getRawY()));
    }
}
