/*
 * Runs song recognition on one screen: it records audio through a voice recognition client, shows
 * a progress wheel and a sweeping light while it listens, and saves each recognized song as a
 * history record shown in a Gallery. A null placeholder at adapter index 0 stands for the
 * recognizing view, and the saved records follow it. One action button moves through START, STOP,
 * RETRY and NEXT. Its state is held in clickAction and is changed by the click handler, the
 * selection listener and the recognition callbacks. After a save, the controller calls back
 * through mUiListener, which refreshes the list and asks for lyrics and album art; these arrive
 * through mLyricGetCb and mMusicImageLoadCallback. The favorite, download, share and play buttons
 * all act on currRecordPo, the record selected in the Gallery.
 */
package com.baidu.music.ui.songRecognition.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.music.common.config.Config;
import com.baidu.music.common.share.OAuthCallBackActivity;
import com.baidu.music.common.share.Website;
import com.baidu.music.common.share.WebsiteManager;
import com.baidu.music.common.utils.AnimationUtil;
import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.ShareWebsiteDialog;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.utils.WindowUtils;
import com.baidu.music.common.widget.LoadingDialog;
import com.baidu.music.logic.download.DownloadController2;
import com.baidu.music.logic.download.DownloadHighQualityStrategy;
import com.baidu.music.logic.download.DownloadTask;
import com.baidu.music.logic.favorites.FavoriteController;
import com.baidu.music.logic.loader.image.MusicImageCallback;
import com.baidu.music.logic.loader.image.MusicImageHelper;
import com.baidu.music.logic.loader.image.MusicImageLoader;
import com.baidu.music.logic.loader.lyric.LyricGetter;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.Lyric;
import com.baidu.music.logic.model.Music;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.BaseMusicActicity;
import com.baidu.music.ui.favorites.FavoriteSong;
import com.baidu.music.ui.share.ShareActivity;
import com.baidu.music.ui.songRecognition.ConstantsSongRecognition;
import com.baidu.music.ui.songRecognition.adapter.SongRecognitionRecordAdapter;
import com.baidu.music.ui.songRecognition.controller.SongRecognitionController;
import com.baidu.music.ui.songRecognition.controller.SongRecognitionUiListener;
import com.baidu.music.ui.songRecognition.po.SongRecognitionRecordPo;
import com.baidu.music.ui.songRecognition.service.SongRecognitionLyricLoader;
import com.baidu.music.ui.songRecognition.service.SongRecognitionParser;
import com.baidu.music.ui.songRecognition.ui.ProgressWheel;
import com.baidu.music.ui.songRecognition.vo.ShareSongRecognitionVo;
import com.baidu.music.ui.songRecognition.vo.SongRecognitionResult;
import com.baidu.voicerecognition.android.VoiceRecognitionClient;
import com.baidu.voicerecognition.android.VoiceRecognitionConfig;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.activity.MusicPlayingActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SongRecognitionActivity extends BaseMusicActicity implements View.OnClickListener {

    public static final String TAG = SongRecognitionActivity.class.getSimpleName();
    // 滚动条前进速度
    private static int progressStep = 2;
    // 渐进动画级别量
    private static int animShineLevelStep = 200;
    /**
     * Two pool threads run progressTask, animTask and the per-second lyric task at fixed rates.
     * onDestroy shuts the pool down, after which nothing more can be scheduled on it.
     */
    public ScheduledExecutorService timerExec = Executors.newScheduledThreadPool(2);

    private Context mContext;
    // 历史数据记录适配器
    private SongRecognitionRecordAdapter adapter;
    /**
     * Built in onCreate together with the image and lyric callbacks. It queries and saves history,
     * writes the log events, fetches lyrics, pictures and pre-download data, and reports back
     * through mUiListener.
     */
    private SongRecognitionController controller;
    /**
     * Picks the quality for a download. onActivityResult with request code 4 resumes it through
     * downloadQualityItem, and onDestroy releases and nulls it.
     */
    private DownloadHighQualityStrategy mHighQualityStrategy;
    /**
     * Passed to the client on every start. It turns client status and error callbacks into button,
     * tip and animation changes.
     */
    private SongRecognitionListener mListener = new SongRecognitionListener();
    /**
     * Built once by initRecognition. startVoiceRecognition sets its data type again before every
     * start.
     */
    private VoiceRecognitionConfig config;

    // 动作按钮四种状态
    private Integer clickAction = ConstantsSongRecognition.STATUS.START;

    /**
     * True from showRecognizingAnim until stopRecognizingAnim. animHandler shows the light only
     * while it is set. onItemSelected also reads it to decide whether position 0 in the NEXT state
     * should switch to the history view.
     */
    private boolean isAnimRun = false;
    
    // 定时器
    private ScheduledFuture mProgressTimer;
    /**
     * Each future is non-null only while its task is scheduled. showRecognizingAnim schedules a
     * task only when the future is null, so repeated starts never stack a second copy, and
     * stopTimer cancels the task and nulls the future again.
     */
    private ScheduledFuture mAnimTimer;
    /**
     * Owned by the lyric callback's refreshLyricPerSecond and stopLyricTimer. stopTimer does not
     * touch it, so the lyric refresh outlives the recognizing animation.
     */
    private ScheduledFuture mLyricTimer;

    /**
     * Mirrors whether the current record is a favorite, as last read by updateIconCloud. doCloud
     * uses it to choose between adding and cancelling.
     */
    private boolean isCloudOn;
    /**
     * Set by updateIconDownload from the local library check on artist, album and title.
     */
    private boolean isDownloadOn;
    
    /**
     * Time at which the client reported that recording started. showResult uses it to log how long
     * recognition took, and showLyric uses it to place the lyric position.
     */
    private long sysStartTime;
    
    // 标题栏第一个按钮
    private ImageButton mBackButton;
    private TextView mTitleView;

    private Button mActionButton;
    /**
     * Holds the four record buttons. It is visible only in the history view and hidden while the
     * recognizing view shows.
     */
    private LinearLayout mActionContainer;
    
    // 帮助语可视化
    private TextView mShowTip;

    /**
     * Looked up in showLyric from Gallery child 0, so it stays null until the first lyric arrives.
     * refreshLyricView and resetPos check it for null before use.
     */
    private TextView mLyricView;

    private ProgressWheel mProgressBar;
    /**
     * Its drawable is a ClipDrawable whose level, from 0 to 10000, controls how much of the icon
     * is revealed during recognition.
     */
    private ImageView mIconLight;
    private ImageView mIconNoData;
    /**
     * The light strip that animHandler moves sideways on every animation tick.
     */
    private ImageView mLightMove;
    private ImageView mAlbumImage;
    /**
     * Shows the recognizing placeholder and the history records. Its selection sets currPos and
     * currRecordPo.
     */
    private Gallery mScrollContainer;
    /**
     * fitHeigth resizes this container for small or low-density screens.
     */
    private LinearLayout mButtonContainer;
  
    /**
     * One slide-in animation object, started on both of the first two Gallery children by
     * showMoveFromLeftAnim.
     */
    private Animation mStartAnimation;
    /**
     * animHandler builds a new TranslateAnimation into this field on every tick.
     */
    private Animation mLightAnimation;
    private ClipDrawable mIconLightClip;


    /**
     * animTask raises it by animShineLevelStep (200) and wraps it to 0 on reaching 10000. One
     * reveal cycle therefore takes 50 ticks of 100 ms, about 5 seconds.
     */
    private int animShineLevel;
    /**
     * Self-relative X offset of the moving light. It starts at -0.96 and gains 0.02 on each tick
     * with a non-zero level. Tick 49 (level 9800) moves it from 0.00 to 0.02, and tick 50, where
     * the level wraps to 0, resets it to -0.96.
     */
    private float lightCurrPos;


    /**
     * Gallery child 0, cached once. initUiElement takes the light, no-data and progress views from
     * it.
     */
    private View mNewRecognizingLayout;
    /**
     * Reset to Gallery child 0 by the lyric and image callbacks, and taken from child 1 by
     * showMoveFromLeftAnim when it is null. notifyDelete nulls it when the history empties.
     */
    private View resultLayout;
    private View albumContainer;


    /**
     * Position last reported by the Gallery. notifyDelete clamps it to the shrunken list before
     * reading the record there.
     */
    private int currPos;
    /**
     * Record that the cloud, download, share and play buttons act on. It is null when the
     * placeholder at position 0 is selected.
     */
    private SongRecognitionRecordPo currRecordPo;
    
    /**
     * progressTask adds 2 to this value every 84 ms and stops once it passes 360. Setting 0
     * through 360 takes 181 ticks, about 15.1 seconds.
     */
    private int progress;
    
    private ImageButton mCloudButton;
    private ImageButton mDownloadButton;
    private ImageButton mShareButton;    
    private ImageButton mPlayButton;

    private WebsiteManager mWebsiteMgr;
    /**
     * Created on the first doShare and reused after that. unshowShareDialog dismisses it and drops
     * the reference.
     */
    private ShareWebsiteDialog mShareWebsiteDialog;  
    /**
     * Created by showDialogLoading when null. hideDialogLoading nulls it only if it was showing.
     */
    private LoadingDialog mLoadingDialog;

    /**
     * Written by the bind thread and read by mHandlerWeibo. A null or empty value is treated as a
     * failed login.
     */
    private String requestUrl;
    /**
     * Site index from the bind broadcast, passed on to ShareActivity after login.
     */
    private int mWebsiteIndex;
	/**
	 * True while the loading dialog is meant to be up. Back clears it, and mHandlerWeibo then
	 * ignores the late bind result.
	 */
	private boolean isShareDialogShow = false;
	
    /**
     * True until the first item selection after the activity is created.
     */
    private boolean isFromOnCreate = true;
    

	private FavoriteController mFavController;
	private DownloadController2 mDownloadController;

	/**
	 * Built from the extras of the bind broadcast. startShareActivity reads it after a successful
	 * login, so it must be set before request code 1 returns.
	 */
	private ShareSongRecognitionVo shareVo;

    /**
     * On success it shows a toast and posts message 1, so uiHandler re-reads the favorite state
     * through updateIconCloud on the UI thread.
     */
    public FavoriteController.OnAddFavoriteListener mAddFavListener = new FavoriteController.OnAddFavoriteListener() {
        @Override
        public void onAddSuccess(int type, int listid) {
            ToastUtils.showShortToast(mContext, R.string.tip_fav_ok);
            Message msg = uiHandler.obtainMessage(1);
            uiHandler.sendMessage(msg);
        }

        @Override
        public void onError(int error) {
            LogUtil.d(TAG, "OnAddFavoriteListener, onError, error=" + error);
            // Errors go to showErrorMsg, which chooses between a toast and the cloud-full dialog
            // by error code.
            showErrorMsg(error);
        }

    };
 
    /**
     * Same flow as mAddFavListener: a toast, then message 1 to refresh the cloud icon on the UI
     * thread.
     */
    private FavoriteController.OnDeleteFavoritesSongListener mCancelFavSongListner = new FavoriteController.OnDeleteFavoritesSongListener() {
        @Override
        public void onDeleteSuccess(int type, int listid, ArrayList<FavoriteSong> songs) {
            ToastUtils.showShortToast(mContext, R.string.tip_fav_cancel);
            Message msg = uiHandler.obtainMessage(1);
            uiHandler.sendMessage(msg);
        }

        @Override
        public void onError(int error) {
            LogUtil.d(TAG, "OnDeleteFavoritesSongListener, onError, error=" + error);
            showErrorMsg(error);
        }
    };
    
    /**
     * The cloud-full dialog is kept here so that a second error does not open a second copy while
     * one is showing.
     */
    private Dialog dialog = null;

    /**
     * Registered with the download controller in onCreate and removed in onDestroy. Only updates
     * for the current record's song id refresh the download icon.
     */
    private DownloadTask.DownloadStatusListener mDownloadStatusListener = new DownloadTask.DownloadStatusListener() {

        @Override
        public void onStatusUpdate(BaiduMp3MusicFile baiduMp3MusicFile, int task_status) {
            LogUtil.d(TAG, "DownloadStatusListener, status=" + task_status);
            // getCurrBaiduMp3MusicFile fills mId_1 from songId, so this comparison matches
            // downloads started from this screen. A null currRecordPo or songId means no record is
            // shown, and the update is ignored.
            if (null != currRecordPo && null != currRecordPo.songId
                    && currRecordPo.songId.equals(baiduMp3MusicFile.mId_1)) {
                Message msg = uiHandler.obtainMessage(0);
                uiHandler.sendMessage(msg);
            }
        }

        @Override
        public void onStatusBatchUpdate(int batch_status) {
        }
    };

    /**
     * Sets the button container height in pixels from display metrics. At density 1.5 a height
     * below 800, for example 762, gives 105. Density 1.0 gives 60. A 1.5 screen that is 800 or
     * taller keeps the layout height. The two checks cannot both match, because they test
     * different densities.
     */
    private void fitHeigth() {
        DisplayMetrics windowProp = WindowUtils.getWindow(this);
        int width = windowProp.widthPixels;
        int height = windowProp.heightPixels;
        float density = windowProp.density;
        // The label says height, but both the width and the height are printed.
        LogUtil.d(TAG, "fitHeight, height=" + width + "|" + height + "|" + density);
        
        ViewGroup.LayoutParams params = mButtonContainer.getLayoutParams();
        
        if (height < 800 && density == 1.5) {
           params.height = 105;
        }

        if (density == 1.0f) {
           params.height = 60;
        }
        
        mButtonContainer.setLayoutParams(params);        
    }
    
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreate");
        // Field initializers have already run at this point, so the image and lyric callbacks and
        // mUiListener passed to the controller are non-null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_song_recognition);
        mContext = this;
        controller = new SongRecognitionController(getApplicationContext(), mMusicImageLoadCallback, mLyricGetCb);
        controller.setListener(mUiListener);
        mFavController = new FavoriteController(mContext);
        
        controller.logEnter();
        
        mScrollContainer = (Gallery) findViewById(R.id.scroll_container);
        
        // Selection decides which set of views shows: the recognizing tip for the placeholder, or
        // the record buttons for a history item.
        mScrollContainer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int select, long id) {
                LogUtil.d(TAG, "mScrollContainer.onItemSelected, select=" + select + ", view=" + v);
                currPos = select;
                currRecordPo = (SongRecognitionRecordPo) mScrollContainer.getItemAtPosition(select);
                LogUtil.d(TAG, "mScrollContainer.onItemSelected, currRecordPo="
                        + String.valueOf(currRecordPo));
                // Position 0 holds the null placeholder whenever initHistoryList(true) has
                // inserted it.
                if (select == 0) {
                    // Only the first selection after creation plays the launch animation and may
                    // start recording. The flag is cleared after startLaunchAnim, because
                    // isFirstLaunchForUser still reads it.
                    if (isFromOnCreate) {
                        // do animation::::::::::::
                        startLaunchAnim();
                        
                        isFromOnCreate = false;
                    }
                    // In every state except NEXT, position 0 is the recognizing view. In NEXT,
                    // notifySave has reloaded the list without the placeholder, so position 0 is
                    // the new result and is shown as history unless the animation still runs.
                    if(!ConstantsSongRecognition.STATUS.NEXT.equals(clickAction)) {
                        showRecognizingView();
                    } else {
                        // if isAnimRun is false , the select=0 view is already a history view
                        if (!isAnimRun) {
                            showHistoryRecordView();
                        }
                    }
                } else {
                	// Scrolling to a history record while recording stops the recording and
                	// returns the button to START, so a recording never runs while a record is
                	// shown.
                	if (ConstantsSongRecognition.STATUS.STOP.equals(clickAction)) {
                	    ToastUtils.showShortToast(mContext, R.string.song_recognition_toast_stop);
                        stopOneRecognition();
                        showActionButton(ConstantsSongRecognition.STATUS.START);
                        showHelpTip(R.string.song_recognition_show_start);
                    }
                	// This runs in every branch for positions above 0, so the buttons and icons
                	// match the newly selected record.
                	showHistoryRecordView();                    
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        
        mShowTip = (TextView) findViewById(R.id.show_tip);
        mButtonContainer = (LinearLayout) findViewById(R.id.button_container);
        mActionButton = (Button) findViewById(R.id.recognition_action);
        mActionButton.setOnClickListener(this);
        mActionContainer = (LinearLayout) findViewById(R.id.action_container);
        mStartAnimation = AnimationUtils.loadAnimation(this, R.anim.song_recognition_start);

        mCloudButton = (ImageButton) findViewById(R.id.icon_cloud);
        mCloudButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doCloud(currRecordPo);
            }
        });

        mHighQualityStrategy = new DownloadHighQualityStrategy(this);
        
        mDownloadController = DownloadController2.getInstance(getApplicationContext());
        // Paired with removeStatusListener in onDestroy.
        mDownloadController.addStatusListener(mDownloadStatusListener);

        mDownloadButton = (ImageButton) findViewById(R.id.icon_download);
        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Download, share and play each check the network before acting. The cloud button
                // has no such check.
                if (!NetworkHelpers.isNetworkAvailable(mContext)) {
                    ToastUtils.showLongToast(mContext,
                                 mContext.getString(R.string.online_network_connect_error));
                    return;
                }
                
                doDownload(currRecordPo);
            }
        });

        // Paired with unregisterReceiver in onDestroy.
        registerBindReceiver();

        mShareButton = (ImageButton) findViewById(R.id.icon_share);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!NetworkHelpers.isNetworkAvailable(mContext)) {
                    ToastUtils.showLongToast(mContext,
                                   mContext.getString(R.string.online_network_connect_error));
                    return;
                }
                
                doShare(currRecordPo);
            }
        });

        mPlayButton = (ImageButton) findViewById(R.id.icon_play);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!NetworkHelpers.isNetworkAvailable(mContext)) {
                    ToastUtils.showLongToast(mContext,
            				mContext.getString(R.string.online_network_connect_error));
                    return;
                }

                doPlay(currRecordPo);
            }
        });
        
        // Order matters here. fitHeigth needs mButtonContainer from above, and initRecognition
        // must build config before any init call, which the first Gallery selection can trigger.
        fitHeigth();
        showTitle();
        
        initRecognition();
        
        // The adapter takes mUiListener, so deletions made from a history view reach notifyDelete.
        adapter = new SongRecognitionRecordAdapter(mContext, mUiListener);
        mScrollContainer.setAdapter(adapter);
        // The saved records are loaded first. initHistoryList(true) then inserts the null
        // placeholder at index 0, which puts the recognizing view ahead of the history.
        refreshHistoryList();
        
        initHistoryList(true);
        
        // Starts in START, showing the tip and hiding the record buttons.
        initUi();
    }

    /**
     * 判断是否第一次启动听歌识曲
     */
    private boolean isFirstLaunchForUser() {
        // Returns false on every call after the first selection. On the first one it returns the
        // stored first-launch flag.
        LogUtil.d(TAG, "isFirstLaunchForUser, isFromOnCreate=" + isFromOnCreate);
        if (!isFromOnCreate) {
            return false;
        }
        
        return PreferencesController.getPreferences(mContext)
                .getFlagSongRecognitionFirstLaunch();
    }
    
    /**
     * Plays the slide-in and caches the recognizing views, then starts recording right away unless
     * the network is down or this is the user's first launch. The first-launch flag is cleared in
     * every case, so automatic start only happens from the second opening on.
     */
    private void startLaunchAnim() {
        LogUtil.d(TAG, "startLaunchAnim");
        // do animation::::::::::::
        showMoveFromLeftAnim();

        initUiElement();
        
        boolean isNetOk = NetworkHelpers.isNetworkAvailable(mContext);
        if (!isNetOk) {
            showHelpTip(R.string.error_network_fail);
        } else {
            boolean isFirstLaunch = isFirstLaunchForUser();
            // isFromOnCreate is still true at this point, so the stored preference decides whether
            // recording starts.
            if (!isFirstLaunch && mActionButton != null) {
                LogUtil.d(TAG, "startLaunchAnim, init");
                resetPos();
                init();
            }    
        }
        
        PreferencesController.getPreferences(mContext)
                .setFlagSongRecognitionFirstLaunch(false);
    }
    
    @Override
    protected void onStart() {
        LogUtil.d(TAG, "onStart");
        super.onStart();

    }

    @Override
    protected void onResume() {
        LogUtil.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        LogUtil.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        LogUtil.d(TAG, "onStop");
        super.onStop();
        // Any recording stops as soon as the activity is no longer visible.
        exit();
    }

    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        super.onDestroy();
        
        // Tears down in reverse of onCreate: the timer pool, the client instance, the download
        // strategy, the status listener, the bind receiver, the share dialog and the animations.
        timerExec.shutdown();
        releaseVoiceRecognition();
        mHighQualityStrategy.releaseActivity();
        mHighQualityStrategy = null;
        if (null != mDownloadController) {
            mDownloadController.removeStatusListener(mDownloadStatusListener);
        }
        unregisterReceiver(mBindListener);
        unshowShareDialog();
        releaseAnimations();
    }

    private void releaseAnimations() {
       mStartAnimation = null;
       mLightAnimation = null;
    }
    
    /**
     * Set up the title.
     */
    private void showTitle() {
        LogUtil.d(TAG, "showTitle");
        
        mTitleView = (TextView) findViewById(R.id.title_bar_title);
        mTitleView.setText(R.string.song_recognition_title);
        
        mBackButton = (ImageButton) findViewById(R.id.title_bar_left);
        mBackButton.setOnClickListener(this);
    }

    /**
     * Passing true inserts a null at index 0, which onItemSelected treats as the recognizing view
     * and doPlay skips. Passing false only notifies the Gallery of changes.
     */
    private void initHistoryList(boolean isFirstViewRecognizing) {
        if (null != adapter) {
            LogUtil.d(TAG, "initHistoryList, isFirstViewRecognizing=" + isFirstViewRecognizing);
            if (isFirstViewRecognizing) {
                // add view recognition first
                adapter.addItem(null, 0);    
            }

            adapter.notifyDataSetChanged();
        }
    }

    private void refreshHistoryList(List<SongRecognitionRecordPo> list) {
        adapter.setListItems(list);
    }
    
    private void refreshHistoryList() {
       // Replaces the adapter items with the controller's stored records, without any placeholder.
       refreshHistoryList(controller.query());
    }
    
    private void init() {
        LogUtil.d(TAG, "init");
        
	      // 直接暂停播放
	      MusicPlayServiceController.pauseMusic();
        // Playback is paused before recording starts. Any code but WORKING leaves the button on
        // RETRY with the no-data icon, except STILL_WORKING, which goes back to START.
        int code = startVoiceRecognition();
        // STOP is set before the animation starts, so a press now stops this recording.
        if (code == VoiceRecognitionClient.START_WORK_RESULT_WORKING) {
            showActionButton(ConstantsSongRecognition.STATUS.STOP);
            
            showRecognizingAnim();
        } else {
            showActionButton(ConstantsSongRecognition.STATUS.RETRY);
            showNoResult(true);
            LogUtil.d(TAG, "init, code=" + code);
            switch (code) {
            case VoiceRecognitionClient.START_WORK_RESULT_NETWORK_UNUSABLE:
                showHelpTip(R.string.error_network_fail);
                break;
            case VoiceRecognitionClient.START_WORK_RESULT_RECORDER_UNUSABLE:
                showHelpTip(R.string.song_recognition_show_error_audiorecord);
                break;
            case VoiceRecognitionClient.START_WORK_RESULT_STILL_WORKING:
                LogUtil.d(TAG, "need restart init()");
                showHelpTip(R.string.song_recognition_show_start);
                // 此时显示没数据图标，改为到开始状态
                showActionButton(ConstantsSongRecognition.STATUS.START);
                break;
            default:
                // 其它照顾，服务器问题等等
                showHelpTip(R.string.song_recognition_show_error_server);
                break;
            }
        }
    }

    /**
     * Restores the opening state: the START label, the start tip visible and the record buttons
     * gone.
     */
    private void initUi() {
        LogUtil.d(TAG, "initUi");
        showActionButton(ConstantsSongRecognition.STATUS.START);

        if (null != mShowTip) {
            showHelpTip(R.string.song_recognition_show_start);
            mShowTip.setVisibility(View.VISIBLE);
        }
        
        if (null != mActionContainer) {
            mActionContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Selecting position 0 brings the recognizing view forward. The lyric view found for an
     * earlier result is hidden.
     */
    private void resetPos() {
        mScrollContainer.setSelection(0);

        if (null != mLyricView) {
            mLyricView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Expects the Gallery to already have a child at index 0. It is first called from the first
     * selection callback, after the Gallery has laid out.
     */
    private void initUiElement() {
        if (null == mNewRecognizingLayout) {
            mNewRecognizingLayout = mScrollContainer.getChildAt(0);     
        }
        
        mIconLight = (ImageView) mNewRecognizingLayout.findViewById(R.id.icon_light);
        // The icon's drawable must be a ClipDrawable for the cast and for setLevel in animHandler.
        mIconLightClip = (ClipDrawable) mIconLight.getDrawable();

        mLightMove = (ImageView) mNewRecognizingLayout.findViewById(R.id.light_move);

        mIconNoData = (ImageView) mNewRecognizingLayout.findViewById(R.id.icon_nodata);
        mProgressBar = (ProgressWheel) mNewRecognizingLayout.findViewById(R.id.progress_circle);
    }
    
    /**
     * Resets progress to 0, the shine level to 0 and the light offset to -0.96. It then schedules
     * the progress and light tasks if they are not already running, which makes the no-data icon
     * give way to the running animation.
     */
    private void showRecognizingAnim() {
        LogUtil.d(TAG, "showRecognizingAnim");
        isAnimRun = true;
        // 隐藏没数据图标，让其可以继续进行
        showNoResult(false);
        LogUtil.d(TAG, "showRecognizingAnim, timer=" + mProgressTimer + "|" + mAnimTimer);

        progress = 0;
        mProgressBar.setVisibility(View.VISIBLE);
        if (null == mProgressTimer) {
            // Step 2 every 84 ms reaches 360 after 181 ticks, about 15.1 seconds.
            mProgressTimer = timerExec.scheduleAtFixedRate(progressTask, 0, 84, TimeUnit.MILLISECONDS);
        }

        // 渐亮级别由低变高
        animShineLevel = 0;
        lightCurrPos = -0.96f;
        if (null == mAnimTimer) {
            // Every 100 ms, animTask raises the shine level and posts to animHandler, which moves
            // the light.
            mAnimTimer = timerExec.scheduleAtFixedRate(animTask, 0, 100, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Looks up Gallery children 0 and 1 lazily if they are not cached and starts the same slide-in
     * on each. A missing child is skipped.
     */
    private void showMoveFromLeftAnim() {
        LogUtil.d(TAG, "showMoveFromLeftAnim");
        // do animation::::::::::::
        LogUtil.d(TAG, "showMoveFromLeftAnim, view startAnimation, view 1/2=" + mNewRecognizingLayout + "|" + resultLayout);
        View recognizingView = null;
        View resultView = null;
        if (null == mNewRecognizingLayout) {
            // must get it or view not available.
            mNewRecognizingLayout = mScrollContainer.getChildAt(0);
        }
        
        if (null == resultLayout) {
            // must get it or view not available.
            resultLayout = mScrollContainer.getChildAt(1);
        }
        recognizingView = mNewRecognizingLayout;
        resultView = resultLayout;

        LogUtil.d(TAG, "showMoveFromLeftAnim, view startAnimation, view 1/2=" + recognizingView + "|" + resultView);
        if (null != recognizingView) {
            recognizingView.startAnimation(mStartAnimation);
        }
        
        if (null != resultView) {
            resultView.startAnimation(mStartAnimation);  
        }
        
    }

    /**
     * Shows the tip and hides the record buttons. Visibility is only set when it differs from the
     * current value.
     */
    private void showRecognizingView() {
        LogUtil.d(TAG, "showRecognizingView");
        if (null != mShowTip && View.VISIBLE != mShowTip.getVisibility()) {
            mShowTip.setVisibility(View.VISIBLE);
        }

        if (null != mActionContainer && View.GONE != mActionContainer.getVisibility()) {
            mActionContainer.setVisibility(View.GONE);
        }
        
    }

    /**
     * Hides the tip, shows the record buttons, and re-reads the favorite and download state for
     * currRecordPo.
     */
    private void showHistoryRecordView() {
        LogUtil.d(TAG, "showHistoryRecordView");
        if (null != mShowTip && View.GONE != mShowTip.getVisibility()) {
            mShowTip.setVisibility(View.GONE);
        }

        if (null != mActionContainer && View.VISIBLE != mActionContainer.getVisibility()) {
            mActionContainer.setVisibility(View.VISIBLE);
        }
        
        updateIconCloud();
        updateIconDownload();
    }
    
    /**
     * Plays the whole history list, starting at the current record.
     */
    private void doPlay(SongRecognitionRecordPo item) {
        LogUtil.d(TAG, "doPlay, item=" + item);
        controller.logPlay();
        int position = -1;
        int i = 0;
        boolean isFirstNull = false;
        List<BaiduMp3MusicFile> list = new ArrayList<BaiduMp3MusicFile>();
        List<SongRecognitionRecordPo>  historyList = adapter.getListItems();
        for (i = 0; i < historyList.size(); i++) {
            SongRecognitionRecordPo po = historyList.get(i);
            if (null == po) {
                isFirstNull = true;
                continue;
            }
            
            list.add(getCurrBaiduMp3MusicFile(po));
            
            // Only the first match is kept, so a duplicate song id later in the list does not move
            // the start position.
            if (null != currRecordPo && null != currRecordPo.songId) {
                if (position < 0) {
                    if (currRecordPo.songId.equals(po.songId)) {
                        position = i;
                    }
                }
            }
        }
        
        // The skipped placeholder shifts every later index by one, so a single decrement lines
        // position up with the track list.
        if (isFirstNull) {
            position--;
        }
        
        LogUtil.d(TAG, "doPlay, position=" + position);
        MusicPlayServiceController.playAllOnlineMusic(
                mContext, list, currRecordPo.title, position, "SongRecognition");
        this.finish();
    }
    

    private void updateIconCloud() {
        LogUtil.d(TAG, "updateIconCloud, currRecordPo=" + currRecordPo);
        
        if (null == currRecordPo) {
            return;
        }

        boolean isCloud = FavoriteController.isFavedBySongId(mContext, currRecordPo.songId);
        if (isCloud) {
            mCloudButton.setImageResource(R.drawable.ic_list_popup_fav_on);
            isCloudOn = true;
        } else {
            mCloudButton.setImageResource(R.drawable.ic_list_popup_fav);
            isCloudOn = false;
        }
    }

    /**
     * Error 10002 shows a network toast, 22331 opens the cloud-full dialog on the UI thread, and
     * any other code shows a generic favorite error toast.
     */
    public void showErrorMsg(int error) {
        if (10002 == error) {
            ToastUtils.showShortToast(mContext, R.string.tip_network_fail3);
        } else if (22331 == error) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showCloudFullDialog();
                }
            });
        } else {
        	ToastUtils.showShortToast(mContext, R.string.error_fav_background);
        }
    }

    /**
     * Builds a new close-only dialog only when none is showing, so repeated errors never stack
     * dialogs.
     */
    private void showCloudFullDialog() {
        if (dialog == null || !dialog.isShowing()) {
            String title = mContext.getString(R.string.cloud_full_title);
            String message = mContext.getString(R.string.cloud_full);
            String closeMessage = mContext.getString(R.string.cloud_i_know);
            View.OnClickListener listener = new View.OnClickListener() {
                public void onClick(View v) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            };
            dialog = DialogUtils.getMessageOnlyCloseDialog(this, title, message,
                    closeMessage, listener);
            dialog.show();
        }
    }
    
    /**
     * 添加到收藏库
     */
    private void doCloud(SongRecognitionRecordPo item) {
        LogUtil.d(TAG, "doCloud, item" + item);
        
        if (null != item) {
            if (!isCloudOn) {
                BaiduMp3MusicFile baiduMp3MusicFile = getCurrBaiduMp3MusicFile(item);
                mFavController.addSongToFavorites(baiduMp3MusicFile, mAddFavListener);
            } else {
                mFavController.cancelFavoritesSong(-1L, item.songId, mCancelFavSongListner);
            }
        }
    }

    /**
     * 下载控制函数
     */
    private void updateIconDownload() {
        LogUtil.d(TAG, "updateIconDownload, currRecordPo=" + currRecordPo);
        if (null == currRecordPo) {
            return;
        }
        
        //根据 artist、album 和 title 判断是否已下载
        if (LocalController.isDownloaded(mContext, currRecordPo.artist, currRecordPo.album, currRecordPo.title)) {
            mDownloadButton.setImageResource(R.drawable.song_recognition_btn_download_on);
            isDownloadOn = true;
        } else {
            mDownloadButton.setImageResource(R.drawable.song_recognition_btn_download);
            isDownloadOn = false;
        }
    }

    /**
     * Shows a loading toast and asks the controller for the song's music data. The download itself
     * starts in afterDownload, once notifyPreDownload delivers that data.
     */
    private void doDownload(SongRecognitionRecordPo item) {
        LogUtil.d(TAG, "doDownload, item" + item);
        if (null != item) {
            ToastUtils.showShortToast(mContext, R.string.song_recognition_toast_loading);
            controller.preDownload(currRecordPo);
        }
    }

    /**
     * Copies the available rates onto a file built from currRecordPo. High quality is offered only
     * when the mHaveHigh value prints as "2", so 2 gives true and 1 gives false, whatever that
     * value's type.
     */
    private void afterDownload(Music music) {
        //拉取成功后下载
        if(null != currRecordPo) {
            BaiduMp3MusicFile baiduMp3MusicFile = getCurrBaiduMp3MusicFile(currRecordPo);
            baiduMp3MusicFile.mAllRates = music.mAllRates;
            boolean mHaveHigh = false;
            if ("2".equals(String.valueOf(music.mHaveHigh))) {
                mHaveHigh = true;
            }
            mHighQualityStrategy.startDownloadStrategy(baiduMp3MusicFile, mHaveHigh, false);
        }
    }

    public void notifyDownloadEnableChanged() {
        LogUtil.d(TAG, "notifyDownloadEnableChanged");
    }

    /**
     * Request code 4 resumes the quality download. Request code 1 is the login screen started by
     * mHandlerWeibo, which on success binds the site and opens ShareActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) { //activity返回标志
        LogUtil.d(TAG, "onActivityResult, requestCode=" + requestCode + " resultCode=" + resultCode);
        
        switch (requestCode) {
          case 4: {
              if (Activity.RESULT_OK == resultCode) {
                  mHighQualityStrategy.downloadQualityItem();
              }
          }  
          break;
          case 1:
                if (resultCode == Activity.RESULT_OK) // 判断是否登陆成功
                {
                    Toast.makeText(SongRecognitionActivity.this, "登录成功！！", Toast.LENGTH_LONG)
                            .show();
                    startShareActivity();
                }
                break;
        }
    }
    
    /**
     * Fills the reusable share dialog with the record and the share template, then shows it unless
     * it is already showing or the monkey debug flag is set.
     */
    private void doShare(SongRecognitionRecordPo item) {
        LogUtil.d(TAG, "doShare, item" + item);
        if (null != item) {          
            // 分享
            if (null == mShareWebsiteDialog) {
                mShareWebsiteDialog = new ShareWebsiteDialog();
            }
						      
            mShareWebsiteDialog.setDate(item.title, item.artist, true, true, item.songId, null);
            mShareWebsiteDialog.setShareContentTemplate(mContext.getString(R.string.song_recognition_share_desc));

            Dialog alert = mShareWebsiteDialog.getAlertDialogInstance(this);
            if (null != alert && !alert.isShowing() && !Config.DEBUG_FOR_MONKEY) {
                alert.show();
            }
        }
    }
    
    /**
     * Dismisses the share dialog if one exists and drops the instance, so the next doShare builds
     * a new one.
     */
    private void unshowShareDialog() {
        //如果分享对话框存在，先隐藏
        if (null != mShareWebsiteDialog) {
            Dialog alert = mShareWebsiteDialog.getAlertDialogInstance(this);
            if (null != alert) {
                alert.dismiss();
            }
            
            mShareWebsiteDialog = null;
        }
    }

    /**
     * Listens for the bind request action. The receiver compares against its own literal action
     * string before acting.
     */
    private void registerBindReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(MusicPlayingActivity.ACTION_REQUIRE_BIND);
        registerReceiver(mBindListener, new IntentFilter(filter));
    }
    

    /**
     * When the bind action arrives, the receiver stops the broadcast from going further, stores
     * the share extras in shareVo, records the site index and starts requestBind for that site.
     * abortBroadcast only has effect on ordered broadcasts.
     */
    private BroadcastReceiver mBindListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.ixderex.action.bind_sina")) {
                abortBroadcast();

                shareVo = new ShareSongRecognitionVo(intent.getStringExtra("audoi_name"),
                        intent.getStringExtra("artist_name"),
                        intent.getBooleanExtra("is_online", false),
                        intent.getBooleanExtra("from_list", false), 
                        intent.getLongExtra("online_url", -1), 
                        intent.getStringExtra("content_template")
                );
                // A missing index extra falls back to 0.
                int index = intent.getIntExtra("websit_index", 0);
                mWebsiteIndex = index;
                Website website = WebsiteManager.getInstance().getWebsite(index);
                requestBind(website, index);
            }
        }
    };
	

	/**
	 * Built during construction on the main thread, so it runs on the UI thread and receives the
	 * bind thread's message 1. It reads requestUrl from the field, not from msg.obj.
	 */
	private Handler mHandlerWeibo = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
					// The flag is read before the loading dialog is hidden, so a Back press during
					// binding still suppresses the login screen.
					boolean isShow = isShareDialogShow;
                    hideDialogLoading();
					if(isShow){
						mWebsiteMgr = WebsiteManager.getInstance();
						// A non-empty request URL opens the OAuth screen with request code 1. A
						// null or empty one counts as failure and deselects the site unless it was
						// already authorized.
						if (null != requestUrl && !requestUrl.equals("")) {
							Intent intent = new Intent(mContext, OAuthCallBackActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("requestUrl", requestUrl);
							startActivityForResult(intent, 1);
						} else {
							ToastUtils.showLongToast(mContext, "登录失败");
							if (!WebsiteManager.getInstance().getCurrentWebsite().hasAuthorized()) {
								WebsiteManager.getInstance().getCurrentWebsite().setSelected(false);
							}
						}
					}
                    break;
            }
        }
    };
    
    /**
     * Binds the current site by name, marks it selected, and forwards the stored shareVo fields
     * and site index to ShareActivity under the same extra keys the broadcast used.
     */
    private void startShareActivity() {
        String name = WebsiteManager.getInstance().getCurrentWebsite().getName();
        WebsiteManager.getInstance().bindWebsite(name);
        WebsiteManager.getInstance();
        LogUtil.d(TAG, "Bind done " + name);
        WebsiteManager.getInstance().getCurrentWebsite().setSelected(true);

        // snd data
        LogUtil.d(TAG, "after bind jump to share activity");
        Intent it = new Intent(SongRecognitionActivity.this, ShareActivity.class);
        it.putExtra("audoi_name", shareVo.audioName);
        it.putExtra("artist_name", shareVo.artistName);
        it.putExtra("is_online", shareVo.isOnLine);
        it.putExtra("from_list", shareVo.isfromList);
        it.putExtra("online_url", shareVo.audioId);
        it.putExtra("websit_index", mWebsiteIndex);
        it.putExtra("content_template", shareVo.shareContentTemplate);
        startActivity(it);
    }
    
    /**
     * 验证是否授权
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
                mWebsiteIndex  = index;
                msg.what = 1;
				mHandlerWeibo.sendMessage(msg);
				
            }
        };
        bindThread.start();
    }
    
    /**
     * Reuses the dialog if one exists, marks it as showing and sets a fresh key listener on every
     * call.
     */
    private void showDialogLoading(String message) {
        if (null == mLoadingDialog) {
            mLoadingDialog = new LoadingDialog(SongRecognitionActivity.this, message);
        }
        isShareDialogShow = true;
        mLoadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Back closes the loading dialog and clears the flag. The bind thread keeps
                // running, and its message still arrives but opens no login screen.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && mLoadingDialog != null) {
                    isShareDialogShow = false;
                    hideDialogLoading();
                    handled = true;
                }
                return handled;
            }
        });
        mLoadingDialog.show();
    }
    
    /**
     * The dialog is released only if it was showing. One that was created but never shown stays
     * cached.
     */
    private void hideDialogLoading() {
        if (mLoadingDialog != null) {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
                mLoadingDialog = null;
            }
        }
    }

    /**
     * 停止录音处理::::::::::::
     */
    private void stopOneRecognition() {
        LogUtil.d(TAG, "stopOneRecognition");
        // 1.停止实际识别
        stopVoiceRecognition();

        // 2.停止渐进、滚动等等
        stopRecognizingAnim();
    }

    /**
     * Clearing isAnimRun first means an animHandler message already queued no longer shows the
     * icon or starts the light animation.
     */
    private void stopRecognizingAnim() {
        LogUtil.d(TAG, "stopRecognizingAnim");

        isAnimRun = false;
        if (null != mProgressBar) {
            mProgressBar.setVisibility(View.GONE);
        }
        
        // mIconLight and mIconLightClip are set together in initUiElement, so checking one covers
        // both.
        if (null != mIconLight) {
            animShineLevel = 0;
            mIconLightClip.setLevel(animShineLevel);
        }
        
        if (null != mLightMove) {
            mLightMove.clearAnimation();
            mLightMove.setVisibility(View.INVISIBLE);
        }
        
        stopTimer();
    }
    
    /**
     * A null result, or one the parser rejects, shows the no-data tip and logs a failure.
     * Otherwise the parsed song is saved, which leads to notifySave, and the time since recording
     * started is logged in milliseconds.
     */
    private void showResult(Object vo) {
        LogUtil.e(TAG, "showResult, vo=" + vo);
        long sysResultTime = System.currentTimeMillis();
        if (vo == null) {
            showFailResult();
            // 记录出错信息
            controller.logRecognitionFail();
        } else {
            // The parsed result stays in songRecognitionResult for lyric placement and image-tag
            // matching. A failed parse leaves it null.
            songRecognitionResult = SongRecognitionParser.parse(vo.toString());
            if (songRecognitionResult == null) {
                showFailResult();
                // 记录出错信息
                controller.logRecognitionFail();
            } else {
                // save result
                SongRecognitionRecordPo po = new SongRecognitionRecordPo();
                po.songId = songRecognitionResult.songId;
                po.title = songRecognitionResult.title;
                po.artist = songRecognitionResult.artist;
                po.album = songRecognitionResult.album;
                controller.save(po);
                
                //record search result time
                controller.logRecognitionSuccess(sysResultTime - sysStartTime);
            }
        }
    }
    
    /**
     * Last parsed result, or null after a failed parse. notifySave, showLyric and isCurrentSong
     * read it.
     */
    private SongRecognitionResult songRecognitionResult;
    private void showFailResult() {
        showFailResult(R.string.song_recognition_show_nodata);
    }

    /**
     * Shows the given tip and the no-data icon, then sets RETRY so the next press starts another
     * attempt.
     */
    private void showFailResult(int errorMsg) {
        showHelpTip(errorMsg);
        showNoResult(true);
        // 识别结果数目为0，设置为retry图标提示用户再次尝试
        showActionButton(ConstantsSongRecognition.STATUS.RETRY);
    }
    
    /**
     * mShowTip must already be found, which onCreate does before any call.
     */
    private void showHelpTip(int contentId) {
        LogUtil.d(TAG, "showHelpTip");
        mShowTip.setText(contentId);
    }

    /**
     * Other than the field's initial value, clickAction is written only here. An unknown status is
     * still stored, but it leaves the button label unchanged.
     */
    private void showActionButton(int status) {
        LogUtil.d(TAG, "showActionButton, status=" + status);
        clickAction = status;
        if (ConstantsSongRecognition.STATUS.START.equals(clickAction)) {
            mActionButton.setText(R.string.song_recognition_action_start);
        } else if (ConstantsSongRecognition.STATUS.STOP.equals(clickAction)) {
            mActionButton.setText(R.string.song_recognition_action_stop);
        } else if (ConstantsSongRecognition.STATUS.RETRY.equals(clickAction)) {
            mActionButton.setText(R.string.song_recognition_action_retry);
        } else if (ConstantsSongRecognition.STATUS.NEXT.equals(clickAction)){
            mActionButton.setText(R.string.song_recognition_action_next);
        }
    }

    /**
     * Does nothing before initUiElement has found the icon.
     */
    private void showNoResult(boolean show) {
        if (null != mIconNoData) {
            if (show) {
                mIconNoData.setVisibility(View.VISIBLE);
            } else {
                mIconNoData.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the client configuration only once, with voice power reporting off and a maximum
     * record time of 15. Later calls keep the same object.
     */
    private void initRecognition() {
        if (config == null) {
            config = new VoiceRecognitionConfig(1283);
            config.setServerUrl("http://mse.baidu.com/echo.fcgi");
            config.enableVoicePower(false);
            config.setProp(250);
            config.setMaxRecordTime(15);
        }
    }

    /**
     * Returns the client's start code, which init uses to choose the button state and tip.
     */
    private int startVoiceRecognition() {
        config.setDataType(1);
        return VoiceRecognitionClient.getInstance(getApplicationContext()).startVoiceRecognition(mListener, config);
    }

    private void stopVoiceRecognition() {
        VoiceRecognitionClient.getInstance(getApplicationContext()).stopVoiceRecognition();
    }

    /**
     * Called only from onDestroy, after which getInstance would build a new client.
     */
    private void releaseVoiceRecognition() {
        VoiceRecognitionClient.releaseInstance();
    }

    /**
     * Turns client callbacks into UI changes. isError is set when onError has already handled a
     * network or timeout failure, so the NO_RESULT and ERROR statuses that follow do not repeat
     * the failure handling. The next START_RECORDING clears it.
     */
    public class SongRecognitionListener implements VoiceRecognitionClient.VoiceClientStatusChangeListener {
        private final String TAG = SongRecognitionListener.class.getSimpleName();

        private boolean isError = false;

        @Override
        public void onClientStatusChange(int status, Object obj) {
            LogUtil.d(TAG, "onClientStatusChange, status=" + status + ", obj=" + obj + ", isError=" + isError);
            switch (status) {
                case VoiceRecognitionClient.CLIENT_STATUS_START_RECORDING:
                    // The client has really begun recording, so the timestamp taken here is the
                    // base for the elapsed time and lyric position.
                    showActionButton(ConstantsSongRecognition.STATUS.STOP);
                    showHelpTip(R.string.song_recognition_show_doing);
                    sysStartTime = System.currentTimeMillis();
                    isError = false;
                    break;
                // NEXT is set before the list reloads in notifySave, so onItemSelected treats
                // position 0 as the new result instead of the recognizing view.
                case VoiceRecognitionClient.CLIENT_STATUS_FINISH:
                    // show result on the stage.
                    showActionButton(ConstantsSongRecognition.STATUS.NEXT);
                    stopOneRecognition();
                    showResult(obj);
                    break;
                // Ending without a result leaves the button on RETRY with the no-data tip, unless
                // onError already reported the failure.
                case VoiceRecognitionClient.CLIENT_STATUS_NO_RESULT:
                    if (!isError) {
                        // 没有识别结果也会结束
                        showFailResult();
                        stopOneRecognition();
                    }
                    break;
                case VoiceRecognitionClient.CLIENT_STATUS_ERROR:
                    if (!isError) {
                        showFailResult();
                        stopOneRecognition();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onError(int errorType, int errorCode) {
            LogUtil.d(TAG, "onError, errorType=" + errorType + ", errorCode=" + errorCode);
            // Only code 262146, which shows the network tip, and a server timeout, which shows the
            // no-data tip, are handled here. Other codes are left to the status callbacks.
            switch (errorCode) {
                case 262146:
                    isError = true;
                    showFailResult(R.string.error_network_fail);
                    stopOneRecognition();
                    controller.logRecognitionFail();
                    break;
                case VoiceRecognitionClient.ERROR_SERVER_TIMEOUT:
                    isError = true;
                    showFailResult();
                    stopOneRecognition();
                    controller.logRecognitionFail();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onNetworkStatusChange(int status, Object obj) {
            LogUtil.d(TAG, "onNetworkStatusChange, status=" + status + ", obj=" + obj);
        }
    }

    /**
     * A Throwable from any branch is printed and not passed on, so a failing click leaves the
     * activity running.
     */
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.title_bar_left: // back main
                    LogUtil.d(TAG, "exit activity");
                    exit();
                    finish();
                    break;
                case R.id.recognition_action: { // action button
                    LogUtil.d(TAG, "click, recognition_action, status=" + clickAction);
                    // 根据不同状态，提供不同操作
                    if (ConstantsSongRecognition.STATUS.STOP.equals(clickAction)) {
                        stopOneRecognition();
                        showActionButton(ConstantsSongRecognition.STATUS.START);
                        showHelpTip(R.string.song_recognition_show_start);
                    } else if (ConstantsSongRecognition.STATUS.RETRY.equals(clickAction)) {
                        resetPos();

                        init();
                    } else if (ConstantsSongRecognition.STATUS.START.equals(clickAction)){
                        
                        resetPos();

                        init();
                    } else if (ConstantsSongRecognition.STATUS.NEXT.equals(clickAction)){
                        // first view should always show recognizing
                        int pos = mScrollContainer.getSelectedItemPosition();
                        LogUtil.d(TAG, "click next, pos=" + pos);
                        resetPos();
                        initHistoryList(true);
                        showRecognizingView();
                        if (pos == 0) {
                            showMoveFromLeftAnim();
                        }
                        init();
                    }
                }
                    break;
                default:
                    break;
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the recognition when the back or home key is pressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            exit();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stops the current recognition.
     */
    private void exit() {
        LogUtil.d(TAG, "exit()");
        
        stopOneRecognition();        
    }

    /**
     * 切换歌词的显示与隐藏
     */
    private void refreshLyricView(View v) {
        LogUtil.d(TAG, "refreshLyricView");
        if (null == v  || null == mLyricView) {
            return;
        }
            
        TextView lvNew =  (TextView) ((View)v.getParent()).findViewById(R.id.lyric_song);
        if (lvNew.getVisibility() != View.VISIBLE) {
           lvNew.setVisibility(View.VISIBLE);
        } else {
            lvNew.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on a pool thread. It pushes the progress value to the wheel until the value passes 360,
     * and then keeps running without effect until stopTimer cancels it.
     */
    TimerTask progressTask = new TimerTask() {
        @Override
        public void run() {
            if (progress < 361) {
                mProgressBar.setProgress(progress);
                progress = progress + progressStep;
            }
        }
    };
    
    
    /**
     * cancel(true) also interrupts a tick already running. Both futures are nulled so the next
     * showRecognizingAnim can schedule them again.
     */
    private void stopTimer() {
        LogUtil.d(TAG, "stopTimer, timer=" + mProgressTimer + "|" + mAnimTimer);
        if (null != mProgressTimer) {
            mProgressTimer.cancel(true);
            mProgressTimer = null;
        }

        if (null != mAnimTimer) {
            mAnimTimer.cancel(true);
            mAnimTimer = null;
        }
    }
    
    /**
     * Runs on a pool thread. It only advances the level, wrapping at 10000, the top level of a
     * ClipDrawable, and leaves all view changes to animHandler.
     */
    TimerTask animTask = new TimerTask() {
        @Override
        public void run() {
            animShineLevel = animShineLevel + animShineLevelStep;                
            if (animShineLevel >= 10000) {
                // reset
                animShineLevel = 0;
            }
            
            animHandler.sendEmptyMessage(0);
        }
    };

    /**
     * stepPercent is 200 / 10000 = 0.02. The light moves by the same share of its width as the
     * icon is revealed on each tick.
     */
    final Handler animHandler = new Handler() {
        private float stepPercent = animShineLevelStep * 1.0f / 10000;
        @Override
        public void handleMessage(Message msg) {
            if (isAnimRun) {
                mIconLight.setVisibility(View.VISIBLE);
                mIconLightClip.setLevel(animShineLevel);
            }

            float fromXDelta = 0;
            float toXDelta = 0;
            float fromYDelta = 0;
            float toYDelta = 0;

            fromXDelta = lightCurrPos;
            toXDelta = lightCurrPos + stepPercent;
            // Each tick plays a 50 ms linear move over one step. fillAfter holds the light at the
            // end point until the next tick, 100 ms later.
            mLightAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromXDelta,
                    Animation.RELATIVE_TO_SELF, toXDelta, Animation.RELATIVE_TO_SELF, fromYDelta,
                    Animation.RELATIVE_TO_SELF, toYDelta);
            mLightAnimation.setInterpolator(new LinearInterpolator());
            mLightAnimation.setFillAfter(true);
            mLightAnimation.setDuration(50);

            if (isAnimRun) {
                mLightMove.setVisibility(View.VISIBLE);
                mLightMove.startAnimation(mLightAnimation);
            }
            
            // A wrapped level restarts the light at -0.96. Any other level advances it by one step
            // for the next tick.
            if (animShineLevel == 0) {
                lightCurrPos = -0.96f;
            } else {
                lightCurrPos = lightCurrPos + stepPercent;
            }

            if (animShineLevel == 0 ) {
                AnimationUtil.hide(mIconLight, null);
            }
        }
    };
    
    /**
     * Keeps the loaded lyric, the position it started from and the moment refresh began, so the
     * per-second task can work out the current line.
     */
    private LyricGetter.CbLyricGet mLyricGetCb = new LyricGetter.CbLyricGet() {
        private Lyric lyric;
        private long refreshStartTime;
        private long seekPos;
        private SongRecognitionLyricLoader loader = SongRecognitionLyricLoader.getInstance();

        // Once a second, it works out the position as seekPos plus the time since
        // refreshStartTime. It replaces any queued message 11 so only the newest text waits for
        // the UI thread, and it cancels itself once the lyric view is hidden or the loader marks
        // the song ended.
        TimerTask lyricPerSecondTask = new TimerTask() {
            @Override
            public void run() {
                if (mLyricView.getVisibility() == View.VISIBLE && !loader.isSongEnd) {
                    SpannableStringBuilder style  = getShowLyric(lyric, locateTime(seekPos, refreshStartTime));
                    Message msg = uiHandler.obtainMessage(11);
                    uiHandler.removeMessages(11);
                    msg.obj = style;
                    uiHandler.sendMessage(msg);
                } else {
                    stopLyricTimer();
                }
            }
        };

        // LyricGetter calls back on its own thread; the views are changed on the UI thread.
        @Override
        public void onLyricGet(final Lyric lyric) {
            runOnUiThread(new Runnable() {
                public void run() {
                    showLyric(lyric);
                }
            });
        }

        // Treats Gallery child 0 as the new result view. An empty lyric path shows the no-lyric
        // text. Otherwise the start position is the song offset parsed from the result plus the
        // time since recording began, so a parsed 60000 with 8000 elapsed gives 68000.
        private void showLyric(Lyric lyric) {
            LogUtil.d(TAG, "onLyricGet, lyric=" + lyric);
            if (null != lyric) {
                resultLayout = mScrollContainer.getChildAt(0);
                LogUtil.d(TAG, "onLyricGet, resultLayout=" + String.valueOf(resultLayout));

                if (null != resultLayout) {
                    mLyricView = (TextView) resultLayout.findViewById(R.id.lyric_song);
                    if (null != mLyricView) {
                        albumContainer = resultLayout.findViewById(R.id.album_container);
                        
                        String lyricPath = lyric.getLyricPath();
                        LogUtil.d(TAG, "onLyricGet, lyricPath=" + lyricPath);
                        if (null == lyricPath || lyricPath.length() == 0) {
                            mLyricView.setText(R.string.song_recognition_show_no_lyric);
                            mLyricView.setVisibility(View.VISIBLE);
                        } else {
                            // songRecognitionResult is non-null here, because notifySave, which
                            // leads to this lyric load, only follows a successful parse.
                            long lyricStartTime = SongRecognitionParser
                                    .parseTimeStr(songRecognitionResult.currTime);
                            long seekPos = locateTime(lyricStartTime, sysStartTime);
                            this.lyric = lyric;
                            this.seekPos = seekPos;
                            this.refreshStartTime = System.currentTimeMillis();
                            SpannableStringBuilder style = getShowLyric(lyric, seekPos);
                            if (null != style) {
                                mLyricView.setText(style);
                                mLyricView.setVisibility(View.VISIBLE);
                                refreshLyricPerSecond();
                            }
                            LogUtil.d(TAG, "onLyricGet, time");
                        }
                    }
                }
            }
        }

        // Returns the start value plus the time elapsed since the given moment. Example: a start
        // of 60000 with a moment 8000 ms ago returns 68000.
        private long locateTime(long lyricStartTime, long sysStartTime) {
            long sysResultTime = System.currentTimeMillis();
            LogUtil.d(TAG, "locateTime, time=" + (sysResultTime - sysStartTime) + ", lyricStartTime=" + lyricStartTime);
            return (sysResultTime - sysStartTime) + lyricStartTime;
        }
        
        // The loader fills lyricToShow and a highlight range for the position. A non-empty range
        // is recolored at the lyric view's text size, rounded to the nearest pixel. An empty lyric
        // returns null, so callers keep the old text.
        private SpannableStringBuilder getShowLyric(Lyric lyric, long seekPos) {
            loader.getShowLyric(lyric, seekPos);
            SpannableStringBuilder style = null;

            if (null != loader.lyricToShow && loader.lyricToShow.length() != 0) {
                style = new SpannableStringBuilder(loader.lyricToShow);

                if (loader.highlightEnd - loader.highlightStart > 0) {
                    // only highlightEnd is large than start, the lyric line is active.
                    style.setSpan(new TextAppearanceSpan("", Typeface.NORMAL,(int)(mLyricView.getTextSize()+0.5), ColorStateList.valueOf(0xFF279DE7), null), 
                            loader.highlightStart, loader.highlightEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            return style;
        }
        
        // Any earlier schedule is cancelled before the same task is scheduled again. The first run
        // is immediate, then it repeats every second.
        private void refreshLyricPerSecond() {
            stopLyricTimer();
            
            mLyricTimer = timerExec.scheduleAtFixedRate(lyricPerSecondTask, 0, 1000, TimeUnit.MILLISECONDS);
        }
        
        private void stopLyricTimer() {
            if (null != mLyricTimer) {
                mLyricTimer.cancel(true);
                mLyricTimer = null;
            }
        }
    };

    /**
     * Message 0 refreshes the download icon, 1 refreshes the favorite icon, and 11 carries new
     * lyric text from the per-second task.
     */
    final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "uiHandler, msg=" + msg.what + "|" + msg.obj);
            switch (msg.what) {
                case 0:
                    updateIconDownload();
                    break;
                case 1:
                    updateIconCloud();
                    break;
                case 11:
                    SpannableStringBuilder style = (SpannableStringBuilder) msg.obj;
                    if (null != style && null != mLyricView) {
                        mLyricView.setText(style);
                    }                    
                    break;
                default:
                    break;  
            }
        }
    };

    /**
     * notifySave runs after the controller stores a record. It makes that record current, copies
     * the stored id and album into the result so the lyric and image tags match, reloads the list
     * without the placeholder, shows the record view and requests lyrics and album art.
     */
    private SongRecognitionUiListener mUiListener = new SongRecognitionUiListener() {
        @Override
        public void notifySave(SongRecognitionRecordPo dbPo) {
            LogUtil.d(TAG, "mUiListener.notifySave, currRecordPo=" + dbPo + ", currPos" + currPos);
            currRecordPo = dbPo;
            
            if (null != songRecognitionResult) {
                songRecognitionResult.songId = dbPo.songId;
                songRecognitionResult.album = dbPo.album;
            }
            // Any entry with the same song id is removed before the reload, so a repeated song is
            // not listed twice.
            adapter.remove(currRecordPo.songId);
            refreshHistoryList();

            initHistoryList(false);
            
            showHistoryRecordView();

            controller.getLyricPic(songRecognitionResult);
        }

        // An empty history restores the placeholder and the opening state. Otherwise currPos is
        // clamped: with 3 items left and currPos 3 it becomes 2, and the record there becomes
        // current.
        @Override
        public void notifyDelete() {
            LogUtil.d(TAG, "mUiListener.notifyDelete");
            List<SongRecognitionRecordPo> historyList = adapter.getListItems();
            if (historyList.size() == 0) {
                initHistoryList(true);
                resultLayout = null;
                showMoveFromLeftAnim();
                initUi();
                showRecognizingView();
            } else {
                // init
                adapter.notifyDataSetChanged();
                LogUtil.d(TAG, "mUiListener.notifyDelete, dbPo=" + String.valueOf(currRecordPo) + ", currPos=" + currPos);

                if (currPos >= adapter.getCount()){
                    currPos = adapter.getCount() - 1;
                }

                currRecordPo = (SongRecognitionRecordPo) adapter.getItem(currPos);
                
                showHistoryRecordView();
            }
        }

        @Override
        public void notifyPreDownload(Music music) {
            LogUtil.d(TAG, "mUiListener.notifyPreDownload");
            afterDownload(music);
        }
        
    };
    
    /**
     * When an image loads, Gallery child 0 is cached in the adapter under the song id parsed from
     * the tag, and a tag that is not a number skips the caching. The album image is set from the
     * loader cache only when the tag matches the current result.
     */
    private MusicImageCallback mMusicImageLoadCallback = new MusicImageCallback() {
        @Override
        public void onImageLoadSuccess(String imageTag, String artist, String albumName, String title,
                String imagePath, Bundle bundle) {
            LogUtil.d(TAG, "onImageLoadSuccess, imageTag:" + imageTag + ", imagePath:" + imagePath);

            // 图片加载成功，在缓存中写入View
            resultLayout = mScrollContainer.getChildAt(0);
            LogUtil.d(TAG, "onImageLoadSuccess, resultLayout=" + String.valueOf(resultLayout));

            if (null != resultLayout) {
                if (null != imageTag) {
                    try {
                        Long songId = Long.valueOf(imageTag);
                        adapter.putCache(songId, resultLayout);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                
                mAlbumImage = (ImageView) resultLayout.findViewById(R.id.img_album);
                if (null != mAlbumImage) {
                    if (isCurrentSong(imageTag)) {
                        MusicImageLoader loader = MusicImageLoader.getInstance();
                        Bitmap bitmap = loader.getImageFromCache(artist, albumName, title);
                        if (null != bitmap) {
                            mAlbumImage.setBackgroundDrawable(new BitmapDrawable(bitmap));
                        }
                    }
                }
            }

        }

        @Override
        public void onImageLoadFailed(String imageTag, String artist, String albumName, String title,
                String errorMsg, Bundle bundle) {
            LogUtil.d(TAG, "onImageLoadFailed, imageTag:" + imageTag + ", errorMessage=" + errorMsg);
            if (null != mScrollContainer) {
                resultLayout = mScrollContainer.getChildAt(0);
            }
            
            isCurrentSong(imageTag);
        }
        
        // Rebuilds the tag from the current result's id, artist, album and title and compares it
        // with the callback's tag. A null result never counts as current.
        private boolean isCurrentSong(String callbackImageTag) {
            boolean isCurrent = false;
            
            if (null == songRecognitionResult) {
                return isCurrent;
            }

            String currTag = MusicImageHelper.createSongTag(songRecognitionResult.songId, songRecognitionResult.artist,
                    songRecognitionResult.album, songRecognitionResult.title);
            LogUtil.d(TAG, "isCurrentSong, currTag=" + currTag);
            isCurrent = currTag.equals(callbackImageTag);

            return isCurrent;
        }
        
    };

    /**
     * Puts the song id in both id fields and sets data type 1. Title, artist and album come from
     * item only while some record is current; otherwise only the fixed default track name is set.
     */
    private BaiduMp3MusicFile getCurrBaiduMp3MusicFile(SongRecognitionRecordPo item) {
        BaiduMp3MusicFile baiduMp3MusicFile = new BaiduMp3MusicFile();
        baiduMp3MusicFile.mId_1 = item.songId;
        baiduMp3MusicFile.mIdInMusicInfo = item.songId;
        baiduMp3MusicFile.mDataType = 1;
        
        baiduMp3MusicFile.mTrackName = "听歌识曲";
        if (null != currRecordPo) {
            baiduMp3MusicFile.mTrackName = item.title;
            baiduMp3MusicFile.mArtistName = item.artist;
            baiduMp3MusicFile.mAlbumName = item.album;
        }

        return baiduMp3MusicFile;
    }

}
