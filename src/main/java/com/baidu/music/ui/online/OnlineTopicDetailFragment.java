/*
 * Shows one music topic: a header with its picture, title, publish time and a description that
 * folds or unfolds, buttons to play, favorite, download or share everything, and a song list with
 * a song-count footer. newInstance stores the topic item in the arguments, and onAttach reads it
 * back. onStart either reattaches the existing adapter or asks OnlineTopicDataController for a
 * page of songs, with this fragment as the listener, so results come back through onGetSongList or
 * onError. Each page is appended to mDatas, and the playable subset mRealMusicFiles is rebuilt
 * from it; playing, downloading, favoriting and offline caching all work on that subset.
 * Favoriting can pass through wifi and login prompts before FavoriteController runs, and a success
 * posts a popup that offers caching. A bind broadcast starts a background token request; its
 * result travels through mHandlerWeibo to an OAuth screen and, on a good result, to ShareActivity.
 */
package com.baidu.music.ui.online;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.baidu.music.common.widget.LoadingDialog;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.common.widget.popup.PopupTipController;
import com.baidu.music.logic.favorites.FavPreferenceController;
import com.baidu.music.logic.favorites.FavoriteController;
import com.baidu.music.logic.favorites.FavoriteTempObject;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.Topic;
import com.baidu.music.logic.offlinecaching.OfflineCachingController;
import com.baidu.music.logic.online.OnlineTopicDataController;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.cloud.controller.CloudCacheController;
import com.baidu.music.ui.download.BatchDownloadActivity;
import com.baidu.music.ui.online.adapter.OnlineTopicSongListAdapter;
import com.baidu.music.ui.online.dialog.FavGuideDialog;
import com.baidu.music.ui.share.ShareActivity;
import com.baidu.music.ui.songRecognition.vo.ShareSongRecognitionVo;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;
import com.ixderex.mp3.oemc.android.activity.MusicPlayingActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 专题详情
 */
public class OnlineTopicDetailFragment extends BaseOnlineFragment implements OnlineTopicDataController.TopicDataListener {
    private static final String TAG = "OnlineTopicDetailFragment";
    /**
     * Argument keys written by newInstance and read back in onAttach; both sides must use the same
     * keys.
     */
    private static final String EXTRA_TOPIC_INFO = "info";
    private static final String EXTRA_FROM = "from";
    //展开描述最大行数
    public static final int MAX_LINE = 100;
    //折叠描述最大行数
    public static final int MAX_BRIEF_LINE = 3;

    public static final int TYPE_ALBUM = 1;
    public static final int TYPE_ARTIST = 2;
    public static final int TYPE_TOPIC = 3;

    /**
     * Page size sent with mPage in requestOnlineData; each request asks for at most this many
     * songs.
     */
    private static final int ONE_PAGE_COUNT = 50;
    private View mViewHeader;
    private View mFooterView;
    private TextView mBottomBar;
    private ImageView mTopicImage;
    private TextView mTopicTitle;
    private TextView mTopicTime;
    private TextView mTopicDesc;
    private ImageView mBtnPlayAll;
    private ImageView mBtnBack;
    private View mFavAll;
    private View mDownloadAll;
    private ListView mListView;
    private ImageView mShare;

    private TextView mNotification;

    /**
     * Playable songs only: mDatas minus entries whose mId_1 is -2. Stays null until a non-empty
     * page arrives, and is replaced by a new list after each page. Adapter positions index mDatas,
     * so they must be mapped into this list through getRealSongPosition.
     */
    private ArrayList<BaiduMp3MusicFile> mRealMusicFiles;

    /**
     * Handle of the request in flight; requestOnlineData cancels it before starting another, and
     * stopRequestOnlineData cancels and clears it.
     */
    Job mGetTopicSongTask;
    /**
     * Item passed in through the arguments. Its mOnlineUrl picks the topic to fetch, and
     * updateTopicInfoView writes mTrackName, mFrom and mAlbumImage into it, which playback and the
     * song stamps then read.
     */
    private BaiduMp3MusicFile mTopicInfo;
    /**
     * Null until the first onGetSongList that carries a topic; sharing and favoriting do nothing
     * useful while it is null.
     */
    private Topic mTopic;
    private String mFrom;
    /**
     * Page index for getTopicSongs; this class never changes it from 0.
     */
    private int mPage = 0;
    /**
     * Every received song in arrival order, including invalid ones; the adapter shows this list
     * directly.
     */
    private ArrayList<BaiduMp3MusicFile> mDatas = new ArrayList<BaiduMp3MusicFile>();

    private OnlineTopicSongListAdapter mAdapter;

    OnlineTopicDataController mOtdc;
    private FavoriteController mFavController;
    private FavPreferenceController mFavPreferencesController;
    private LoadingDialog mLoadingDialog;
    private WebsiteManager mWebsiteMgr;
    private String requestUrl;
    private ShareWebsiteDialog mShareWebsiteDialog;
    private Context mAppContext;
    private boolean canFav = true; //是否能收藏

    private CloudCacheController mCacheController;

    private String mShareLinkUrl;  //分享的Url链接

    private PopupTipController popupTipController;

    /**
     * Share details taken from the bind broadcast and read again by startShareActivity once the
     * OAuth login returns.
     */
    private ShareSongRecognitionVo shareVo;
    /**
     * Index of the share site chosen by the broadcast; passed on to ShareActivity.
     */
    private int mWebsiteIndex;
    /**
     * True while the bind loading dialog is up. Pressing back clears it, so mHandlerWeibo then
     * skips the OAuth step when the token arrives.
     */
    private boolean isShareDialogShow = false;
    /**
     * Tracks whether the description is unfolded; the description click listener flips it.
     */
    private boolean expandFlag = false;
    /**
     * List id from the last successful favorite add; doCache uses it for the cache config and
     * entries.
     */
    int listId;

    private static final int MSG_SHOW_USE_GUIDE = 1;
    /**
     * Handler built with no looper argument, so it runs on the looper of the thread that creates
     * the fragment. onGetSongList posts the guide message 500 ms after a non-empty page, and
     * onDestroy removes any that are still pending.
     */
    private Handler mUserGuideHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {

                case MSG_SHOW_USE_GUIDE:
                    showFavAllNewGuide();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * onAttach reads these arguments without a null check, so the fragment must be built here
     * rather than through the bare constructor.
     */
    public static OnlineTopicDetailFragment newInstance(BaiduMp3MusicFile bmmf, String from) {

        final OnlineTopicDetailFragment f = new OnlineTopicDetailFragment();
        final Bundle args = new Bundle();
        args.putSerializable(EXTRA_TOPIC_INFO, bmmf);
        args.putString(EXTRA_FROM, from);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAppContext = TingApplication.getAppContext();
        mOtdc = OnlineTopicDataController.getInstance(mAppContext);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRequestOnlineData();
        mOtdc = null;

        mContext.unregisterReceiver(mBindListener);
        unshowShareDialog();
        if (popupTipController != null)
            popupTipController.dismissPopup();

        mUserGuideHandler.removeMessages(MSG_SHOW_USE_GUIDE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle bundle = getArguments();
        mTopicInfo = (BaiduMp3MusicFile) bundle.getSerializable(EXTRA_TOPIC_INFO);
        mFrom = bundle.getString(EXTRA_FROM);
        mFavController = new FavoriteController(mContext);
        mFavPreferencesController = new FavPreferenceController(mContext);
        mCacheController = CloudCacheController.getInstance(mContext);

        registerBindReceiver();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mAdapter != null && mDatas != null && !mDatas.isEmpty()) {
            mListView.setAdapter(mAdapter);
        } else {
            loadData();
            if (NetworkHelpers.isNetworkAvailable(TingApplication.getAppContext())) {
                if (NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext()) && mPreferencesController.getOnlyUseWifi()) {
                    mLoadView.showNoNetwork(R.drawable.ic_blank_networkproblem, getString(R.string.blank_only_wifi), "", getString(R.string.blank_only_wifi_btn), mCloseOnlyWifi);
                }
            } else {
                mLoadView.showNoNetwork(R.drawable.ic_blank_networkproblem, getString(R.string.blank_not_network), "", getString(R.string.blank_retry_btn), mRetry);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the list with the topic header as a non-selectable header view and the song-count
        // bar as the footer, then wires the header buttons.
        final View view = inflater.inflate(R.layout.online_topic_details, null);
        mViewHeader = inflater.inflate(R.layout.online_topic_details_head, null);
        mTopicImage = (ImageView) mViewHeader.findViewById(R.id.tingplaza_head_album_image);
        mTopicTitle = (TextView) mViewHeader.findViewById(R.id.tingplaza_head_album_title);
        mTopicTime = (TextView) mViewHeader.findViewById(R.id.tingplaza_head_album_time);
        mTopicDesc = (TextView) mViewHeader.findViewById(R.id.tingplaza_head_album_desc);
        // Toggles the description between 100 lines with no ellipsis and 3 lines cut with an
        // ellipsis at the end.
        mTopicDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (expandFlag == false) {
                    expandFlag = true;
                    mTopicDesc.setMaxLines(MAX_LINE);
                    mTopicDesc.setEllipsize(null);
                } else {
                    expandFlag = false;
                    mTopicDesc.setMaxLines(MAX_BRIEF_LINE);
                    mTopicDesc.setEllipsize(TextUtils.TruncateAt.END);
                }
            }
        });
        mBtnPlayAll = (ImageView) mViewHeader.findViewById(R.id.tingplaza_head_play_all);
        mBtnPlayAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //点击列表的‘播放全部’的PV曝光
                LogController.createInstance(mContext).pvListClicked("atopic");
                playAll(0);
            }
        });
        mBtnBack = (ImageView) mViewHeader.findViewById(R.id.tingplaza_head_return);
        mBtnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        mFavAll = mViewHeader.findViewById(R.id.tingplaza_head_favall);
        mFavAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogUtil.d(TAG, "doFav, canFav=" + canFav);
                // After the first tap, canFav blocks further taps and shows a toast instead. The
                // login path in saveToFavList, a cancelled prompt, a missing topic and an error
                // set it back to true.
                if (canFav) {
                    canFav = false;
                    addListToFavorite();
                } else {
                    ToastUtils.showShortToast(mContext, R.string.tip_fav_songlist_repeat);
                }

            }
        });
        mDownloadAll = mViewHeader.findViewById(R.id.tingplaza_head_downloadall);
        mDownloadAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hands the playable list to batch download; before the first page arrives that
                // list is null.
                Intent intent = new Intent(mContext, BatchDownloadActivity.class);
                intent.putExtra("download_list",
                        mRealMusicFiles);
                startActivity(intent);
            }
        });
        mShare = (ImageView) mViewHeader.findViewById(R.id.tingplaza_head_share);
        mShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mTopic != null) {
                    doShare(mTopic.mName);
                }
            }
        });
        // The header is added before any adapter is set, and the footer view is added below it.
        mListView = (ListView) view.findViewById(R.id.listview);
        mListView.requestFocus();
        mListView.addHeaderView(mViewHeader, null, false);
        mListView.setHeaderDividersEnabled(true);

        //底部歌曲数统计
        final LayoutInflater inflater2 = LayoutInflater.from(mContext);
        mFooterView = inflater2.inflate(R.layout.online_bottom_bar, null);
        mBottomBar = (TextView) mFooterView.findViewById(R.id.bottom_bar_title);
        mListView.addFooterView(mFooterView);
        mNotification = (TextView) view.findViewById(R.id.notification);

        // When the view is rebuilt after the topic has already arrived, the header is filled again
        // from mTopic.
        if (null != mTopic) {
            updateTopicInfoView(mTopic);
        }
        return view;
    }

    /**
     * With no topic yet, the button is unblocked and nothing happens. The wifi prompt only appears
     * for a logged-in user on a mobile network with wifi-only on; Continue goes on to
     * saveToFavList, and Cancel unblocks the button.
     */
    private void addListToFavorite() {
        if (mTopic == null) {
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
     * 收藏至我的收藏
     */
    private void saveToFavList() {
        // A logged-out user favoriting for the first time gets the login tip. The flag is cleared
        // before show(), so the tip appears only once. Choosing login stores the pending favorite
        // and mAddFavListner in FavoriteTempObject and unblocks the button. Choosing direct
        // favorite adds the list at once.
        if (LoginHelper.isNotLogin() && PreferencesController.getInstance().getFirstFavStatus()) {
             UIMain uiMain = UIMain.getUIMain();
            dialog = DialogUtils.getMessageDialog2(uiMain, "音乐小贴士",
                    "登录后，您的收藏会永久保存\n到音乐云，同步到所有设备哦",
                    "我要登录", "直接收藏",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            dialog.dismiss();
                            LoginHelper.getInstance(uiMain)
                                    .showFavLoginView(uiMain);
                            FavoriteTempObject
                                    .getInstance()
                                    .setData(mTopic.mName,
                                            mRealMusicFiles, "other", "",
                                            mAddFavListner);
                            canFav = true;
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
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
     * Shows the in-progress toast, then adds the topic name and the playable songs as a list; the
     * result comes back through mAddFavListner.
     */
    private void doResumeAllTask() {
        ToastUtils.showShortToast(mContext, R.string.tip_fav_ing);
        mFavController.addListToFavorites(mTopic.mName,
                mRealMusicFiles, "other", "", mAddFavListner);
    }

    /**
     * Copies the topic fields into the header and into mTopicInfo. The source tag is mFrom plus
     * "-" plus the topic code: "x" and "42" give "x-42", and a null mFrom gives "null-42".
     * mTrackName and mAlbumImage are only overwritten when the title or the picture is non-empty.
     */
    private void updateTopicInfoView(Topic topicInfo) {

        String publishTime = topicInfo.mCreateTime;
        String description = topicInfo.mDescription;
        String albumImage = topicInfo.mPicture;
        String albumTitle = topicInfo.mName;
        String albumId = topicInfo.mCode;

        //发布时间加前缀，并将日期中的“-”替换为“.”
        if (StringUtils.isEmpty(publishTime)) {
            mTopicTime.setText("");
        } else {
            // replaceAll swaps each "-" for a ".", so "a-b-c" shows as "a.b.c" after the
            // publish-time prefix.
            publishTime = publishTime.replaceAll("-", ".");
            mTopicTime.setText(mContext.getString(R.string.online_topic_detail_publish_time) + publishTime);
        }

        if (!StringUtils.isEmpty(albumTitle)) {
            mTopicTitle.setText(albumTitle);
            mTopicInfo.mTrackName = albumTitle;
        }
        //设置专题的来源标识
        mTopicInfo.mFrom = mFrom + "-" + albumId;

        //去掉专辑描述结尾的回车
        try {
            if (!StringUtils.isEmpty(description)) {
                // Strips trailing CRLF pairs one at a time, so "text\r\n\r\n" becomes "text"; a
                // lone trailing "\n" is kept.
                while (description.endsWith("\r\n")) {
                    description = description.substring(0, description.length() - 2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty description falls back to the title, and then to a fixed label, so the header
        // text is never blank.
        if (StringUtils.isEmpty(description)) {
            if (!StringUtils.isEmpty(albumTitle)) {
                description = albumTitle;
            } else {
                description = "专题";
            }
        }

        mTopicDesc.setText(description);

        // Only a non-empty picture URL is stored and loaded; a failed load shows the default
        // detail drawable.
        if (!StringUtils.isEmpty(albumImage)) {
            mTopicInfo.mAlbumImage = albumImage;
            ImageParam param = new ImageParam(albumImage, 0);
            param.setDefaultResDrawableId(R.drawable.default_detail);
            mImageFetcher.loadImage(param, mTopicImage);
        }
    }

    /**
     * index is an adapter position into mDatas; "play all" passes 0. Nothing happens before
     * playable songs exist. On a mobile network with wifi-only on, playback waits for the user's
     * confirmation, and cancelling does nothing.
     */
    private void playAll(final int index) {
        LogUtil.d(TAG, "playAll, index=" + index);
        //有歌曲的时候才播放
        if (mRealMusicFiles == null || mRealMusicFiles.size() == 0)
            return;

        PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
        if (pc.getOnlyUseWifi() && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
            OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(mContext, mContext.getResources().getString(R.string.wifi_mobile_play_desc_flag_on), mContext
                    .getResources().getString(R.string.wifi_mobile_play_yes),
                    null);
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

    /**
     * Logs the click, starts playing the whole playable list from the mapped position, and
     * refreshes the adapter so the rows can show the new state.
     */
    private void playAtPosition(int position) {
        //点击列表播放歌曲的PV曝光
        LogController.createInstance(mContext).pvListClicked("stopic");
        //有歌曲的时候才播放
        if (mRealMusicFiles != null && mRealMusicFiles.size() != 0) {
            MusicPlayServiceController.playAllOnlineMusic(getContext(), mRealMusicFiles, mTopicInfo.mTrackName, getRealSongPosition(position), mTopicInfo.mFrom);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Maps a position in mDatas to the same song in mRealMusicFiles by matching mId_1. Example:
     * with mDatas [A(-2), B, C], the list is [B, C], so position 2 (C) gives 1. An out-of-range
     * position, or an invalid song with no match, gives 0. Songs sharing an id map to the first
     * one.
     */
    private int getRealSongPosition(int position) {
        if (position < 0 || position >= mDatas.size()) {
            return 0;
        }

        long songid = mDatas.get(position).mId_1;

        for (int index = 0; index < mRealMusicFiles.size(); index++) {
            if (mRealMusicFiles.get(index).mId_1 == songid) {
                LogUtil.d(TAG, "getRealSongPosition, pos=" + position + "|" + index);
                return index;
            }
        }
        return 0;
    }

    /**
     * Returns null when mDatas is empty. It also stamps the topic source tag onto every kept song,
     * changing the objects that mDatas holds as well.
     */
    private ArrayList<BaiduMp3MusicFile> getRealMusicFiles() {
        ArrayList<BaiduMp3MusicFile> rmfs = null;
        if (mDatas != null && !mDatas.isEmpty()) {
            rmfs = new ArrayList<BaiduMp3MusicFile>();
            for (BaiduMp3MusicFile bmmf : mDatas) {
                // -2 表示无效的在线歌曲
                if (bmmf.mId_1 != -2L) {
                    rmfs.add(bmmf);
                    //这里给每条歌曲设置mFrom
                    bmmf.mFrom = mTopicInfo.mFrom;
                }
            }
        }
        return rmfs;
    }

    /**
     * Shows the playable-song count, not the mDatas size, so invalid entries are left out of the
     * footer.
     */
    private void updateFooterView() {
        if (mRealMusicFiles != null) {
            mBottomBar.setText(mContext.getResources().getString(R.string.songs_count, mRealMusicFiles.size()));
        }
    }

    /**
     * Turns off the wifi-only preference before loading again; otherwise the same block would
     * appear again.
     */
    private View.OnClickListener mCloseOnlyWifi = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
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
     * On success it keeps the list type and id for doCache and posts the cache popup. canFav stays
     * false afterwards, so further taps only show the repeat toast. On error it shows the message
     * and unblocks the button.
     */
    private FavoriteController.OnAddFavoriteListener mAddFavListner = new FavoriteController.OnAddFavoriteListener() {
        @Override
        public void onAddSuccess(int whichType, int whichListId) {
            type = whichType;
            listId = whichListId;
            showPopupAfterFav(type, listId);
        }

        @Override
        public void onError(int error) {
            LogUtil.d(TAG, "OnAddFavoriteListener, onError, error=" + error);
            showErrorMsg(error);
            canFav = true;
        }

    };
    int type;
    /**
     * Only the popup's main button starts caching; every other id is ignored.
     */
    private PopupTipController.Callback tipCallback = new PopupTipController.Callback() {
        @Override
        public void onPopupSelected(int id) {
            LogUtil.d(TAG, "tipCallback, id=" + id);
            switch (id) {
                case R.id.popup_tip_button:
                    doCache();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds the popup on this handler's looper thread, not on the thread that called the favorite
     * listener. It is anchored at the favorite button and closes itself after 5000 ms. Each
     * message creates a new controller, and onDestroy closes only the most recent one.
     */
    final Handler tipHandler = new Handler() {
        public void handleMessage(Message msg) {
            popupTipController = new PopupTipController(mContext, tipCallback);
            popupTipController.setAutoDismissTime(5000);
            popupTipController.setOutsideTouchable(false);
            popupTipController.showPopup(mFavAll);
        }
    };

    /**
     * Only the action string compared here is handled. abortBroadcast stops an ordered broadcast
     * from reaching lower-priority receivers. The extras are copied into shareVo under the same
     * keys that startShareActivity writes back, and a missing site index defaults to 0.
     */
    private BroadcastReceiver mBindListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(
                    "com.ixderex.action.bind_sina")) {
                abortBroadcast();

                // 如果没有绑定过微博
                shareVo = new ShareSongRecognitionVo(
                        intent.getStringExtra("audoi_name"),
                        intent.getStringExtra("artist_name"),
                        intent.getBooleanExtra("is_online", false),
                        intent.getBooleanExtra("from_list", false),
                        intent.getLongExtra("online_url", -1),
                        intent.getStringExtra("content_template"));

                int index = intent.getIntExtra("websit_index", 0);
                mWebsiteIndex = index;
                Website sina = WebsiteManager.getInstance().getWebsite(index);
                requestBind(sina, index);
            }
        }
    };
    /**
     * Shared by the first-favorite login tip and the cloud-full dialog; their click listeners
     * close whichever dialog was stored here last.
     */
    Dialog dialog = null;

    /**
     * The arguments are only logged; the popup reads its data from the type and listId fields.
     */
    private void showPopupAfterFav(int type, int listId) {
        LogUtil.d(TAG, "showPopupCacheSonglist, type=" + type + ", listId=" + listId);
        tipHandler.sendEmptyMessage(0);
    }

    /**
     * 缓存接口调用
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
                BaiduMp3MusicFile bmmf = mRealMusicFiles.get(i);
                if (bmmf != null) {
                    ids[i] = bmmf.mIdInMusicInfo;
                }
            }
            mCacheController.insertFavCache(ids, type, listId, null);
        }

    }

    /**
     * 异常处理
     *
     * @param error
     */
    public void showErrorMsg(int error) {
        if (10002 == error) {
            ToastUtils.showShortToast(mContext, R.string.tip_network_fail3);
            return;
        }
        if (error == 22452) {
            ToastUtils.showShortToast(mContext, R.string.error_fav_unlogin_user);
            LoginHelper.getInstance(mContext).handleLogoutInfo();
        } else if (error == 22331) {
            // 用户空间满，提示空间已满，而不是统一的“网络异常”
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
                        View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 关闭对话框
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        };
                        dialog = DialogUtils.getMessageOnlyCloseDialog(activity,
                                title, message, closeMessage,
                                listener);
                        dialog.show();
                    }
                });
            }

        } else {
            ToastUtils.showShortToast(mContext, R.string.error_fav_background);
        }
    }

    /**
     * Shows the favorite-all guide only while the first-batch flag is set, then clears the flag so
     * it appears once.
     */
    private void showFavAllNewGuide() {
        boolean isFirst = PreferencesController.getPreferences(mContext)
                .getFirstFavBatch();
        LogUtil.d(TAG, "showFavAllNewGuide, isFirst=" + isFirst);
        if (isFirst) {
            showFavGuide();
            PreferencesController.getPreferences(mContext).setFirstFavBatch(
                    false);
        }
    }

    /**
     * Aims the guide at the center of the favorite button, raised by 50 px. Example: a button at
     * (600, 300) sized 80x60 gives x = 640 and y = 300 + 30 - 50 = 280.
     */
    private void showFavGuide() {
        int[] xy = new int[2];
        mFavAll.getLocationOnScreen(xy);
        Point p = new Point(xy[0], xy[1]);
        Log.d("kestrel", ">>" + p.x + "," + p.y);
        int x = mFavAll.getMeasuredWidth() / 2 + p.x;
        int y = mFavAll.getMeasuredHeight() / 2 + p.y - 50;

        FavGuideDialog dialog = new FavGuideDialog(getActivity(), x, y, 100);
        dialog.show();
    }

    /**
     * Shares the topic picture from its local cache file when one exists. Otherwise it passes the
     * remote URL and gives the dialog the cache key to save under. The link URL is built before it
     * is handed to the dialog, and the alert stays hidden while the monkey debug flag is on.
     */
    private void doShare(String title) {
        LogUtil.d(TAG, "doShare, title=" + title);
        if (mShareWebsiteDialog == null) {
            mShareWebsiteDialog = new ShareWebsiteDialog();
        }
        String url = mTopic.mPicture;
        ImageParam param = new ImageParam(url, 0);
        String key = param.getKey();
        String path = param.getLocalPath();
        File file = new File(path);
        if (file != null && file.exists()) {
            url = file.getPath();
        } else {
            if (mShareWebsiteDialog != null) {
                mShareWebsiteDialog.setImageSavepath(key);
            }
        }

        mShareWebsiteDialog.setDate(title, "", true, true, 0, url);
        mShareWebsiteDialog.setShareType("playlist");
        String shareText = String.format(mContext.getString(R.string.online_share_desc), title);
        mShareWebsiteDialog.setShareContentTemplate(shareText);
        getShareLinkUrl();
        mShareWebsiteDialog.setShareLinkUrl(mShareLinkUrl);
        Dialog alert = mShareWebsiteDialog.getAlertDialogInstance(mContext);
        if (alert != null && !alert.isShowing() && !Config.DEBUG_FOR_MONKEY) {
            alert.show();
        }

    }

    /**
     * Closes the share alert and drops the dialog, so the next share builds a new one.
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
     * On API 33 and above the receiver is registered as not exported, so only broadcasts from this
     * app reach it; older versions use the two-argument form. The filter is copied before
     * registration.
     */
    private void registerBindReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(MusicPlayingActivity.ACTION_REQUIRE_BIND);
        if (Build.VERSION.SDK_INT >= 33) {
            mContext.registerReceiver(mBindListener, new IntentFilter(filter), Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mBindListener, new IntentFilter(filter));
        }
    }

    /**
     * The loading view stays up until onGetSongList or onError hides it; if there is no topic
     * item, no request is made.
     */
    private void loadData() {
        showLoading();
        requestOnlineData();
    }

    @Override
    public void onGetSongList(Topic topic, int totalCount, List<BaiduMp3MusicFile> list) {
        hideLoading();

        if (topic != null) {
            mTopic = topic;
            updateTopicInfoView(mTopic);
        }
        LogUtil.i(TAG, "+++onGetSongList: totalCount:" + totalCount);

        if (list != null && list.size() > 0) {
            mDatas.addAll(list);
            mRealMusicFiles = getRealMusicFiles();
            if (mAdapter == null) {
                mAdapter = new OnlineTopicSongListAdapter(this,
                        R.layout.tingplaza_list_topic_detail_item, 0,
                        mDatas);

                mAdapter.setOnItemClickListener(new OnlineTopicSongListAdapter.OnSongClickListener() {
                    @Override
                    public void onSongClicked(int position) {
                        playAll(position);
                    }
                });
                mListView.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
            updateFooterView();

            if (PreferencesController.getPreferences(mContext).getFirstFavBatch()) {
                Message msg = mUserGuideHandler.obtainMessage(MSG_SHOW_USE_GUIDE);
                mUserGuideHandler.sendMessageDelayed(msg, 500);
            }
        } else {
            mListView.setVisibility(View.GONE);
            mNotification.setText(R.string.empty_song_list);
            mNotification.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onError(int error) {
        hideLoading();
        mListView.setVisibility(View.GONE);
        mNotification.setText(R.string.error_to_get_online_data);
        mNotification.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches the controller again if onDestroy cleared it, and cancels any earlier task so that
     * two requests never run at once.
     */
    private void requestOnlineData() {
        if (mTopicInfo != null) {

            if (mOtdc == null) {
                mOtdc = OnlineTopicDataController.getInstance(mAppContext);
            }
            //取消上一个请求任务
            if (mGetTopicSongTask != null) {
                mGetTopicSongTask.cancel();
            }

            mGetTopicSongTask = mOtdc.getTopicSongs(mTopicInfo.mOnlineUrl, mPage, ONE_PAGE_COUNT, this);
        }
    }

    @Override
    public void stopRequestOnlineData() {
        if (mGetTopicSongTask != null) {
            mGetTopicSongTask.cancel();
            mGetTopicSongTask = null;
        }
    }

    @Override
    public void refreshList() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Marks the current site as bound and selected, then forwards the saved shareVo fields, the
     * site index and the link URL to ShareActivity. shareVo must have been set by the bind
     * broadcast first.
     */
    private void startShareActivity() {
        String name = WebsiteManager.getInstance().getCurrentWebsite()
                .getName();
        WebsiteManager.getInstance().bindWebsite(name);
        LogUtil.d(TAG, "Bind done " + name);
        WebsiteManager.getInstance().getCurrentWebsite().setSelected(true);
        LogUtil.d(TAG, "after bind jump to share activity");

        Intent it = new Intent(mContext, ShareActivity.class);
        it.putExtra("audoi_name",
                shareVo.audioName);
        it.putExtra("artist_name",
                shareVo.artistName);
        it.putExtra("is_online", shareVo.isOnLine);
        it.putExtra("from_list", shareVo.isfromList);
        it.putExtra("online_url", shareVo.audioId);
        it.putExtra("websit_index", mWebsiteIndex);
        it.putExtra("content_template",
                shareVo.shareContentTemplate);
        it.putExtra("share_link_url",
                mShareLinkUrl);
        startActivity(it);
    }

    /**
     * Shows the loading dialog and fetches the request token on a new thread, since the call is
     * not made on the UI thread. The result is handed to mHandlerWeibo with what 1, and requestUrl
     * is written on that thread and read by the handler.
     */
    public void requestBind(final Website website, final int index) {
        showDialogLoading(mContext.getString(R.string.data_loading_message));
        Thread bindThread = new Thread() {
            @Override
            public void run() {
                mWebsiteMgr = WebsiteManager.getInstance();
                mWebsiteMgr.setCurrentWebsite(index);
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

    /**
     * An existing dialog is reused with its old message. The back key clears isShareDialogShow and
     * closes the dialog, which cancels the OAuth step that would follow.
     */
    private void showDialogLoading(String message) {
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(mContext, message);
        }
        isShareDialogShow = true;
        mLoadingDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                        && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if (mLoadingDialog != null) {
                        isShareDialogShow = false;
                        hideDialogLoading();
                        return true;
                    }
                }
                return false;
            }
        });
        mLoadingDialog.show();
    }

    /**
     * The dialog is set to null once closed, so the next showDialogLoading builds a new one with
     * the new message.
     */
    private void hideDialogLoading() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d(TAG, "onActivityResult, requestCode=" + requestCode + " resultCode=" + resultCode);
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
     * Runs only if the loading dialog was not closed by back. A non-empty token URL opens the
     * OAuth screen for a result. A null or empty one shows a failure toast and deselects the
     * current site unless it is already authorized.
     */
    private Handler mHandlerWeibo = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    boolean isShare = isShareDialogShow;
                    hideDialogLoading();
                    if (isShare) {

                        mWebsiteMgr = WebsiteManager.getInstance();
                        if (requestUrl != null && !requestUrl.equals("")) {
                            Intent intent = new Intent(mContext, OAuthCallBackActivity.class);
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
                    break;
            }
        }

    };

    /**
     * Builds the share link from mTopic.mCode, so mTopic must be non-null; doShare is only reached
     * when it is.
     */
    private void getShareLinkUrl() {
        mShareLinkUrl = "http://music.example/topic/special/" + mTopic.mCode;
    }
}
