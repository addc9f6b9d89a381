/*
 * Runs the settings screen: each row reads its value from a shared preference controller, shows it
 * as a toggle, tip or link to another screen, and writes taps back. onCreate registers a
 * preference listener that refreshes rows changed elsewhere. Each onStart caches some preference
 * values and then rebuilds every row; the traffic and scan rows need those cached values, and the
 * plugin loader thread and onResume need the plugin cell found there. Avatar, operation activity,
 * update and recommendation lookups run off the main thread and return through handlers,
 * runOnUiThread or AsyncTask callbacks. A handler loop redraws the sleep timer label until onStop.
 */
package com.baidu.music.ui.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.baidu.account.AccountProxy;
import com.baidu.music.common.bitmapfun.ImageFetcher;
import com.baidu.music.common.bitmapfun.ImageParam;
import com.baidu.music.common.config.Config;
import com.baidu.music.common.imagemanager.DataRequestThreadPool;
import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.sapi.LoginHelper;
import com.baidu.music.common.sapi.SwitchAcountDialog;
import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.NetworkUtil;
import com.baidu.music.common.utils.ProductChannelHelper;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.TextUtil;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.AudioQualityStrategyDialog;
import com.baidu.music.common.widget.LoadingDialog;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog.ContinueListener;
import com.baidu.music.common.widget.UpdateNotificationDialog;
import com.baidu.music.common.widget.desklyric.lrc.DeskLyricController;
import com.baidu.music.logic.model.OPActivity;
import com.baidu.music.logic.model.UpdateInfo;
import com.baidu.music.logic.model.User;
import com.baidu.music.logic.online.OnlineDataHelper;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.logic.qatest.TestEnvironmentUtil;
import com.baidu.music.logic.service.LockScreenService;
import com.baidu.music.logic.update.UpdateHelper;
import com.baidu.music.ui.BaseMusicActicity;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.home.task.UserInfoTask;
import com.baidu.music.ui.online.view.SettingItemIconView;
import com.baidu.music.ui.online.view.SettingItemView;
import com.baidu.music.ui.pcsync.PCSyncActivity;
import com.baidu.music.ui.setting.plugin.PluginSettingCell;
import com.baidu.music.ui.setting.recommend.SoftwareRecommendListener;
import com.baidu.music.ui.setting.recommend.SoftwareRecommendLoader;
import com.baidu.music.ui.setting.recommend.activity.SoftwareRecommendActivity;
import com.baidu.music.ui.setting.recommend.ui.SoftwareRecommendTop4Adapter;
import com.baidu.music.ui.setting.recommend.vo.SoftwareRecommendItemVo;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置
 */
public class SettingActivity extends BaseMusicActicity {

    /**
     * Request code whose RESULT_OK reply makes onActivityResult log the user out through loginOut.
     */
    public static final int ACTIVITY_FOR_LOGOUT_RESULT = 1;

    private static final String TAG = SettingActivity.class.getSimpleName();

    /**
     * Posted by the background operation-activity lookup so that the activity row is refreshed on
     * the main thread; mHandler also handles code 2, which means logout.
     */
    private static final int MSG_SHOW_OPACTIVITY = 3;

    /**
     * Result of the last update check. It is written in BackgroundTask.doInBackground and read in
     * onPostExecute, and it is null when the check returned nothing.
     */
    private UpdateInfo mCheckVersionInfo;

    /**
     * Created on the first update check and reused afterwards, so later checks keep the message
     * text of the first one.
     */
    private LoadingDialog mLoadingDialog;

    private TextView mTextViewChk;

    private CheckedTextView mCheckBox;

    private TextView mTextView;

    private ToggleButton mToggleButton;

    private RelativeLayout mRelativeLayout;

    /**
     * Cached by initSharePreference on every onStart; the scan row shows it followed by a K
     * suffix.
     */
    private long mFilterSize;

    /**
     * Traffic reminder threshold, shown in the traffic row tip with an MB suffix; cached on every
     * onStart.
     */
    private long mTraficLimit;

    /**
     * Scratch flag reused by the sync, push and lock-screen rows. It holds whichever toggle value
     * was read last, so its meaning depends on the order in which those rows were built or tapped.
     */
    private boolean mBoolean;

    /**
     * When false, the traffic row shows the closed text and ignores mTraficLimit.
     */
    private boolean mTraficLimitEnable;

    /**
     * Redraws the remaining sleep time from PreferencesController.SLEEP_TIME_LEFT and reposts
     * itself every 800 ms. The loop is started at the end of initAutoCloseView and stopped only by
     * removeMessages(0) in onStop.
     */
    Handler mHandler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            setSleepText(PreferencesController.SLEEP_TIME_LEFT);
            mHandler2.sendEmptyMessageDelayed(0, 800);
        }
    };

    /**
     * Preference store read and written by most rows. It is assigned in onCreate before the
     * listener is added and before onStart rebuilds the rows.
     */
    private PreferencesController mSp;

    AccountProxy mBaiduAccountProxy;

    private View mExit;

    /**
     * Reacts to preference keys changed by dialogs, other screens or the timer by refreshing the
     * matching row. It is registered in onCreate and removed in onDestroy, so it also receives
     * changes made while another screen is on top.
     */
    private OnSharedPreferenceChangeListener mPreferenceListener = new OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Each branch matches one preference key and refreshes only the row that depends on
            // it.
            if ("music_autoclose_filter".equals(key)) {
                long time = mSp.getAutoClosetime();
                String values = String.valueOf(time);
                // A positive auto-close time means the timer is running. The toast states the
                // minutes and the label is shown; for example, 30 gives a toast for 30 minutes and
                // the label 30:00.
                if (time > 0) {
                    ToastUtils.showShortToast(SettingActivity.this, "将在" + values + "分钟后停止播放音乐");
                    if (sleeptimeleft != null) {
                        sleeptimeleft.setVisibility(View.VISIBLE);
                        setSleepText(time);
                    }
                } else {
                    // If the switch was checked, setChecked(false) runs sleepCheck's own listener,
                    // which stores -1, shows the closed toast and clears the label. sleepLine is
                    // not hidden by this branch itself.
                    sleepCheck.setChecked(false);
                    sleepSet.setVisibility(View.GONE);
                }
            }// 歌词图片同步搜索
            else if ("auto_sync_lyric_image".equals(key)) {
                // One preference drives both download flags, so image and lyric downloading both
                // follow the combined sync switch.
                boolean syncEnabled = mSp.getSyncLyrAndIma();
                mSp.setDownLoadImage(syncEnabled);
                mSp.setDownLoadLyric(syncEnabled);
            }// 音质策略
            else if ("audio_quality_strategy".equals(key)) {
                showTextAudioQualityStrategy();
            }// 登录状态改变
            else if ("user_login_bduss".equals(key)) {
                // Relies on the login widgets that initLoginView finds.
                initDetailLoginView();
            }// 扫描设置
            else if ("music_directory_filter".equals(key)) {
                // Only the tip text is rebuilt here; mFilterSize is still the value cached at the
                // last onStart.
                initScanSettingView();
            }
        }
    };

    /**
     * The current avatar lookup. startCloudTask cancels it before replacing it.
     */
    private UserInfoTask mUserInfoTask;

    private ImageView mLoginHeadImg;

    private ViewGroup mLoginHeadImgContainer;

    private TextView mLoginName;

    private Button mLogout;

    private TextView mLoginTitle;

    /**
     * Fetcher returned by ImageFetcher.getInstance. It is used for the avatar and handed to the
     * plugin cell.
     */
    private ImageFetcher mImageFetcher;

    private ViewGroup mShareSettingContainer, mLoginContainer;

    /**
     * Found in initSettingView during onStart; the loader thread started in onStart and the
     * refresh in onResume both depend on it being set.
     */
    PluginSettingCell pluginSettingCell;

    /**
     * The activity itself; the login click handlers cast it back to Activity.
     */
    Context mContext;

    private ViewGroup mSoftwareRmdMore;

    private LinearLayout mSoftwareRecommendListLayout;

    /**
     * When true, the logged-out layout is shown even if login succeeded.
     */
    boolean isRejectToken;

    private LinearLayout mTestLayout;

    private TextView mQATestView;

    private TextView mRDTestView;

    private TextView mOnlineTestView;

    private TextView mPushTestView;

    private TextView mQAUnuaualTestView;

    /**
     * Operation activity fetched on a pool thread by checkOPActivity. It is read later on the main
     * thread by mHandler and by the started and open checks.
     */
    private OPActivity mOPActivity;

    private View mViewOPActivity;

    private ViewGroup mOpActivity;

    private ViewGroup mLayoutFeedback;

    View sleepSet;

    View sleepLine;

    ToggleButton sleepCheck;

    SeekBar seekBar;

    /**
     * Label that shows the remaining sleep time as minutes followed by :00, or is empty when the
     * timer is off.
     */
    TextView sleeptimeleft;

    /**
     * Hint dialog for desk lyrics. It is kept so that a second tap doesn't build another copy
     * while it is showing, and it is cleared on dismiss.
     */
    private Dialog deskLyricXiaomiDialog;

    private SettingItemIconView mWifi;

    private SettingItemIconView mShake;

    private SettingItemIconView mLockScreen;

    private SettingItemIconView mDeskLyric;

    SettingItemIconView headSetLayout;

    private SettingItemView mAudioQualityStrategyLayout;

    /**
     * Titles indexed directly by the stored audio quality strategy value.
     */
    private String[] mAudioQualityStrategyNameArray;

    private SettingItemView mPcSyncSetting;

    private SettingItemView mDownloadDiSetting;

    SettingItemView cacheDiSetting;

    private ViewGroup mAbout;

    private ViewGroup mOfflineCache;

    private SettingItemView mLayoutCheckVersion;

    private SettingItemView mTraffic;

    private SettingItemView mScan;

    private TextView mTitleView;

    private ViewGroup mBackLayout;

    private ViewGroup mPrefContainerHeader;

    /**
     * Whether the plugin settings section is expanded. As a field, it survives the view rebuild
     * that runs on each onStart.
     */
    private boolean isPrefOpen = false;

    private ViewGroup mPrefContainer;

    private ImageView mPrefContainerHeaderImg;

    private TextView mPrefContainerHeaderName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView; the window rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ui_setting_layout);

        setupTitleViews();

        mSp = PreferencesController.getPreferences(getApplicationContext());
        // The listener stays registered until onDestroy, so preference changes made while another
        // screen is on top still reach these rows.
        mSp.addListener(mPreferenceListener);

        mBaiduAccountProxy = new AccountProxy(this);

        mContext = this;

        // 音质
        mAudioQualityStrategyNameArray = getResources().getStringArray(
                R.array.audio_quality_strategy_titles);

        // 初始化软件推荐，如果当前渠道不显示则设置为GONE
        if (ProductChannelHelper.getInstance(mContext).isShouldShowSoftwareRecomm()) {
            // Loads the stored recommendation list and, when the network rules allow it, a fresh
            // list. Channels that don't show recommendations get the layout hidden instead.
            initSofwarRecommendView();
        } else {
            ((LinearLayout) findViewById(R.id.layout_software_recommend)).setVisibility(View.GONE);
        }
        
        // The fetcher is created here in onCreate so it already exists when onStart hands it to
        // the plugin cell.
        initImageFetcher();
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before super.onDestroy, so preference callbacks stop reaching
        // this screen's views once it is being torn down.
        mSp.removeListener(mPreferenceListener);
        super.onDestroy();
        uninitImageFetcher();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cached values have to be refreshed before initSettingView, because its traffic and scan
        // rows read them.
        initSharePreference();
        // Rows are rebuilt on every start, so values changed on other screens, such as the
        // download path, traffic limit or scan filters, show up on return.
        initSettingView();
        // Plugin data loads on a plain thread so that onStart doesn't block. pluginSettingCell has
        // just been assigned by initSettingView.
        new Thread() {
            public void run() {
                pluginSettingCell.loadData();
            };
        }.start();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        if (mHandler2 != null) {
            // Stops the 800 ms sleep-label loop; initAutoCloseView starts it again on the next
            // onStart.
            mHandler2.removeMessages(0);
        }
    }

    private void setupTitleViews() {

        mTitleView = (TextView) findViewById(R.id.title_bar_title);
        mTitleView.setText(R.string.setting_title);

        mBackLayout = (ViewGroup) findViewById(R.id.title_bar);
        // The whole title bar acts as the back button.
        mBackLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void initImageFetcher() {
        mImageFetcher = ImageFetcher.getInstance(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // pluginSettingCell is assigned in onStart, which runs before onResume in the activity
        // lifecycle.
        pluginSettingCell.refresh();
        // The desk lyric state is read again on every resume, not only on start.
        boolean isOpen = mSp.isOpenDeskLyric();
        mDeskLyric.setIsSelect(isOpen);
    }
    

    private void uninitImageFetcher() {
    }

    /**
     * Snapshots three preference values into fields for the traffic and scan rows; it runs at the
     * start of every onStart.
     */
    private void initSharePreference() {
        mFilterSize = mSp.getFilterSize();
        mTraficLimitEnable = mSp.getTraficRemindCkeck();
        mTraficLimit = mSp.getTraficRemind();
    }

    private void initSettingView() {
        // 设置标题
        setTitle(R.string.setting_title);

        // ////////////////////////////////////以下为初始化各个界面显示字段///////////////////////////////
        // 登陆
        initLoginView();

        // 活动
        initActivityView();

        // 同步歌词
        initSyncLyrAndImaView();

        // 仅WiFi状态下播放
        initPlayInWifiView();

        // 音质
        initAudioQualityView();

        // 流量提醒
        initTrafRecmdView();

        // 定时关闭
        initAutoCloseView();

        // 自动清楚缓存
        initOfflineremoveView();

        // 消息推送
        initPushView();

        // 摇一摇换歌
        initShakeView();

        // 桌面歌词
        initDeskLyricView();

        // 显示歌词锁屏
        initLockScreenView();

        // 本地扫描
        initScanSettingView();

        // 检测新版本
        initUpdateChkView();

        // 问题反馈
        initFeedbackView();

        // 耳机线控
        initHeadSetView();

        // 关于
        initAboutView();

        // 下载路径
        initDownloadPathView();

        // 缓存文件夹
        initCachePathView();

        // 退出
        initExitView();

        // 测试
        initTestView();

        // 插件设置
        initPrefView();
        // PC同步
        initPcSyncView();
        
        // Found after all the other rows. The fetcher passed here was created in onCreate.
        pluginSettingCell = (PluginSettingCell) findViewById(R.id.pluginSettingCell);
        pluginSettingCell.setmImageFetcher(mImageFetcher);
    }

    private void initPcSyncView() {
        mPcSyncSetting = (SettingItemView) findViewById(R.id.pcsync);
        mPcSyncSetting.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Started for a result so that onActivityResult can close settings when the sync
                // screen asks it to.
                Intent intent = new Intent(SettingActivity.this, PCSyncActivity.class);
                // The request code is matched in onActivityResult.
                startActivityForResult(intent, PCSyncActivity.REQUEST_CODE_SHOWLOCALLIST);
            }
        });

    }

    /**
     * Download-path row. It shows the current path as its tip and opens the directory chooser
     * without an extra, but only when external storage passes checkSdCard.
     */
    private void initDownloadPathView() {
        mDownloadDiSetting = (SettingItemView) findViewById(R.id.download_dir_setting);
        mDownloadDiSetting.setVisibility(View.VISIBLE);
        mDownloadDiSetting.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (checkSdCard()) {
                    Intent intent = new Intent(mContext, DirSelectActivity.class);
                    startActivity(intent);
                }
            }
        });

        String downloadSavePath = mSp.getDownloadPath();
        mDownloadDiSetting.setTip(downloadSavePath);
    }

    private void initCachePathView() {
        cacheDiSetting = (SettingItemView) findViewById(R.id.cache_dir_setting);
        cacheDiSetting.setVisibility(View.VISIBLE);

        String cacheDir = mSp.getCachePath();
        cacheDiSetting.setTip(cacheDir);
        cacheDiSetting.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (checkSdCard()) {
                    Intent intent = new Intent(mContext, DirSelectActivity.class);
                    // This extra is what sets the cache row apart from the download row, which
                    // opens the same chooser without it.
                    intent.putExtra("dir_select_type", DirSelectActivity.DIR_CACHE_SELECT);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * 初始化音质相关View
     */
    private void initAudioQualityView() {
        mAudioQualityStrategyLayout = (SettingItemView) findViewById(R.id.audio_quality_strategy);
        mAudioQualityStrategyLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tip is refreshed by the preference listener when the audio_quality_strategy
                // key changes, not by this click.
                AudioQualityStrategyDialog dialog = new AudioQualityStrategyDialog(
                        SettingActivity.this);
                dialog.show();
            }
        });
        showTextAudioQualityStrategy();
    }

    private void showTextAudioQualityStrategy() {
        // The null check covers preference callbacks that arrive before initAudioQualityView has
        // found the row.
        if (mAudioQualityStrategyLayout != null) {

            int audioQualityStrategy = mSp.getAudioQualityStrategy();
            // The stored value is used directly as an array index, so it has to lie within the
            // titles array; for example, strategy 1 shows the second title.
            String showText = mAudioQualityStrategyNameArray[audioQualityStrategy];
            mAudioQualityStrategyLayout.setTip(showText);
        }
    }

    private void initOfflineremoveView() {
        mOfflineCache = (ViewGroup) findViewById(R.id.offline_cache_remove);
        mOfflineCache.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingActivity.this, OfflineCacheSettingActivity.class);
                startActivity(i);
            }
        });
    }

    /**
     * Finds the login widgets once per onStart, fills them through initDetailLoginView and wires
     * the share row.
     */
    private void initLoginView() {
        mLoginContainer = (ViewGroup) findViewById(R.id.login_container);

        mLoginHeadImgContainer = (ViewGroup) findViewById(R.id.user_img_container);
        mLoginHeadImg = (ImageView) findViewById(R.id.user_img);
        mLoginName = (TextView) findViewById(R.id.user_name);
        mLoginTitle = (TextView) findViewById(R.id.login_title);
        mLogout = (Button) findViewById(R.id.logout);
        initDetailLoginView();

        // 分享
        mShareSettingContainer = (ViewGroup) findViewById(R.id.layout_share);
        mShareSettingContainer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingActivity.this, ShareAccountSetting.class);
                startActivity(i);

            }
        });
    }

    private void initDetailLoginView() {
        LoginHelper lh = LoginHelper.getInstance(this);
        // The logged-in state shows the avatar, the name and a logout button, and starts the
        // avatar lookup. Otherwise only the login title is shown, and clicking it opens the login
        // view.
        if (lh.isLoginSuccess() && !isRejectToken) {
            // login view
            mLoginHeadImgContainer.setVisibility(View.VISIBLE);
            mLoginTitle.setVisibility(View.GONE);
            mLoginName.setText(mSp.getUserName());
            startCloudTask(mContext);
            mLogout.setVisibility(View.VISIBLE);
            // The logout button opens the account-switch dialog at the bottom of the screen; that
            // dialog's logout callback leads to loginOut.
            mLogout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    SwitchAcountDialog mSwitchAccountDialog = new SwitchAcountDialog(
                            SettingActivity.this, new SwitchAcountDialog.OnSubmitListener() {

                                @Override
                                public void onLogout() {
                                    LogUtil.d(TAG, "onLogout");
                                    // logout
                                    loginOut();
                                }
                            });

                    DialogUtils.posBottom(mContext, mSwitchAccountDialog).show();
                }
            });
        }

        else {
            // no login
            mLoginHeadImgContainer.setVisibility(View.GONE);
            mLogout.setVisibility(View.GONE);

            mLoginTitle.setVisibility(View.VISIBLE);

            mLoginTitle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginHelper.getInstance(mContext).showLoginView(
                            (Activity) mContext);
                }
            });

        }
    }

    private void startCloudTask(Context context) {
        // Any running lookup is cancelled first, so only the newest one can set the avatar.
        stopCloudTask();
        // 如流量检查服务开启，且当前网络类型为移动网络
        if (!mSp.getOnlyUseWifi()
                || !NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
            // The lookup runs unless wifi-only mode is on and the device is on a mobile network.
            // With wifi-only off it runs on any network; with wifi-only on it runs only off mobile
            // data.
            mUserInfoTask = new UserInfoTask() {

                @Override
                public void onTaskComplete(User result) {
                    if (result != null) {
                        displayUserHeadImage(result.mAvatarBig);
                    }
                }
            };
            // parallelExecute starts the task. The result arrives in onTaskComplete, where a null
            // user leaves the image as it was.
            mUserInfoTask.parallelExecute();
        }
    }

    private void stopCloudTask() {
        if (mUserInfoTask != null) {
            // cancel(true) may interrupt the running lookup. The field is cleared so that the next
            // call starts fresh.
            mUserInfoTask.cancel(true);
            mUserInfoTask = null;
        }
    }

    private void displayUserHeadImage(final String mHeadUrl) {
        // The work is posted to the UI thread because views may only be touched there, whichever
        // thread the task completes on.
        runOnUiThread(new Runnable() {
            public void run() {
                // Null, empty or whitespace-only URLs load nothing.
                if (mHeadUrl != null && mHeadUrl.trim().length() != 0) {
                    if (mImageFetcher != null) {
                        ImageParam param = new ImageParam(mHeadUrl, 0);
                        param.setDefaultResDrawableId(R.drawable.bg_mymusic_face_default);
                        // Measured sizes are 0 until the view has been laid out, so the requested
                        // size depends on when the result arrives.
                        param.setHeight(mLoginHeadImg.getMeasuredHeight());
                        param.setWidth(mLoginHeadImg.getMeasuredWidth());

                        mImageFetcher.loadImage(param, mLoginHeadImg);
                    }

                }
            }
        });
    }

    /**
     * 初始化活动View
     */
    private void initActivityView() {
        mViewOPActivity = findViewById(R.id.layout_activity);
        // A stored URL that is still active is used directly; otherwise a network lookup is tried.
        String url = getOPActivityURL();
        if (TextUtil.isEmpty(url)) {
            checkOPActivity();
        } else {
            refreshOPActivityView(url);
        }
    }

    /**
     * 刷新活动View
     */
    private void refreshOPActivityView(final String url) {
        // An empty URL leaves both views untouched. A non-empty one hides layout_activity and
        // makes R.id.activity open OperateActivity with the URL as an extra.
        if (!TextUtil.isEmpty(url)) {
            mViewOPActivity.setVisibility(View.GONE);
            mOpActivity = (ViewGroup) findViewById(R.id.activity);
            mOpActivity.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(SettingActivity.this, OperateActivity.class);
                    i.putExtra("url", url);
                    startActivity(i);
                }
            });
        }
    }

    /**
     * 检查活动的状态
     */
    private void checkOPActivity() {
        final PreferencesController preferencesController = PreferencesController
                .getPreferences(SettingActivity.this);
        // The lookup needs a connection and an active stored activity. It then follows the same
        // wifi-only rule as startCloudTask.
        if (NetworkUtil.isNetworkConnected(this) && preferencesController.checkOPActivityActive()) {
            PreferencesController pc = PreferencesController.getPreferences(TingApplication
                    .getAppContext());
            // 如流量检查服务开启，且当前网络类型为移动网络
            if (!pc.getOnlyUseWifi()
                    || !NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
                // Runs on DataRequestThreadPool. mOPActivity is written on that thread, and the
                // view refresh is handed to mHandler, which was created on the main thread.
                Job job = new Job() {
                    public void run() {
                        mOPActivity = OnlineDataHelper.getOPActivity();
                        // Only an available activity with a positive status is saved, and only a
                        // non-empty URL triggers a refresh.
                        if (mOPActivity != null && mOPActivity.isAvailable()
                                && mOPActivity.mStatus > 0) {
                            preferencesController.saveOPActivity(mOPActivity);
                            if (!TextUtil.isEmpty(mOPActivity.mUrl)) {
                                mHandler.sendEmptyMessage(MSG_SHOW_OPACTIVITY);
                            }
                        }
                    }
                };
                DataRequestThreadPool.submit(job);
            }
        }
    }

    /**
     * 获取活动的URL <br />
     * 如果活动不存在 或 活动依据当前时间无效 则返回null
     */
    private String getOPActivityURL() {
        PreferencesController preferencesController = PreferencesController
                .getPreferences(SettingActivity.this);
        // Returns null when no stored activity is active; callers check the result with
        // TextUtil.isEmpty, so null and empty are treated alike.
        if (!preferencesController.checkOPActivityActive()) {
            return null;
        }

        return preferencesController.getOPActivityURL();
    }

    /**
     * 检测运营活动是否开始
     */
    private boolean checkOPActivityStarted() {
        // A freshly fetched object takes precedence over the stored copy. With neither available,
        // the answer is false.
        if (mOPActivity != null) {
            return mOPActivity.mStatus > 0;
        }

        PreferencesController preferencesController = PreferencesController
                .getPreferences(SettingActivity.this);
        if (preferencesController.checkOPActivityActive()) {
            return preferencesController.checkOPActivityStarted();
        }

        return false;
    }

    /**
     * 检测运营活动是否开启
     */
    private boolean checkOPActivityOpen() {
        if (mOPActivity != null) {
            // Only STATUS_OK counts as open, which is narrower than started.
            return mOPActivity.mStatus == OPActivity.STATUS_OK;
        }

        PreferencesController preferencesController = PreferencesController
                .getPreferences(SettingActivity.this);
        if (preferencesController.checkOPActivityActive()) {
            return preferencesController.checkOPActivityOpen();
        }

        return false;
    }

    private void initSyncLyrAndImaView() {
        // Sync row. The saved value is pushed into both download flags on every build, the same
        // way the preference listener's branch for this key does.
        mRelativeLayout = (RelativeLayout) findViewById(R.id.syclycima);
        mToggleButton = (ToggleButton) findViewById(R.id.syclycimacheck);
        mBoolean = mSp.getSyncLyrAndIma();
        mToggleButton.setChecked(mBoolean);
        mSp.setDownLoadImage(mBoolean);
        mSp.setDownLoadLyric(mBoolean);
        mToggleButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new value comes from the stored one, not from isChecked. setChecked with the
                // state the button already has doesn't call this listener again, so no loop
                // occurs.
                mToggleButton = (ToggleButton) findViewById(R.id.syclycimacheck);
                mBoolean = mSp.getSyncLyrAndIma();
                mSp.setSyncLyrAndIma(!mBoolean);
                mToggleButton.setChecked(!mBoolean);
            }
        });

    }

    private void initPlayInWifiView() {
        mWifi = (SettingItemIconView) findViewById(R.id.wifi);
        mWifi.setIsSelect(mSp.getOnlyUseWifi());
        mWifi.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSp != null && mWifi != null) {
                    // Flips the stored value and mirrors it on the row; this handler never reads
                    // the view for the current state.
                    boolean isSelect = mSp.getOnlyUseWifi();
                    mSp.setOnlyUseWifi(!isSelect);
                    mWifi.setIsSelect(!isSelect);

                }
            }
        });

    }

    private void initTrafRecmdView() {
        mTraffic = (SettingItemView) findViewById(R.id.trafctrl);
        mTraffic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingActivity.this, TraficCtrlActivity.class);
                startActivity(i);
            }
        });

        String tip;
        // Tip example: enabled with a limit of 30 gives the open text followed by 30 MB; disabled
        // shows only the closed text.
        if (!mTraficLimitEnable) {
            tip = mContext.getText(R.string.setting_traffic_remind_close).toString();
        } else {
            tip = mContext.getText(R.string.setting_traffic_remind_open).toString() + " "
                    + mTraficLimit + " MB";
        }

        mTraffic.setTip(tip);
    }

    private void initDeskLyricView() {
        mDeskLyric = (SettingItemIconView) findViewById(R.id.deskLyric);
        boolean isOpen = mSp.isOpenDeskLyric();
        mDeskLyric.setIsSelect(isOpen);
        mDeskLyric.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                /** 以下为桌面歌词增加 */
                if (mSp != null && mDeskLyric != null) {
                    // The stored state is flipped first and then read again to choose between
                    // adding the floating lyric view and closing it.
                    boolean isOpen = mSp.isOpenDeskLyric();
                    mSp.setOpenDeskLyric(!isOpen);
                    mDeskLyric.setIsSelect(!isOpen);
                    if (mSp.isOpenDeskLyric()) {
                        DeskLyricController.getInstance().addView();
                        // 增加小米提示
                        if ("xiaomi".equalsIgnoreCase(Build.BRAND)) {
                            if (deskLyricXiaomiDialog == null || !deskLyricXiaomiDialog.isShowing()) {
                                deskLyricXiaomiDialog = DialogUtils.getMessageOnlyCloseDialog(
                                        SettingActivity.this, "MIUI系统若无法显示桌面歌词",
                                        "请到手机设置>应用>百度音乐中\n打开悬浮窗选项即可",
                                        new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                deskLyricXiaomiDialog.dismiss();
                                            }
                                        });
                                deskLyricXiaomiDialog
                                        .setOnDismissListener(new OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                deskLyricXiaomiDialog = null;
                                            }
                                        });
                                // A stored tip value of 0 shows the hint. setDeskLyricTip is
                                // called right after showing it, so later taps skip the hint once
                                // that call has changed the value.
                                if (PreferencesController.getInstance().getDeskLyricTip() == 0) {
                                    deskLyricXiaomiDialog.show();
                                    PreferencesController.getInstance().setDeskLyricTip();
                                }
                            }
                        }
                    } else {
                        DeskLyricController.getInstance().close();
                    }
                }
            }
        });
    }

    private void initShakeView() {
        final ToggleButton toggleButton = (ToggleButton) findViewById(R.id.shakecheck);
        toggleButton.setChecked(mSp.getShakeMusicStatus());
        toggleButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same stored-value flip as the sync row; setting the button to the state it
                // already has doesn't re-enter this listener.
                boolean isShake = mSp.getShakeMusicStatus();
                mSp.setShakeMusicStatus(!isShake);
                toggleButton.setChecked(!isShake);
            }
        });
    }

    private void initLockScreenView() {
        mLockScreen = (SettingItemIconView) findViewById(R.id.lock_screen);
        mBoolean = mSp.getLockScreenStatus();
        mLockScreen.setIsSelect(mBoolean);
        mLockScreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSp != null && mLockScreen != null) {
                    // The service is started or stopped according to the old state, before the
                    // preference is flipped.
                    boolean isSelect = mSp.getLockScreenStatus();
                    LogUtil.d(TAG, "mLockScreen.onClick, isSelect=" + isSelect);
                    if (isSelect) {
                        stopService(new Intent(getApplicationContext(), LockScreenService.class));
                    } else {
                        startService(new Intent(getApplicationContext(), LockScreenService.class));
                    }
                    mSp.setLockScreenStatus(!isSelect);
                    mLockScreen.setIsSelect(!isSelect);
                }
            }
        });
    }

    private void initScanSettingView() {
        mScan = (SettingItemView) findViewById(R.id.scan_setting);
        mScan.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingActivity.this, ScanSettingActivity.class);
                startActivity(i);
            }
        });

        ArrayList<String> mFilterPaths = mSp.getFilterPaths();
        // A null or empty filter list picks the scan message; otherwise the no-message string is
        // used. Both embed mFilterSize with a K suffix, so 100 becomes 100K.
        if (mFilterPaths == null || mFilterPaths.size() == 0) {
            mScan.setTip(getString(R.string.setting_scan_setting_message, mFilterSize + "K"));
        } else {
            mScan.setTip(getString(R.string.setting_scan_setting_no_message, mFilterSize + "K"));
        }
    }

    private void initPushView() {
        // mRelativeLayout, mToggleButton and mBoolean are overwritten here after the sync row has
        // used them.
        mRelativeLayout = (RelativeLayout) findViewById(R.id.pushset);
        mToggleButton = (ToggleButton) findViewById(R.id.pushcheck);

        mBoolean = mSp.isPushEnable();
        mToggleButton.setChecked(mBoolean);
        mToggleButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mToggleButton = (ToggleButton) findViewById(R.id.pushcheck);

                mBoolean = mSp.isPushEnable();
                mSp.setPushEnable(!mBoolean);
                mToggleButton.setChecked(!mBoolean);
                // The broadcast carries the new state: true sends the bind action and false sends
                // the unbind action.
                doActionNewsPushCheck(!mBoolean);
            }
        });
    }

    private void doActionNewsPushCheck(boolean isChecked) {

        if (isChecked) {
            Intent it;
            LogUtil.d("start Push...bind");
            it = new Intent("com.baidu.music.push.bind");
            sendBroadcast(it);
        } else {
            LogUtil.d("start Push...unbind");
            Intent it;
            it = new Intent("com.baidu.music.push.unbind");
            sendBroadcast(it);
        }

    }

    private void initUpdateChkView() {
        mLayoutCheckVersion = (SettingItemView) findViewById(R.id.chkversion);
        // Hidden first, then shown only for channels that are allowed to check for updates.
        mLayoutCheckVersion.setVisibility(View.GONE);
        if (!ProductChannelHelper.getInstance(mContext).isShouldCheckSoftwareUpdate()) {
            mLayoutCheckVersion.setVisibility(View.GONE);
        } else {
            mLayoutCheckVersion.setVisibility(View.VISIBLE);
            // The icon reflects a stored flag, not a live check.
            boolean hasNew = PreferencesController.getPreferences(getApplicationContext())
                    .hasNewVersion();
            if (hasNew) {
                mLayoutCheckVersion.showIcon();
            } else {
                mLayoutCheckVersion.hideIcon();
            }

            mLayoutCheckVersion.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // With no network a toast is shown. With wifi-only on over mobile data the
                    // user is asked first, and only Continue starts the check. Otherwise the check
                    // starts directly.
                    if (NetworkHelpers.isNetworkAvailable(getApplicationContext())) {

                        PreferencesController pc = PreferencesController
                                .getPreferences(TingApplication.getAppContext());
                        if (pc.getOnlyUseWifi()
                                && NetworkHelpers.isUsingMobileNetwork(TingApplication
                                        .getAppContext())) {
                            OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(
                                    SettingActivity.this);
                            connectInWifiDialog.setContinueListener(new ContinueListener() {

                                @Override
                                public void onContinue() {
                                    new BackgroundTask().execute();
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                            connectInWifiDialog.show();
                        } else {
                            new BackgroundTask().execute();

                        }
                    } else {
                        ToastUtils.showShortToast(getApplicationContext(), "网络不可用，请稍候再试...");
                    }
                }
            });
        }
    }

    private void initFeedbackView() {
        mLayoutFeedback = (ViewGroup) findViewById(R.id.layout_feedback);
        mLayoutFeedback.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingActivity.this, FeedbackActivity.class);
                startActivity(i);
            }
        });
    }

    /**
     * Network result. A non-empty list sets mNetworkTop4Shown, so a stored list that arrives later
     * won't replace it.
     */
    private SoftwareRecommendListener mSoftwareRecommendListener = new SoftwareRecommendListener() {

        @Override
        public void onLoad(List<SoftwareRecommendItemVo> voList) {
            LogUtil.d(TAG, "mSoftwareRecommendListener.onload, voList=" + voList);
            if (voList != null && voList.size() != 0) {
                mNetworkTop4Shown = true;
            }
            printTop4RecommendToUi(voList);
        }
    };

    /**
     * Set only by the network listener; it gates the stored-list listener.
     */
    private boolean mNetworkTop4Shown = false;

    private SoftwareRecommendListener mDbSoftwareRecommendListener = new SoftwareRecommendListener() {

        @Override
        public void onLoad(List<SoftwareRecommendItemVo> voList) {
            // The stored list is drawn only while no non-empty network list has been drawn.
            if (!mNetworkTop4Shown) {
                printTop4RecommendToUi(voList);
            }
        }
    };

    /**
     * 初始化软件推荐View
     */
    private void initSofwarRecommendView() {
        LogUtil.d(TAG, "initSofwarRecommendView");
        SoftwareRecommendLoader loader = SoftwareRecommendLoader.getInstance();
        // Shows the stored list first, then refreshes from the network if allowed. A stored list
        // that arrives after a non-empty network list is not shown over it.
        loader.loadFromDb(mDbSoftwareRecommendListener, getApplicationContext(), true);

        if (NetworkHelpers.isNetworkAvailable(mContext)) {
            PreferencesController pc = PreferencesController.getPreferences(TingApplication
                    .getAppContext());
            // 如流量检查服务开启，且当前网络类型为移动网络
            if (!pc.getOnlyUseWifi()
                    || !NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
                loader.load(mSoftwareRecommendListener, getApplicationContext(), true);
            }
        }

        mSoftwareRmdMore = (ViewGroup) findViewById(R.id.software_recommend_more);
        mSoftwareRmdMore.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingActivity.this, SoftwareRecommendActivity.class);
                startActivity(i);
            }
        });

    }

    private void printTop4RecommendToUi(List<SoftwareRecommendItemVo> voList) {
        // A null or empty list changes nothing, so an empty network reply keeps whatever the
        // stored list drew.
        if (voList != null && voList.size() != 0) {
            SoftwareRecommendTop4Adapter adapter = new SoftwareRecommendTop4Adapter(mContext);
            adapter.setActivity(this);// 传入activity供InstallAPK处理
            adapter.setListItems(voList);
            // The layout is found on the first non-empty list and cleared on later ones, so a
            // second list replaces the first rather than adding to it.
            if (mSoftwareRecommendListLayout != null) {
                mSoftwareRecommendListLayout.removeAllViewsInLayout();
            } else {
                mSoftwareRecommendListLayout = (LinearLayout) findViewById(R.id.software_recommend_list);
            }
            for (int i = 0; i < adapter.getCount(); i++) {
                // Views are built straight from the adapter, with no convert view or parent, one
                // for each item the adapter reports.
                View view = adapter.getView(i, null, null);
                mSoftwareRecommendListLayout.addView(view);
            }
        }
    }

    private void initTestView() {
        mTestLayout = (LinearLayout) findViewById(R.id.test_layout);
        // The test panel appears only in debug mode while the QA test lock is off.
        if (Config.DEBUG_MODE && !TestEnvironmentUtil.QATEST_LOCK) {
            mTestLayout.setVisibility(View.VISIBLE);
            mQATestView = (TextView) findViewById(R.id.qa_textview);
            mQATestView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    TestEnvironmentUtil.tryQaTest(1);
                }
            });

            mOnlineTestView = (TextView) findViewById(R.id.online_textview);
            mOnlineTestView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    TestEnvironmentUtil.tryQaTest(2);
                }
            });

            mPushTestView = (TextView) findViewById(R.id.push_textview);
            mPushTestView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    TestEnvironmentUtil.tryQaTest(3);
                }
            });

            mQAUnuaualTestView = (TextView) findViewById(R.id.qa_unusual_data_textview);
            mQAUnuaualTestView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    TestEnvironmentUtil.tryQaTest(4);
                }
            });

            mRDTestView = (TextView) findViewById(R.id.rd_textview);
            mRDTestView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    final EditText editText = new EditText(mContext);
                    new AlertDialog.Builder(mContext).setTitle("请输入端口号")
                            .setIcon(android.R.drawable.ic_dialog_info).setView(editText)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Any failure while handling the entered port is caught and
                                    // printed, so the dialog click can't crash the screen.
                                    try {
                                        String port = editText.getText().toString();
                                        TestEnvironmentUtil.tryRDTest(port);
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).setNegativeButton("取消", null).show();
                }
            });

        } else {
            mTestLayout.setVisibility(View.GONE);
        }
    }

    private void initAboutView() {
        mAbout = (ViewGroup) findViewById(R.id.about_sofware);
        mAbout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingActivity.this, AboutActivity.class);
                startActivity(i);
            }
        });
    }

    private void initHeadSetView() {
        // Headset control row, using the same stored-value flip as the wifi row.
        headSetLayout = (SettingItemIconView) findViewById(R.id.headset_layout);
        headSetLayout.setVisibility(View.VISIBLE);
        boolean hasOpen = mSp.hasOpenHeadSet();
        headSetLayout.setIsSelect(hasOpen);
        headSetLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSp != null && headSetLayout != null) {
                    boolean isSelect = mSp.hasOpenHeadSet();
                    mSp.setOpenHeadset(!isSelect);
                    headSetLayout.setIsSelect(!isSelect);
                }
            }
        });
    }

    private void initAutoCloseView() {
        sleepSet = findViewById(R.id.sleep_set);
        sleepLine = findViewById(R.id.sleep_set_line);
        sleepCheck = (ToggleButton) findViewById(R.id.sleep_check);
        seekBar = (SeekBar) findViewById(R.id.seek_bar_progress);
        sleeptimeleft = (TextView) findViewById(R.id.sleeptimeleft);
        long autoTime = PreferencesController.getInstance().getAutoClosetime();
        // A positive stored time means the timer is on: the switch is checked and the slider and
        // divider are shown. Otherwise the switch is off and -1 is stored to mark the timer as
        // closed.
        if (autoTime > 0) {
            sleepCheck.setChecked(true);
            sleepSet.setVisibility(View.VISIBLE);
            sleepLine.setVisibility(View.VISIBLE);
        } else {
            sleepCheck.setChecked(false);
            sleepSet.setVisibility(View.GONE);
            sleepLine.setVisibility(View.GONE);
            PreferencesController.getInstance().setAutoClosetime(-1);
        }
        // With the timer off, the slider starts at the last used time. For example, stored 0 and
        // last 30 put the slider at 30 while the timer stays off.
        if (autoTime <= 0) {
            autoTime = PreferencesController.getInstance().getLastSleepTime();
        }
        seekBar.setProgress(Long.valueOf(autoTime).intValue());
        // The listener is attached after setProgress, so restoring the slider position doesn't
        // write a close time.
        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the slider at 0 turns the timer off. onProgressChanged has already
                // stored 0, which this branch overwrites with -1.
                if (seekBar.getProgress() == 0) {
                    PreferencesController.getInstance().setAutoClosetime(-1);
                    sleepCheck.setChecked(false);
                    sleepSet.setVisibility(View.GONE);
                    sleepLine.setVisibility(View.GONE);
                    ToastUtils.showShortToast(SettingActivity.this, "定时功能已关闭");
                    setSleepText(0);
                    PreferencesController.getInstance().setAutoClosetime(-1);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every slider movement is stored at once as the new close time, whether or not it
                // came from the user.
                PreferencesController.getInstance().setAutoClosetime(progress);
            }
        });
        sleepCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtil.d(TAG, "sleep check, isChecked=" + isChecked + "|"
                        + sleepCheck.isChecked());
                // setChecked with the current state doesn't re-enter this listener. Switching off
                // stores -1 and clears the label. Switching on shows the slider and stores its
                // position unless it sits at 0.
                if (!isChecked) {
                    sleepCheck.setChecked(isChecked);
                    sleepSet.setVisibility(View.GONE);
                    sleepLine.setVisibility(View.GONE);
                    PreferencesController.getInstance().setAutoClosetime(-1);
                    ToastUtils.showShortToast(SettingActivity.this, "定时功能已关闭");
                    setSleepText(-1);
                } else {
                    sleepCheck.setChecked(isChecked);
                    sleepSet.setVisibility(View.VISIBLE);
                    sleepLine.setVisibility(View.VISIBLE);
                    int closeTime = seekBar.getProgress();
                    if (closeTime != 0) {
                        PreferencesController.getInstance().setAutoClosetime(closeTime);
                    }
                }
            }
        });
        // Starts the label refresh loop in mHandler2; each onStart calls this again.
        mHandler2.sendEmptyMessage(0);
    }

    /**
     * Handler created with the activity on the main thread. Code 2 runs handleLogout with arg2,
     * and MSG_SHOW_OPACTIVITY redraws the activity row from mOPActivity.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    // Logout
                    handleLogout(msg.arg2);
                    break;
                case MSG_SHOW_OPACTIVITY: {
                    // 容错需要 运营活动会判断活动是否开启 参数若为null以及null.isAvailable()会抛出异常
                    refreshOPActivityView(mOPActivity == null ? null : mOPActivity.mUrl);
                }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Updates the screen after logout: the high-quality strategy is switched off if it was on, a
     * toast is shown, and the login title is reset so it opens the login view.
     */
    private void handleLogout(int failType) {
        if (mSp.getHighQualityStrategy()) {
            mSp.setHighQualityStrategy(false);
        }
        ToastUtils.showShortToast(this, "已经登出");

        mLoginTitle.setText("登录");
        mLoginTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginHelper.getInstance(mContext).showLoginView((Activity) mContext);

            }
        });

    }

    private void refreshPushService() {
    }

    private void loginOut() {
        refreshPushService();
        // System builds reset the account proxy and let LoginHelper handle the logout. Other
        // builds queue message 2 and then call logout(false).
        if (TingApplication.isBaiduSystem()) {
            mBaiduAccountProxy.setAccount("com.baidu");
            LoginHelper.getInstance(this).handleLogoutInfo();
        } else {
            // logout: message 2 triggers handleLogout
            mHandler.sendMessage(mHandler.obtainMessage(2, 0, 0, null));
            // When loginOut runs on the main thread, the queued message is handled only after
            // logout(false) has returned.
            LoginHelper lh = LoginHelper.getInstance(this);
            lh.logout(false);
        }
    }

    /**
     * Update check. onPreExecute shows the loading dialog, doInBackground asks for a new version,
     * and onPostExecute shows either an update dialog or a latest-version toast.
     */
    private class BackgroundTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialogLoading("正在检查更新...");
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            // 检查是否有新版本
            LogUtil.d("TingMp3", "+++BackgroundTask thread starting,");

            // -1 is returned when no update info came back. onPostExecute doesn't use this value
            // and reads mCheckVersionInfo instead.
            int status = -1;
            mCheckVersionInfo = UpdateHelper.checkNewVersion(getApplicationContext(), false);
            if (mCheckVersionInfo != null) {
                status = mCheckVersionInfo.getUpdateType();
            } else {
                // With no info, the stored new-version flag is cleared, so the row icon is hidden
                // on the next build.
                PreferencesController.getPreferences(
                        getApplicationContext()).setHasNewVersion(false);
            }

            return status;
        }

        @Override
        protected void onPostExecute(Integer result) {
            unshowDialogLoading();

            if (mCheckVersionInfo != null && mCheckVersionInfo.hasNewVersion()) {

                // A non-empty path means the package was already downloaded, and the dialog is
                // given that path; otherwise the dialog is built without one.
                String apkpath = UpdateHelper.getAlreadyDownloadApkPath(SettingActivity.this,
                        mCheckVersionInfo);
                if (!StringUtils.isEmpty(apkpath)) {
                    new UpdateNotificationDialog(SettingActivity.this, mCheckVersionInfo, apkpath,
                            false).show();
                } else {
                    new UpdateNotificationDialog(SettingActivity.this, mCheckVersionInfo, false)
                            .show();
                }
            } else {
                // 弹确认框显示当前为最新版本
                Toast.makeText(SettingActivity.this, "^_^当前是最新版本", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void unshowDialogLoading() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }

    private void showDialogLoading(String message) {
        if (mLoadingDialog == null)
            mLoadingDialog = new LoadingDialog(this, message);
        mLoadingDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 添加需要在此加判断，不然正常点击了条目，会回到此方法

        switch (requestCode) {
            case ACTIVITY_FOR_LOGOUT_RESULT:
                if (RESULT_OK == resultCode) {
                    loginOut();
                }
                break;
            // The PC sync screen. If it returns the same code as its result, settings closes too.
            case PCSyncActivity.REQUEST_CODE_SHOWLOCALLIST: {
                LogUtil.v("dev_user", "resultCode: " + requestCode);
                if (resultCode == PCSyncActivity.REQUEST_CODE_SHOWLOCALLIST) {
                    finish();
                }
            }
                break;
            case 4:
                if (RESULT_OK == resultCode && !mBoolean) {
                    mTextViewChk.setText(R.string.setting_open);
                    mSp.setHighQualityStrategy(!mBoolean);
                    mCheckBox.setChecked(!mBoolean);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 检测SD卡的状态
     */
    private boolean checkSdCard() {
        // Shared or unmounted storage shows an unavailable toast and returns false. Removed
        // storage shows a removed toast and returns false. Any other state returns true, so
        // MEDIA_MOUNTED_READ_ONLY passes.
        boolean ret = true;
        String status = Environment.getExternalStorageState();
        // 先检测手机是否正确插入了SD卡
        if (!status.equals(android.os.Environment.MEDIA_SHARED)
                && !status.equals(android.os.Environment.MEDIA_UNMOUNTED)) {

            if (status.equals(android.os.Environment.MEDIA_REMOVED)) {
                Toast.makeText(this, "很抱歉，SDCARD已移除", Toast.LENGTH_SHORT).show();
                ret = false;
            }
        } else {
            Toast.makeText(this, "很抱歉，SDCARD不可用", Toast.LENGTH_SHORT).show();
            ret = false;
        }

        return ret;
    }

    /**
     * Formats minutes as the number followed by :00, so 25 becomes 25:00; zero or a negative value
     * gives an empty label.
     */
    private void setSleepText(long time) {
        String timeStr = "";
        if (time > 0) {
            timeStr = new StringBuilder(String.valueOf(String.valueOf(time))).append(":00")
                    .toString();
        }
        sleeptimeleft.setText(timeStr);
    }

    private void initExitView() {
        mExit = findViewById(R.id.exit);
        mExit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Quitting goes through the main screen's instance; when there is none, the tap
                // does nothing.
                UIMain uiMain = UIMain.getUIMain();
                if (uiMain != null) {
                    uiMain.doQuitApp();
                }
            }
        });
    }

    /**
     * 添加插件设置项容器
     */
    private void initPrefView() {
        mPrefContainerHeader = (ViewGroup) findViewById(R.id.layout_pref_setting_header);
        mPrefContainer = (ViewGroup) findViewById(R.id.layout_pref_setting);
        mPrefContainerHeaderImg = (ImageView) findViewById(R.id.pref_setting_header_icon);
        mPrefContainerHeaderName = (TextView) findViewById(R.id.pref_setting_header_title);
        // Restores the last expanded state across the rebuilds that run on each onStart.
        if (isPrefOpen) {
            openPref();

        } else {
            closePref();
        }

        mPrefContainerHeader.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mPrefContainer != null) {
                    // The container's visibility, not isPrefOpen, decides which way to toggle; the
                    // flag is then updated to match.
                    if (mPrefContainer.getVisibility() == View.VISIBLE) {
                        closePref();
                        isPrefOpen = false;
                    } else {
                        openPref();
                        isPrefOpen = true;
                    }
                }
            }
        });

    }

    /**
     * Expanded look: the container is visible, with an up arrow, the music background and the
     * mini-bar title colour.
     */
    private void openPref() {
        mPrefContainer.setVisibility(View.VISIBLE);
        mPrefContainerHeader.setBackgroundResource(R.color.music_background);
        mPrefContainerHeaderImg.setImageResource(R.drawable.bt_up);
        mPrefContainerHeaderName.setTextColor(getResources().getColor(R.color.ui_mini_bar_title));
    }

    /**
     * Collapsed look: the container is gone, with a down arrow, the collapsed header background
     * and the setting title colour.
     */
    private void closePref() {
        mPrefContainer.setVisibility(View.GONE);

        mPrefContainerHeader.setBackgroundResource(R.drawable.bt_local_down_bg);
        mPrefContainerHeaderImg.setImageResource(R.drawable.bt_down);
        mPrefContainerHeaderName.setTextColor(getResources().getColor(R.color.ui_setting_title_color));
    }

}
