package com.baidu.music.logic.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.baidu.music.common.bitmapfun.ImageUtils;
import com.baidu.music.common.player.BaseMusicPlayer;
import com.baidu.music.common.player.MusicPlayer;
import com.baidu.music.common.player.OnlinePlayer;
import com.baidu.music.common.player.Song;
import com.baidu.music.common.sapi.LoginHelper;
import com.baidu.music.common.utils.FlowRateManagement;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.utils.VolumeUtil;
import com.baidu.music.common.utils.handler.CustomHandler;
import com.baidu.music.common.widget.desklyric.lrc.DeskLyricController;
import com.baidu.music.logic.download.DownloadController2;
import com.baidu.music.logic.download.DownloadHelper;
import com.baidu.music.logic.download.DownloadInfo;
import com.baidu.music.logic.download.DownloadNotificationManager;
import com.baidu.music.logic.download.DownloadTask;
import com.baidu.music.logic.favorites.FavoriteController;
import com.baidu.music.logic.loader.image.MusicImageCallback;
import com.baidu.music.logic.loader.image.MusicImageHelper;
import com.baidu.music.logic.loader.image.MusicImageLoader;
import com.baidu.music.logic.loader.lyric.LyricGetRequest;
import com.baidu.music.logic.loader.lyric.LyricGetter;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.log.DeviceInfo;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.Lyric;
import com.baidu.music.logic.model.LyricSentence;
import com.baidu.music.logic.offlinecaching.OfflineCachingController;
import com.baidu.music.logic.playlist.PlayingListManager;
import com.baidu.music.logic.playlist.RadioPlayingListManager;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.logic.radio.RadioController;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.appwidget.WidgetProviderFourToFour;
import com.baidu.music.ui.appwidget.WidgetProviderFourToOne;
import com.baidu.music.ui.setting.FlowAlertActivity;
import com.baidu.music.ui.wirelesscontrol.HeadSetPromptActivity;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Vector;

@SuppressLint("NewApi")
public class MusicPlayService extends Service {
    public static final String TAG = MusicPlayService.class.getSimpleName();

    /**
     * Writes str through LogUtil at debug level only while DEBUG is true; since DEBUG is a
     * constant set to true, every debuginfo call in this class currently logs.
     */
    private static void debuginfo(String str) {
        if (DEBUG) {
            LogUtil.d(TAG, str);
        }
    }

	/**
	 * Key of the string extra read by handleCommand and mCommandIntentReceiver; the CMD_* values
	 * and the appwidget update values are only compared when the intent's action matched none of
	 * the action constants checked before them.
	 */
	public static final String CMDNAME = "command";
	public static final String CMD_PLAY_PAUSE_MEDIABUTTON = "play_or_pause_mediabutton";
	public static final String CMD_NEXT_MEDIABUTTON = "next_mediabutton";
	public static final String CMD_PREVIOUS_MEDIABUTTON = "previcous_mediabutton";
	public static final String CMD_PLAY_PAUSE_WIDGET = "play_or_pause_widget";
	public static final String CMD_NEXT_WIDGET = "next_widget";
	public static final String CMD_PREVIOUS_WIDGET = "previcous_widget";
	public static final String CMD_REPLAY_CURRENT = "replay_current";

    public static final boolean DEBUG = true;

	/**
	 * Both recording actions send mCommandIntentReceiver into its pause branch;
	 * STRING_COMMAND_MUSIC_RECORDING holds the same string as SERVICECMD, so a SERVICECMD
	 * broadcast whose command extra is neither appwidget update value also pauses playback.
	 */
	private static final String INTENT_SOUNDRECORDING = "com.ixderex.mp3.soundrecorder.action.recording";
	private static final String STRING_COMMAND_MUSIC_RECORDING = "com.ixderex.mp3.musicservicecommand";

	/**
	 * Many of the action strings below are passed to notifyChange, which uses the same value as
	 * the broadcast intent's action and as the what argument handed to both widget providers.
	 */
	public static final String PLAYINFO_CHANGED = "com.ixderex.mp3.playinfo_changed";

	public static final String PLAYSTATE_CHANGED = "com.ixderex.mp3.playing_state_changed";

	public static final String PLAYLIST_COMPLETED = "com.ixderex.mp3.playlist_completed";

	public static final String STREAM_OPEN_COMPLETE = "com.ixderex.mp3.stream_open_complete";
	
	public static final String SEEK_COMPLETE = "com.ixderex.mp3.seek.complete";

	public static final String REFRESH_PROGRESSBAR = "com.ixderex.mp3.refresh_progressbar";

	public static final String REFRESH_LIST = "com.ixderex.mp3.refresh_list";

	public static final String REFRESH_IMAGE = "com.ixderex.mp3.refresh_image";

	public static final String REFRESH_LYRIC = "com.ixderex.mp3.refresh_lyric";

    public static final String REFRESH_SEARCH_LRC = "refresh_lrc_search";
	
	public static final String REFRESH_DOWNLOAD = "com.ixderex.mp3.refresh_download";

	public static final String SONGURL_SHOW = "com.ixderex.mp3.refresh_songurl";
	
	public static final String UNSONGURL_SHOW = "com.ixderex.mp3.unrefresh_songurl";
	
	public static final String SHOW_BUFFERING_TEXT = "com.ixderex.mp3.show_buffering_text";
	
	public static final String UNSHOW_BUFFERING_TEXT = "com.ixderex.mp3.unshow_buffering_text";

	public static final String PLAYLIST_QUEUE_CHANGED = "com.ixderex.mp3.playlist_queue_changed";

	public static final String PLAYINFO_STOP = "com.ixderex.mp3.playinfo_stop";

	public static final String EXIT_APP_ACTION = "com.ixderex.mp3.serviceaction.exit";

	public static final String UPDATE_WIDGETVIEW = "com.ixderex.mp3.serviceaction.updatewidgetview";

	public static final String REFRESH_WIDGETS_NOTIFY = "refresh_widgets_notify";

	public static final String MUSIC_DOWNLOADING = "com.ixderex.mp3.music_downLoading";

	public static final String SERVICECMD = "com.ixderex.mp3.musicservicecommand";

	public static final String SCAN_FINISH = "com.ixderex.mp3.scan_finish";

	public static final String SHOW_FAV_LOGIN_DIALOG = "com.ixderex.mp3.show_fav_login_dialog";

	public static final String SHOW_LOGIN_DIALOG = "com.ixderex.mp3.show_login_dialog";

	public static final String SHOW_MOBILE_NETWORK_DIALOG = "com.ixderex.mp3.show_mobile_network_dialog";

	public static final String SHOW_RADIO_FAV_LOGIN_DIALOG = "com.ixderex.mp3.show_radio_fav_login_dialog";

	public static final String RAIDO_CHANNELNAME_CHANGE = "com.ixderex.mp3.radio.channelname.change";

	public static final String UNKNOWN_STRING = "<unknown>";

	public static final long MIN_AUDIO_DURITION = 1 * 1000;

	public static final String NOTIFY_ARTISTNAME = "notify_artistname";

	public static final String NOTIFY_AUDIONAME = "notify_audioname";

	public static final String NOTIFY_ID = "notify_id";

	public static final String NOTIFY_PLAYLIST_LENGTH = "notify_playlist_length";

	public static final String SERVICE_DESTROYED = "com.ixderex.mp3.action.SERVICE_DESTROYED";

	/**
	 * Message codes only need to differ within one handler: RELEASE_WAKELOCK, FADEIN,
	 * FADE_IN_VOLUME_WHEN_DUCK, PLAY_ONLINE_ERROR and MSG_INIT are handled by mMediaplayerHandler,
	 * while the MSG_PLAY_* family, MSG_STOP_PLAY, MSG_PLAY, MSG_PAUSE, MSG_STOP_SERVICE and
	 * MSG_INIT are handled by mHandler. For example 10 is MSG_STOP_PLAY on mHandler but
	 * PLAY_ONLINE_ERROR on mMediaplayerHandler, and MSG_INIT means a list load on mHandler but a
	 * widget refresh on mMediaplayerHandler.
	 */
	private static final int RELEASE_WAKELOCK = 2;

	private static final int MSG_PLAY_CURRENT = 1;
	private static final int MSG_PLAY_NEXT = 2;
	private static final int MSG_PLAY_PREVIOUS = 3;

	private static final int MSG_STOP_SERVICE = 4;

	private static final int MSG_PLAY_RADIO = 5;
	private static final int MSG_PLAY_AT_POSITION = 6;
	private static final int MSG_PLAY_FROM_WIDGET = 7;
	private static final int MSG_PLAY_NEXT_FROM_WIDGET = 8;
	private static final int MSG_PLAY_PREVIOUS_FROM_WIDGET = 9;

	private static final int REFRESH_WIDGET = 11;

	private static final int MSG_STOP_PLAY = 10;
	private static final int PLAY_ONLINE_ERROR = 10;

	private static final int MSG_INIT = 11;

	private static final int MSG_PLAY = 12;
	private static final int MSG_PAUSE = 13;

	private static final int AUDIO_ENDED = 1;

	private static final int MEDIA_SERVER_DIED = 3;

	public static final int PLAYBACKSERVICE_STATUS = 1;

	private static final int NETWORK_MOBILE = 2;

	private static final int NETWORK_WIFI = 1;

	private static final int NETWORK_NULL = 0;

	public static int SHUFFLE_PLAY_MODE = -1;
	public static int ALL_PLAY_MODE = -2;
	public static int SINGLE_PLAY_MODE = 0;

	/**
	 * Static flag set true by onCreate, handleCommand and playImpl, and cleared by onDestroy and
	 * by onUnbind when it stops the service; getServiceState and the binder expose it, and
	 * setServiceState lets clients overwrite it.
	 */
	public static boolean isServiceCreate = false;

	private static boolean isUnMountPause = false;

	public static String LOCAL_FROM = null;

	/**
	 * isErrorToNext stops auto-advancing after this many consecutive playback errors;
	 * mFailedCounter is reset to 0 by onPrepared, playCurrent and playRadioChannel.
	 */
	private final int MAX_FAIL_COUNT = 20;

	private MusicPlayer mPlayer;
	private PlayingListManager mPlayingListManager;
	/**
	 * Song currently loaded into the player; playSong, resetPlayer, playImpl and
	 * initPlayingListManager replace it, and the getters, notification, lyric and download state
	 * all read it. When it is null the name getters return "", the id getters return -1 and the
	 * notification is taken down.
	 */
	private Song mCurrentSong;
	/**
	 * Track name, artist name and requested-play flag used for the last notification build;
	 * doUpDateNotication compares new values against these and skips the rebuild when nothing
	 * changed and it is not forced.
	 */
	private boolean mLastIsPlaying;
	private String mLastArtistName;
	private String mLastSongName;
	/**
	 * Set while a phone call interrupts playback and cleared when the call ends and fade-in
	 * starts; onUnbind also refuses to stop the service while it is true.
	 */
	private boolean mResumeAfterCall;
	private boolean mIsRecentlyPlay = true;

	/**
	 * Static so isPlayRadio can be called without an instance; true selects the radio path in
	 * playNextImpl, playPreviousImpl and isEmptyPlayList and makes isErrorToNext always advance.
	 * playRadioChannelImpl sets it and playCurrentImpl clears it.
	 */
	private static boolean mIsPlayingRadio = false;
	/**
	 * Set by seek and consumed by mOnSeekCompleteListener, which resumes playback after the seek
	 * only when it was true; it is cleared after every seek completion.
	 */
	private static boolean mIsNeedPlay = false;

	/**
	 * Used both as a lock and as a flag holder: playSong sets the flag and broadcasts
	 * SHOW_BUFFERING_TEXT, and the first positive buffering update clears it and broadcasts
	 * UNSHOW_BUFFERING_TEXT.
	 */
	private BufferingTextShown mBufferingTextShown = new BufferingTextShown();

	private int mFailedCounter;

	/**
	 * Component of MediaButtonIntentReceiver registered with AudioManager from API 8 on; onCreate
	 * registers it, regaining audio focus registers it again, and onDestroy unregisters it.
	 */
	private ComponentName mbCN;

	private String mPathToPlay;
	/**
	 * Every message here rebuilds the notification without forcing; updateNotification drops any
	 * pending message and posts a new one 600 ms later, so a burst of notifyChange calls collapses
	 * into a single rebuild 600 ms after the last one.
	 */
	private Handler mNotificationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			doUpDateNotication(false);
		}
	};

	/**
	 * Start id of the latest onStartCommand; onUnbind passes it to stopSelf(int), which stops the
	 * service only if no newer start request has arrived since.
	 */
	private int mServiceStartId = -1;
	private Vector<Integer> mHistory = new Vector<Integer>();

	private AudioManager mAudioManager;

	private LyricGetter mLyricGetter;

	LogController mLogController;

	private BroadcastReceiver mMediaButtonReceiver = new MediaButtonIntentReceiver();

	private MusicSensorListener mSensorListener;

	private LocalController mLocalController;
	private OfflineCachingController mOfflineCachingController;
	private RadioPlayingListManager mRadioPlayingListManager;
	private PreferencesController mPreferencesController;
	private DownloadController2 mDownloadController;

	/**
	 * Partial wake lock created in onCreate with reference counting turned off, so one release
	 * frees it however many times acquire was called; acquireWakeLock and releaseWakeLock check
	 * isHeld first.
	 */
	private PowerManager.WakeLock mWakeLock;
	private WidgetProviderFourToFour mAppWidgetProvider = WidgetProviderFourToFour
			.getInstance();
	private WidgetProviderFourToOne mAppWidget4to1Provider = WidgetProviderFourToOne
			.getInstance();

	/**
	 * Play model saved into mLastPlayModel when storage is unmounted or ejected, and restored from
	 * it when storage is mounted again; -1 in mLastPlayModel means nothing was saved.
	 */
	private int mPlayModel = PLAY_MODEL_LOCAL;
	public static final int PLAY_MODEL_LOCAL = 0;
	public static final int PLAY_MODEL_ONLINE = 1;
	public static final int PLAY_MODEL_STREAM = 2;

	private int mLastPlayModel = -1;

	public static final int STATE_DOWNLOADED = 3;
	public static final int STATE_DOWNLOADING = 2;
	public static final int STATE_DOWNLOAD_NULL = 1;
	public static final int STATE_DOWNLOAD_ERROR = 4;
	public static final int STATE_DOWNLOAD_DISABLE = 0;
	public static final int STATE_FILE_EXIST = 5;
	public static final int STATE_FAVRITE_DEL = 3;
	public static final int STATE_FAVRITE_ADD = 2;
	public static final int STATE_FAVRITE_NULL = 1;
	public static final int STATE_FAVRITE_DISABLE = 0;
	/**
	 * Array queue with an explicit length and current index, separate from PlayingListManager:
	 * getQueue copies it, removeAudio and removeAudiosInternal edit it, closeExternalStorageFiles
	 * empties it, and notifyChange reports mPlayListLen in every broadcast.
	 */
	private long[] mPlayList = null;
	private int mPlayListLen = 0;
	private int mPlayPos = -1;

	/**
	 * Requested playback state, which can differ from mPlayer.isPlaying() while a stream is still
	 * buffering; playSong, playImpl and the radio resume set PLAY, pauseImpl sets PAUSE, stopImpl
	 * sets STOP, and unmount and onDestroy set IDLE.
	 */
	private int mPlayingState = PLAYING_STATE_IDLE;
	private static final int PLAYING_STATE_IDLE = 0;
	private static final int PLAYING_STATE_PLAY = 1;
	private static final int PLAYING_STATE_PAUSE = 2;
	private static final int PLAYING_STATE_STOP = 3;
	public static final String NEXT_ACTION = "com.ixderex.mp3.serviceaction.next";
	public static final String PREVIOUS_ACTION = "com.ixderex.mp3.serviceaction.previous";
	public static final String TOGGLEPAUSE_ACTION = "com.ixderex.mp3.serviceaction.togglepause";
	public static final String PAUSE_ACTION = "com.ixderex.mp3.serviceaction.pause";
	/**
	 * Last accelerometer sample and its time, shared with MusicSensorListener; the listener
	 * compares each new sample against these to estimate shake speed.
	 */
	private float last_x = 0, last_y = 0, last_z = 0;
	private long lastUpdate = 0;
	private boolean shakeDone = false;
	private boolean mOneShot = false;

	private int mNetworkType = NETWORK_NULL;
	/**
	 * Stream volume saved before a phone call, on duck-free pause for a call, or by mute; the
	 * FADEIN loop climbs back to it and unmute restores it, so all three features share this one
	 * value.
	 */
	private int mPreviousVolume = 0;
	boolean mServiceInUse = false;
	/**
	 * True while external storage is mounted; playImpl refuses to play without it, getLyricState
	 * and getDownloadState report nothing available, and PLAY_ONLINE_ERROR picks its storage toast
	 * from it.
	 */
	private boolean mMediaMounted = false;
	/**
	 * Lets showUseMobileNetworkHint show its hint once per service instance; the first call clears
	 * it.
	 */
	private boolean mShowHintOnMobile = true;

	public static final String CHECK_MUSIC_PLAYER = "com.ixderex.mp3.check_player";

	/**
	 * Parameter lists for looking up startForeground, stopForeground and setForeground by
	 * reflection in createForegroundSwitch; the matching argument arrays are reused and refilled
	 * on every start or stop call.
	 */
	private static final Class<?>[] mSetForegroundSignature = new Class[] { boolean.class };
	private static final Class<?>[] mStartForegroundSignature = new Class[] {
			int.class, Notification.class };
	private static final Class<?>[] mStopForegroundSignature = new Class[] { boolean.class };

	private Method mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

	/**
	 * Makes checkSongAvailable show the wifi-only toast once per service instance, however many
	 * songs are skipped.
	 */
	private boolean isshow_toast = true;

	/**
	 * Sleep-timer alarm: initAutoCloseReciever builds the pending broadcast, onSleepTimeChanged
	 * cancels and reschedules it, and onDestroy cancels it.
	 */
	AlarmManager mAlarmManager;
	PendingIntent mAlarmPendingIntent;

	public static final int PLAYLIST_TYPE_LOCAL = 0;

	private BroadcastReceiver mUnmountReceiver = null;

	boolean isUserSearch;

	/**
	 * Lines of the last accepted lyric, refilled by mLyricGetCb; getLyricSentences, getFromTimes
	 * and getToTimes all index into this list.
	 */
	private ArrayList<LyricSentence> mSentences = new ArrayList<LyricSentence>();

	/**
	 * Static list of remote callbacks filled through the binder's registerCallback and
	 * unregisterCallback; RemoteCallbackList drops entries whose process dies.
	 */
	private static final RemoteCallbackList<IMusicPlayCallback> mCBacks = new RemoteCallbackList<IMusicPlayCallback>();

	private static final int FADEIN = 4;
	/**
	 * Both ringing and off-hook remember whether playback should resume, save the current volume
	 * and pause; the OR keeps the flag true across ringing followed by answering, when playback is
	 * already paused. Example: ringing while playing sets the flag, answering leaves it true, and
	 * hanging up (idle) starts the fade-in and clears it.
	 */
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				mResumeAfterCall = (isPlaying() || mResumeAfterCall);
				mPreviousVolume = VolumeUtil
						.getStreamVolume(getApplicationContext());
				pause();
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				mResumeAfterCall = (isPlaying() || mResumeAfterCall);
				mPreviousVolume = VolumeUtil
						.getStreamVolume(getApplicationContext());
				pause();
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				if (mResumeAfterCall) {
					startAndFadeIn();
					mResumeAfterCall = false;
				}
			}
		}
	};


	/**
	 * Created in the constructor; onBind returns it to every client.
	 */
	private final IBinder mBinder;

	public static final int PLAYLIST_TYPE_ONLINE = 1;
	public static final int PLAYLIST_TYPE_MYFAV = 2;
	public static final int PLAYLIST_TYPE_SEARCH = 3;
	public static final int PLAYLIST_TYPE_ONESHOT = 4;
	public static final int PLAYLIST_TYPE_RADIO = 5;

	private BroadcastReceiver mCommandIntentReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cmd = intent.getStringExtra(CMDNAME);
			if (DEBUG) {
				debuginfo("+++Receiver,action:" + action + ",cmd:" + cmd);
			}

			// Actions are compared before the command extra, so an intent whose action matches one
			// of these never reaches the appwidget or recording branches below.
			if (UPDATE_WIDGETVIEW.equals(action)) {
				notifyChange(PLAYINFO_CHANGED);
			} else if (NEXT_ACTION.equals(action)) {
				playNext(0);
			} else if (PREVIOUS_ACTION.equals(action)) {
				playPrevious();
			} else if (TOGGLEPAUSE_ACTION.equals(action)) {
				if (isPlaying()) {
					pause();
				} else {
					play();
				}
			} else if (PAUSE_ACTION.equals(action)) {
				pause();
			} else if(EXIT_APP_ACTION.equals(action)) {
			    quitApp();
			} else if ("appwidgetupdate".equals(cmd)) {
				int appWidgetIds[] = intent
						.getIntArrayExtra("appWidgetIds");
				mAppWidgetProvider.performAllUpdate(
						MusicPlayService.this,
						appWidgetIds,
						isEmptyPlayList(), true);
			} else if ("appwidgetupdate1".equals(cmd)) {
				int appWidgetIds[] = intent
						.getIntArrayExtra("appWidgetIds");
				mAppWidget4to1Provider.performAllUpdate(
						MusicPlayService.this,
						appWidgetIds,
						isEmptyPlayList(), true);
			} else if (STRING_COMMAND_MUSIC_RECORDING.equals(action) ||
					INTENT_SOUNDRECORDING.equals(action)) {
				Log.v("musicplayservice", "--- receiver ---" + action);
				pause();
			}  else if (REFRESH_WIDGETS_NOTIFY.equals(action)) {
				updateWidgets(REFRESH_IMAGE, false);
				updateWidgets(REFRESH_LYRIC, false);
				Log.e(TAG, ">>>>>REFRESH_WIDGETS_NOTIFY");
				updateNotification();
			} else if (REFRESH_SEARCH_LRC.equals(action)) {
			    loadMusicLyric(false, false);
			}
		}
	};

	/**
	 * Set when audio focus is lost or an alarm-coded change arrives while playing; regaining focus
	 * resumes only when this is true and the service is paused, so a pause the user made is not
	 * undone by a focus gain.
	 */
	private boolean isLossAudioFocus = false;
	/**
	 * Created when the service object is constructed; it handles the fade-in loop, duck volume
	 * steps, wake-lock release, online error toasts and the once-a-second widget refresh.
	 */
	private Handler mMediaplayerHandler = new Handler() {
		int mCurrentVolume = 100;
		boolean mFadeInPlayRequested = false;

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// FADEIN runs as a 10 ms polling loop. If nothing is playing and no fade-in play was
			// requested yet, it sets the volume to 0, requests play and polls again; once the
			// player is playing, each tick raises the volume by one step until it reaches
			// mPreviousVolume.
			case FADEIN:
				if (!isPlaying()) {
					if (!mFadeInPlayRequested) {
						mFadeInPlayRequested = true;
						mCurrentVolume = 0;

						VolumeUtil.setStreamVolume(getApplicationContext(),
								mCurrentVolume);
						play();
						mMediaplayerHandler.sendEmptyMessageDelayed(FADEIN, 10);
					} else if (mHandler.hasMessages(MSG_PLAY) || isRequestPlaying()) {
						mMediaplayerHandler.sendEmptyMessageDelayed(FADEIN, 10);
					} else {
						mFadeInPlayRequested = false;
						VolumeUtil.setStreamVolume(getApplicationContext(),
								mPreviousVolume);
					}
				} else {
					mFadeInPlayRequested = false;
					// The step is 1 below a saved volume of 10, otherwise a tenth of it by integer
					// division. Example: mPreviousVolume 20 gives a step of 2, so the volume goes
					// 2, 4, … 20 over ten ticks and the loop stops once it is no longer below 20.
					if (mPreviousVolume < 10) {
						mCurrentVolume = mCurrentVolume + 1;
					} else {
						mCurrentVolume = mCurrentVolume + (mPreviousVolume / 10);
					}

					VolumeUtil.setStreamVolume(getApplicationContext(),
							mCurrentVolume);
					if (mCurrentVolume < mPreviousVolume) {
						mMediaplayerHandler.sendEmptyMessageDelayed(FADEIN, 10);
					}
				}

				break;

			// Sets the music stream directly to arg1 with no flags, so no volume UI appears;
			// startFadeInVolume posts one of these per step.
			case FADE_IN_VOLUME_WHEN_DUCK:
				AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
				am.setStreamVolume(AudioManager.STREAM_MUSIC, msg.arg1, 0);

				break;
			case RELEASE_WAKELOCK:
				releaseWakeLock();
				break;

			// Runs on mMediaplayerHandler so the toasts appear on its thread; onError removes any
			// pending error first, so only the latest code is shown.
			case PLAY_ONLINE_ERROR:

				int errorcode = msg.arg1;
				debuginfo("+++PLAY_ONLINE_ERROR,error:" + errorcode);
				// Storage errors show one of two long toasts, chosen by whether storage is
				// currently mounted.
				if (errorcode == OnlinePlayer.ERROR_NO_SPACE
						|| errorcode == OnlinePlayer.ERROR_PARTIAL) {
					if (mMediaMounted) {
						showLongToast("SDCARD卡空间不足，暂停播放.");
					} else {
						showLongToast("很抱歉，SDCARD卡不可用.");
					}
				} else if (errorcode == OnlinePlayer.ERROR_FORBIDDEN
						|| errorcode == OnlinePlayer.ERROR_UNAVAILABLE
						|| errorcode == OnlinePlayer.ERROR_INTERNAL) {
					showLongToast("服务器开小差了，自动播放下一首");
				} else if (errorcode == OnlinePlayer.ERROR_HTTP_DATA_ERROR) {
					if (isNetworkAvailable(MusicPlayService.this)) {
						showLongToast("网络不给力，自动下一首");
					}
				} else if (errorcode == OnlinePlayer.ERROR_OVER_FLOWRATE) {
					pause();
				}

				break;

			// refreshWidget posts MSG_INIT to this handler again one second later while music is
			// playing, so this case keeps the widgets ticking during playback.
			case MSG_INIT:
				refreshWidget();
				break;
			default:
				break;
			}
		}
	};

	public static boolean mWidgetFourByFour = true;
	public static boolean mWidgetFourByOne = true;
	public static boolean mWidgetFourByTwo = true;


	/**
	 * The binder stub keeps only a weak reference to this service.
	 */
	public MusicPlayService() {
		mBinder = new ServiceStub(this);
	}

	/**
	 * Detects shakes from accelerometer samples and skips to the next song while music is playing;
	 * it is registered by enableShake and removed by disableShake according to the shake
	 * preference.
	 */
	public class MusicSensorListener implements SensorEventListener {

		private static final int SHAKE_THRESHOLD = 1500;
		private boolean doingNext = false;
		private boolean isCheckShake = true;

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		long mLastShakeTime = 0;

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				if (!isPlaying()) {
					return;
				}
				long curTime = System.currentTimeMillis();
				// Samples closer than 100 ms to the previous one are ignored. On the first sample
				// lastUpdate is 0, so diffTime is the whole clock value and the computed speed is
				// near zero.
				if ((curTime - lastUpdate) >= 100) {
					long diffTime = (curTime - lastUpdate);
					lastUpdate = curTime;
					long time = System.currentTimeMillis() - mLastShakeTime;
					// After a shake, checking stays off until a sample arrives more than one
					// second later, which turns it back on.
					if (doingNext && time > 1000) {
						isCheckShake = true;
						doingNext = false;
					}
					if (!shakeDone) {
						if (isCheckShake) {
							float x = event.values[SensorManager.DATA_X];
							float y = event.values[SensorManager.DATA_Y];
							float z = event.values[SensorManager.DATA_Z];
							// Speed is the change in the sum of the three axes scaled by 10000 per
							// elapsed millisecond. Example: a sum change of 20 over 100 ms gives
							// 20 × 10000 / 100 = 2000, above the 1500 threshold, so the next song
							// is requested if the last shake was over a second ago.
							float speed = Math.abs(x + y + z - last_x - last_y
									- last_z)
									* 10000.0F / diffTime;
							LogUtil.d(TAG, "onSensorChanged, speed=" + speed);
							if (speed > SHAKE_THRESHOLD && time > 1000) {
								shakeDone = true;
								playNext(0);
								doingNext = true;
								isCheckShake = false;
								mLastShakeTime = System.currentTimeMillis();
								// A fresh LogController replaces mLogController, and the shake is
								// logged as a list click only while the array queue is non-empty.
								mLogController = LogController
										.createInstance(MusicPlayService.this);
								if (mPlayListLen > 0) {
									mLogController.pvListClicked("shakem");
								}
								shakeDone = false;
							}
							last_x = x;
							last_y = y;
							last_z = z;
						}
					}
				}
			}
		}
	}

	/**
	 * Only starts the FADEIN loop; that loop itself requests play and raises the volume back to
	 * mPreviousVolume.
	 */
	private void startAndFadeIn() {
		mMediaplayerHandler.sendEmptyMessageDelayed(FADEIN, 10);
	}

	private static final int FADE_IN_VOLUME_WHEN_DUCK = 12;

	/**
	 * Schedules one volume message per step from 1 up to the current music volume, 200 ms apart.
	 * Example: at volume 5 the stream is set to 1, 2, 3, 4 and 5 at 200, 400, 600, 800 and 1000
	 * ms; at volume 0 nothing is scheduled.
	 */
	private void startFadeInVolume() {
		Message msg = null;
		int iStartIndex = 0;
		int iEndIndex = 0;
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

		iStartIndex = 0;
		iEndIndex = currentVolume;

		for (int i = iStartIndex; i < iEndIndex; i++) {
			debuginfo("volume = " + i + "  currentVolume = " + currentVolume);
			msg = mMediaplayerHandler.obtainMessage();
			msg.what = FADE_IN_VOLUME_WHEN_DUCK;
			msg.arg1 = i + 1;

			mMediaplayerHandler.sendMessageDelayed(msg,
					((i - iStartIndex) + 1) * 200);
		}
	}

	/**
	 * Mutable holder so the buffering flag can be guarded by synchronizing on this one object from
	 * playSong and the buffering listener.
	 */
	private class BufferingTextShown {
		private boolean mIsBufferingTextShown = false;
	}

	/**
	 * Stops this service, stops downloads and their notification, then asks the application to
	 * send its log and exit.
	 */
	private void quitApp(){
		stopSelf();
		stopDownload();
		TingApplication.instance().sendLogAndExit();
	}
	
	/**
	 * The download notification is stopped before the download controller quits.
	 */
	private void stopDownload(){
		DownloadNotificationManager mDownNotificationManager = DownloadNotificationManager
				.getInstance(this);
		if(mDownNotificationManager!=null) {
			mDownNotificationManager.stopDownloadNotification();
		}
		DownloadController2.getInstance(getApplicationContext()).quit();
	}

	/**
	 * Runs after a media scan; initPlayingListManager reloads the saved list only when the current
	 * list is empty.
	 */
	private void onScanFinished() {
		initPlayingListManager();
	}
	
	/**
	 * Used while voice search runs; it overwrites mPreviousVolume, the same value the call and
	 * fade-in code restore.
	 */
	private void mute(){
		mPreviousVolume = VolumeUtil.getStreamVolume(getApplicationContext());
		VolumeUtil.setStreamVolume(getApplicationContext(), 0);

	}
	
	private void unmute(){
		VolumeUtil.setStreamVolume(getApplicationContext(),
				mPreviousVolume);
	}
	
	/**
	 * Created by initHandler during onCreate and carries every playback request; stopServiceImpl
	 * calls its quit.
	 */
	private CustomHandler mHandler;

	private BroadcastReceiver mAppIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			debuginfo("#zl +++Receiver,action:" + action);
			// The network-lost toast appears only when no network is available while a non-local
			// song is playing. On wifi the offline caching controller is told twice, once inside
			// refreshNetworkType and once here.
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				refreshNetworkType();
				if (!NetworkHelpers
						.isNetworkAvailable(MusicPlayService.this)
						&& !isPlayLocal()
						&& isPlaying()) {
					debuginfo("#zl 网络不可用");
					showLongToast(getString(R.string.online_network_connect_error));
				}

				if (mOfflineCachingController != null) {
					mOfflineCachingController.responseToNetworkChange();
				}
			} else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
				String status = Environment.getExternalStorageState();
				if (status.equals(Environment.MEDIA_REMOVED)
						|| status.equals(Environment.MEDIA_UNMOUNTED)) {
					debuginfo("+++receiver,can't use sdcard!!");
				}
			} else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				String name = intent.getStringExtra("name");
				int state = intent.getIntExtra("state", 0);
				debuginfo("+++receiver,ACTION_HEADSET_PLUG，name:" + name
						+ ",state:" + state);
				Log.d("MediaButton", ">>ACTION_HEADSET_PLUG");
					// On plug-in the headset prompt opens once, only while its prompt preference
					// is unset, the help screen has been shown and the main UI exists; the
					// media-button receiver is then registered again.
					if (intent.getIntExtra("state", 0) == 1) {
						if (!PreferencesController.getInstance()
										.hasPromptHeadset()) {
							int helpFirstShow = MusicUtils.getIntPref(TingApplication.getAppContext(),
									"help_first_show", -1);
							if (helpFirstShow != -1) {
							    if (UIMain.getUIMain() != null) {
							        Intent it = new Intent(context, HeadSetPromptActivity.class   );
							        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							        startActivity(it);
							    }
							}
						}
						MediaButtonIntentReceiver.regMediaBtnEventReceiver(context);
					}
				// Unplugging (state 0) pauses only when music is actually playing.
				if (isPlaying() && state == 0) {
					pause();
				}
			} else if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)){
				if (isPlaying()) {
					debuginfo("receive ACTION_AUDIO_BECOMING_NOISY action and pause");
					pause();
				}
			} else if (action.equals("voice_search_start")) {
				mute();
			} else if (action.equals("voice_search_stop")) {
				unmute();
			}
			else if (Intent.ACTION_DATE_CHANGED.equals(action)) {
				LogUtil.d(TAG, "receive message from system, date changed");
				FlowRateManagement.refreshMonthDay();
			}
			else if (FlowRateManagement.ACTION_UP_TRAFFIC_LIMIT.equals(action)) {
				Intent flowAlert = new Intent(MusicPlayService.this, FlowAlertActivity.class);
				flowAlert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				debuginfo("Alert Flow Intent sent. Intent.FLAG_ACTIVITY_NEW_TASK");
				MusicPlayService.this.startActivity(flowAlert);
			}else if(SCAN_FINISH.equals(action)){
				onScanFinished();
			}
		}
	};

	/**
	 * Shutdown only stops playback; the stop itself runs later on mHandler.
	 */
	private BroadcastReceiver mShutdownIntentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			debuginfo("+++phone is shutdowning,stop music");
			stop();
		}
	};

	private BroadcastReceiver mAutoCloseIntentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			debuginfo("+++mAutoCloseIntentReceiver,pause music");
			String action = intent.getAction();
			// When the sleep alarm fires, playing music is paused and stopped, the timer
			// preference is reset to -1 in every case, and the app quits even if nothing was
			// playing.
			if (AUTOCLOSE_MUSIC_ACTION_FROM_ALARM.equals(action)) {
				if (isPlaying()) {
					pause();
					mPreferencesController.setAutoClosetime(-1);
					stop();
				}
				mPreferencesController.setAutoClosetime(-1);
				quitApp();
			}
		}
	};

	/**
	 * Reacts to two preference keys only: the shake setting turns the sensor listener on or off,
	 * and the sleep setting reschedules the alarm; an empty key is ignored.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			if (StringUtils.isEmpty(key)) {
				return;
			}
			
			if (key.equals("auto_shake_music_new")) {
				onShakeSettingChanged();
			}
			if (key.equals("music_autoclose_filter")) {
				onSleepTimeChanged();
			}
		}
	};

	private void onShakeSettingChanged() {
		boolean enable = PreferencesController.getInstance().getShakeMusicStatus();
		if (enable) {
			enableShake();
		} else {
			disableShake();
		}
	}
	/**
	 * Any earlier alarm is cancelled first; a positive time in minutes schedules a new one on the
	 * RTC clock. Example: 30 gives now + 30 × 60 × 1000 = 1,800,000 ms; zero or -1 leaves no alarm
	 * set.
	 */
	private void onSleepTimeChanged() {
		long time = mSp.getAutoClosetime();
		debuginfo("time is >>> " + time);

		mAlarmManager.cancel(mAlarmPendingIntent);
		if (time > 0) {
			long closeTime = System.currentTimeMillis() + time * 1000 * 60;
			mAlarmManager.set(AlarmManager.RTC, closeTime, mAlarmPendingIntent);
		}
	}

	/**
	 * False when the preferences controller is not yet available.
	 */
	private boolean isShakeOn() {
		return mSp != null && mSp.getShakeMusicStatus();
	}

	public static final String AUTOCLOSE_MUSIC_ACTION_FROM_ALARM = "com.ixderex.mp3.autoclose.alarm";

	public static final String AUTOCLOSE_MUSIC_ACTION_FROM_SETTING = "com.ixderex.mp3.autoclose.setting";

	private PreferencesController mSp;

    /**
     * Registers at most once per instance. The "file" data scheme is needed because these media
     * intents carry a file URI and a filter without a matching scheme would not receive them.
     */
    public void registerExternalStorageListener() {
        if (mUnmountReceiver == null) {
            mUnmountReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Every received action refreshes mMediaMounted from the storage state first,
                    // including ACTION_MEDIA_SCANNER_FINISHED, which does nothing else.
                    refreshMediaMountState();
                    if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                            || action.equals(Intent.ACTION_MEDIA_EJECT)) {
                        // On unmount or eject the play model is saved and the queue is cleared;
                        // the path from the intent's data is passed on.
                        debuginfo("+++action:" + action + ",storatePath:" + intent.getData().getPath());
                        mLastPlayModel = mPlayModel;
                        mMediaMounted = false;
                        closeExternalStorageFiles(intent.getData().getPath());
                    } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                        debuginfo("+++ACTION_MEDIA_MOUNTED:");
                        mMediaMounted = true;

                        // Restores the model saved at unmount; -1 means no unmount was seen, so
                        // the current model is kept.
                        if (mLastPlayModel != -1) {
                            mPlayModel = mLastPlayModel;
                        }
                        debuginfo("ACTION_MEDIA_MOUNTED isPaused()=" + isPaused() + " isUnMountPause=" + isUnMountPause);
                        
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            filter.addDataScheme("file");
            registerReceiver(mUnmountReceiver, filter);
        }
    }

    /**
     * stop() only posts MSG_STOP_PLAY, so stopImpl runs later on mHandler and sets mPlayingState
     * to STOP after the IDLE assignment here. The array queue and history are emptied immediately
     * and a PLAYINFO_CHANGED broadcast follows.
     */
    public void closeExternalStorageFiles(String storagePath) {
    	stop();
    	mPlayingState = PLAYING_STATE_IDLE;
    	mPathToPlay = "";
    	mPlayList = null;  
    	mPlayListLen = 0;
    	mPlayPos = -1;
    	mHistory.clear();
        notifyChange(PLAYINFO_CHANGED);
    }

	/**
	 * Compares the string form of haveHigh with "2", so the check works whatever numeric or string
	 * type that field has; no current song gives false.
	 */
	public boolean isHighQuality() {

		if (mCurrentSong == null) {
			return false;
		}

		return "2".equals(String.valueOf(mCurrentSong.haveHigh));
	}
	

	/**
	 * Returns true as soon as any network reports CONNECTED, logging the result; a missing
	 * ConnectivityManager or null list gives false.
	 */
	private boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm == null) {
			debuginfo("+++couldn't get connectivity manager");
		} else {
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						debuginfo("+++network is available");
						return true;
					}
				}
			}

		}
		debuginfo("+++network is not available");
		return false;
	}
	

	/**
	 * Redraws only the widgets that preferences say exist, passing the current empty-list flag,
	 * and reposts itself one second later while music plays. Any Throwable is printed and
	 * swallowed so a widget failure cannot break the handler loop.
	 */
	protected void refreshWidget() {
		try {

			boolean isEmptyPlaylist = isEmptyPlayList();

			if (mPreferencesController.getWighet_4_1_exist()){
				mAppWidget4to1Provider.refreshWidgetViews(MusicPlayService.this,
						isEmptyPlaylist);
			}
			if (mPreferencesController.getWighet_4_4_exist()){
				mAppWidgetProvider.refreshWidgetViews(MusicPlayService.this,
						isEmptyPlaylist);
			}
			
			if (isPlaying()) {
			mMediaplayerHandler.sendEmptyMessageDelayed(MSG_INIT, 1000);
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Order matters: the player and mHandler are built first because init() posts MSG_INIT to
	 * mHandler, and preferences, download, caching and local controllers are ready before the list
	 * loads there. Receivers, the phone listener, the storage listener and the wake lock are set
	 * up in between, and the foreground switch is resolved before any notification can be shown.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		isServiceCreate = true;
		debuginfo("MusicPlayService onCreate()");


		initPlayers();
		initHandler();

		mLyricGetter = new LyricGetter(this);


		initAutoCloseReciever();

		IntentFilter commandFilter = new IntentFilter();
		commandFilter.addAction(SERVICECMD);
		commandFilter.addAction(TOGGLEPAUSE_ACTION);
		commandFilter.addAction(PAUSE_ACTION);
		commandFilter.addAction(NEXT_ACTION);
		commandFilter.addAction(PREVIOUS_ACTION);
		commandFilter.addAction(STRING_COMMAND_MUSIC_RECORDING);
		commandFilter.addAction(INTENT_SOUNDRECORDING);
		commandFilter.addAction(EXIT_APP_ACTION);
		commandFilter.addAction(REFRESH_WIDGETS_NOTIFY);
		commandFilter.addAction(REFRESH_SEARCH_LRC);
		registerReceiver(mCommandIntentReceiver, commandFilter);

		// From API 8 media buttons are routed through AudioManager to MediaButtonIntentReceiver;
		// older systems get a dynamic receiver at priority 9000 that also hears the becoming-noisy
		// action.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			mbCN = new ComponentName(getPackageName(),
					MediaButtonIntentReceiver.class.getName());
			mAudioManager.registerMediaButtonEventReceiver(mbCN);
			LogUtil.i(TAG, "the sdk:" + DeviceInfo.getSdkVersion());
		} else {
			IntentFilter mediaButtonFilter = new IntentFilter();
			mediaButtonFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			mediaButtonFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
			mediaButtonFilter.setPriority(9000);

			registerReceiver(mMediaButtonReceiver, mediaButtonFilter);

			LogUtil.i(TAG, "regist the intent the sdk:" + DeviceInfo.getSdkVersion());
		}

		IntentFilter appIntentFilter = new IntentFilter();
		appIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		appIntentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		appIntentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		appIntentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        appIntentFilter.addAction("voice_search_start");
        appIntentFilter.addAction("voice_search_stop");
        appIntentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        appIntentFilter.addAction(FlowRateManagement.ACTION_UP_TRAFFIC_LIMIT);
        appIntentFilter.addAction(SCAN_FINISH);
		registerReceiver(mAppIntentReceiver, appIntentFilter);

		IntentFilter iFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
		// Priority 100 orders this receiver ahead of lower-priority receivers of the shutdown
		// broadcast.
		iFilter.setPriority(100);
		registerReceiver(mShutdownIntentReceiver, iFilter);

		TelephonyManager tmgr = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		registerExternalStorageListener();

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// The tag is the class name; turning reference counting off makes acquire and release
		// pairs unnecessary.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				this.getClass().getName());
		mWakeLock.setReferenceCounted(false);


		mPreferencesController = PreferencesController.getPreferences(this);

		mDownloadController = DownloadController2.getInstance(this);
		mDownloadController.addStatusListener(mDownloadStatusListener);

		mOfflineCachingController = OfflineCachingController
				.getInstance(this);

		mLocalController = new LocalController(this);


		refreshNetworkType();
		refreshMediaMountState();

		mLogController = LogController.createInstance(this);

		mSp = PreferencesController.getPreferences(this);
		// The sensor listener is created even when shake is off, so later preference changes can
		// register it without rebuilding.
		mSensorListener = new MusicSensorListener();
		if (isShakeOn()) {
			enableShake();
		}
		
		PreferencesController.getInstance().addListener(mPreferenceChangeListener);
		
		createForegroundSwitch("MusicPlayService");
		
		DeskLyricController.getInstance();
		
		init();
		
		// The desktop lyric view is added or closed according to the saved preference every time
		// the service is created.
		boolean isOpen = mPreferencesController.isOpenDeskLyric();
		if(isOpen){
			DeskLyricController.getInstance().addView();
		}else{
			DeskLyricController.getInstance().close();
		}
	}

	/**
	 * Fetches the two list managers, then defers loading the saved list to mHandler through
	 * MSG_INIT.
	 */
	private void init() {
		this.mPlayingListManager = PlayingListManager.getInstance(getApplicationContext());
		this.mRadioPlayingListManager = RadioPlayingListManager.getInstance(getApplicationContext());
		mHandler.sendEmptyMessage(MSG_INIT);
	}
	
	private void initImpl(){	
	    initPlayingListManager();
	}

    /**
     * Only acts when the list is empty: it loads the previous list, adopts its current song unless
     * the manager returns ILLEGAL_SONG, then starts cover and lyric loads for that song.
     */
    private void initPlayingListManager() {
        if (mPlayingListManager == null
                || mPlayingListManager.isPlayingListEmpty()) {
            mPlayingListManager.loadPreviousPlayList();
            Song s = mPlayingListManager.getCurrentSongSource();
            if (s != null && s != PlayingListManager.ILLEGAL_SONG) {
                mCurrentSong = s;
                notifyChange(PLAYINFO_CHANGED);
            }
            if (mCurrentSong != null) {
                loadMusicImage(true);
                loadMusicLyric(false, true);
            }
        }
    }

	/**
	 * Request code 0 with the same action each time, so the PendingIntent created here is the one
	 * onSleepTimeChanged and onDestroy cancel; the receiver for it is registered dynamically.
	 */
	private void initAutoCloseReciever() {
		Intent closeMusicIntent = new Intent(
				AUTOCLOSE_MUSIC_ACTION_FROM_ALARM);
		mAlarmPendingIntent = PendingIntent.getBroadcast(this,
				0, closeMusicIntent, 0);
		mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(AUTOCLOSE_MUSIC_ACTION_FROM_ALARM);
		registerReceiver(mAutoCloseIntentReceiver, filter);
	}


	/**
	 * Registers at UI rate; without a sensor service or accelerometer nothing happens and shaking
	 * has no effect.
	 */
	private void enableShake() {
		SensorManager mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (mSensorManager != null) {
			Sensor mAccelerometer = mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (mAccelerometer != null) {
				mSensorManager.registerListener(mSensorListener, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
			}

		}
		
	}
	
	/**
	 * Mirror of enableShake; it is also called from onDestroy regardless of the preference.
	 */
	private void disableShake() {
		SensorManager mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (mSensorManager != null) {
			Sensor mAccelerometer = mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (mAccelerometer != null) {
				mSensorManager.unregisterListener(mSensorListener, mAccelerometer);
			}

		}
	}
	
	private void initHandler() {
		mHandler = new CustomHandler("MusicPlayService") {
			@Override
			public void handleMessage(Message msg) {
				handleMessageImpl(msg);
			}
		};
	}
	
	/**
	 * Single dispatch point for mHandler, so every Impl method below runs on that handler's thread
	 * one message at a time.
	 */
	private void handleMessageImpl(Message msg) {
		switch (msg.what) {
		case MSG_INIT:
			initImpl();
			break;
		case MSG_PLAY_CURRENT:
			playCurrentImpl();
			break;
		case MSG_PLAY_NEXT:
			playNextImpl(msg.arg1);
			break;
		case MSG_PLAY_PREVIOUS:
			playPreviousImpl();
			break;
		case MSG_PLAY_RADIO:
			playRadioChannelImpl((RadioChannel)msg.obj);
			break;
		case MSG_PLAY_AT_POSITION:
			playAtPositionImpl(msg.arg1);
			break;
		case MSG_PLAY_FROM_WIDGET:
			playFromWidgetImpl();
			break;
		case MSG_PLAY_NEXT_FROM_WIDGET:
			playNextFromWidgetImpl();
			break;
		case MSG_PLAY_PREVIOUS_FROM_WIDGET:
			playPreviousFromWidgetImpl();
			break;
		case MSG_STOP_PLAY:
			stopImpl();
			break;
		case MSG_PLAY:
			playImpl();
			break;
		case MSG_PAUSE:
			pauseImpl();
			break;
		case MSG_STOP_SERVICE:
			stopServiceImpl();
			break;
		default:
			break;
		}
	}
	
	/**
	 * START_STICKY asks the system to recreate the service after it is killed, in which case the
	 * intent is null and is skipped here.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			handleCommand(intent, startId);
		}

		return START_STICKY;
	}

	/**
	 * Actions are checked before the command extra. Media-button commands toggle or skip directly,
	 * while widget commands go through the widget paths that reload the saved list when the
	 * current one is empty.
	 */
	void handleCommand(Intent intent, int startId) {
		isServiceCreate = true;
		mServiceStartId = startId;
		if (intent != null) {
			String action = intent.getAction();
			String cmd = intent.getStringExtra(CMDNAME);
			LogUtil.d(TAG, "onStartCommand, intent action: " + action + ", cmd: " + cmd + ", startId: " + startId);
			if (NEXT_ACTION.equals(action)) {
				playNext(0);
			} else if (PREVIOUS_ACTION.equals(action)) {
				playPrevious();
			} else if (TOGGLEPAUSE_ACTION.equals(action)) {
				debuginfo("toggle pause action ,current state=" + mPlayingState);
				debuginfo("toggle pause action ,isPlaying()=" + isPlaying());
				if (isPlaying()) {
					pause();
				} else {
					play();
				}
			} else if (PAUSE_ACTION.equals(action)) {
				pause();
			} else if (UPDATE_WIDGETVIEW.equals(action)) {
				notifyChange(PLAYINFO_CHANGED);
			} else if (CMD_PLAY_PAUSE_MEDIABUTTON.equals(cmd)) {
				if (isPlaying()) {
					pause();
				} else {
					play();
				}
			} else if (CMD_NEXT_MEDIABUTTON.equals(cmd)) {
				playNext(0);
			} else if (CMD_PREVIOUS_MEDIABUTTON.equals(cmd)) {
				playPrevious();
			} else if (CMD_PLAY_PAUSE_WIDGET.equals(cmd)) {
				playFromWidget();
			} else if (CMD_NEXT_WIDGET.equals(cmd)) {
				playNextFromWidget();
			} else if (CMD_PREVIOUS_WIDGET.equals(cmd)) {
				playPreviousFromWidget();
			} else if (CMD_REPLAY_CURRENT.equals(cmd)) {
				playCurrent();
			}
		}
	}

	@Override
	public void onDestroy() {
		debuginfo("+++Service being destroyed ");
		// The list is saved before the player is released.
		mPlayingListManager.savePlayList();
		// Called directly instead of through stopService because mHandler is being shut down as
		// part of it.
		stopServiceImpl();
		mPlayingState = PLAYING_STATE_IDLE;
		mAlarmManager.cancel(mAlarmPendingIntent);

		// Unregisters the media-button path that onCreate chose for the same API level.
		if (mAudioManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mAudioManager.unregisterMediaButtonEventReceiver(mbCN);
		} else {
			releaseReceiver(mMediaButtonReceiver);
		}
		
		if (mLyricGetter != null) {
			mLyricGetter.releaseData();
		}
		// Removes the fade-in, duck, error and widget messages still queued so none run after
		// destruction.
		mMediaplayerHandler.removeCallbacksAndMessages(null);
		releaseReceiver(mCommandIntentReceiver);
		releaseReceiver(mAppIntentReceiver);
		releaseReceiver(mShutdownIntentReceiver);
		releaseReceiver(mUnmountReceiver);
		if (mDownloadController != null) {
			mDownloadController.removeStatusListener(mDownloadStatusListener);
		}

		if (mOfflineCachingController != null) {
			mOfflineCachingController.stopAllCachingTask();
			mOfflineCachingController = null;
		}
		TelephonyManager tmgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		tmgr.listen(mPhoneStateListener, 0);

		releaseWakeLock();
		unregisterAudioFocusListener();

		if (mAutoCloseIntentReceiver != null) {
			unregisterReceiver(mAutoCloseIntentReceiver);
		}
		
		disableShake();
		
		PreferencesController.getInstance().removeListener(mPreferenceChangeListener);
		

		isServiceCreate = false;
		super.onDestroy();
	}

	public static boolean getServiceState() {
		return isServiceCreate;
	}

	public static void setServiceState(boolean status) {
		isServiceCreate = status;
	}

	/**
	 * Connects all seven player callbacks; playImpl calls this again when the player was released.
	 */
	private void initPlayers() {
		mPlayer = new MusicPlayer(getApplicationContext());
		mPlayer.setOnBufferingUpdateListener(mBufferingListener);
		mPlayer.setOnErrorListener(mOnErrorListener);
		mPlayer.setOnCompletionListener(mCompletionListener);
		mPlayer.setOnPreparedListener(mPreparedListener);
		mPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);
		mPlayer.setOnStartPlayListener(mStartPlayListener);
		mPlayer.setOnPlayStateChangedListener(mOnPlayStateChangedListener);
		debuginfo("MusicPlayService initPlayers()");
	}

	/**
	 * Resumes only when the seek asked for it and the player is not already playing.
	 */
	private BaseMusicPlayer.OnSeekCompleteListener mOnSeekCompleteListener = new BaseMusicPlayer.OnSeekCompleteListener() {
		
		@Override
		public void onSeekComplete() {
			if (mIsNeedPlay && !isPlaying()) {
				play();
			}
			mIsNeedPlay = false;
		}
	};

	/**
	 * When playback starts the song details from the player are copied in, then an online lyric
	 * lookup with auto-download allowed by preference and a cover load that ignores the local-only
	 * setting are started.
	 */
	private BaseMusicPlayer.OnStartPlayListener mStartPlayListener = new BaseMusicPlayer.OnStartPlayListener() {
		
		@Override
		public void onStartPlay(Song song) {
			updateSongInfo(song);
			loadMusicLyric(true, true);
			loadMusicImage(true);
		}
	};

	/**
	 * Radio errors always advance. In single-repeat mode the counter is not touched and playback
	 * never advances. Otherwise each error adds one, and the twentieth consecutive error stops
	 * advancing: at mFailedCounter 19, this call makes it 20 and returns false.
	 */
	private boolean isErrorToNext() {
		boolean isErrorToNext = true;
		if (!mIsPlayingRadio) {
			int playMode = mPlayingListManager.getPlayMode();
			if (playMode == PlayingListManager.PLAY_MODE_SINGLE_REPEAT) {
				isErrorToNext = false;
			} else {
				mFailedCounter++;
				if (mFailedCounter >= MAX_FAIL_COUNT) {
					isErrorToNext = false;
				}
			}
		}

		return isErrorToNext;
	}

	/**
	 * The four online error codes are forwarded as PLAY_ONLINE_ERROR after removing any pending
	 * one, so only the latest toast shows; other codes only go through the advance decision below.
	 */
	private BaseMusicPlayer.OnErrorListener mOnErrorListener = new BaseMusicPlayer.OnErrorListener() {

		@Override
		public void onError(int errorcode) {

			debuginfo("+++mOnErrorListener,error:" + errorcode);

			switch (errorcode) {

			case OnlinePlayer.ERROR_OVER_FLOWRATE:
			case OnlinePlayer.ERROR_HTTP_DATA_ERROR:
				Message neMessage = Message
						.obtain(mMediaplayerHandler, PLAY_ONLINE_ERROR);
				neMessage.arg1 = errorcode;
				mMediaplayerHandler.removeMessages(PLAY_ONLINE_ERROR);
				mMediaplayerHandler.sendMessage(neMessage);
				break;
			case OnlinePlayer.ERROR_FORBIDDEN:
				Message swMessage = Message.obtain(mMediaplayerHandler,
						PLAY_ONLINE_ERROR);
				swMessage.arg1 = errorcode;
				mMediaplayerHandler.removeMessages(PLAY_ONLINE_ERROR);
				mMediaplayerHandler.sendMessage(swMessage);
				break;
			case OnlinePlayer.ERROR_UNAVAILABLE:
				Message mfMessage = Message.obtain(mMediaplayerHandler, PLAY_ONLINE_ERROR);
				mfMessage.arg1 = errorcode;
				mMediaplayerHandler.removeMessages(PLAY_ONLINE_ERROR);
				mMediaplayerHandler.sendMessage(mfMessage);
				break;
			case OnlinePlayer.ERROR_NO_SPACE:
				Message nMessage = Message.obtain(mMediaplayerHandler, PLAY_ONLINE_ERROR);
				nMessage.arg1 = errorcode;
				mMediaplayerHandler.removeMessages(PLAY_ONLINE_ERROR);
				mMediaplayerHandler.sendMessage(nMessage);
				break;
			default:
				break;
			}

			// playNext(2) marks an advance caused by an error; when advancing is refused,
			// listeners get a state change and the wake lock is released.
			if (isErrorToNext()) {
				playNext(2);
			} else {
				notifyChange(PLAYSTATE_CHANGED);
				releaseWakeLock();
			}

			return;
		}
	};

	/**
	 * The first positive update after playSong hides the buffering text. Because of the else-if,
	 * 100% triggers REFRESH_DOWNLOAD only when the text was already hidden: a first update of 100
	 * only hides the text.
	 */
	private BaseMusicPlayer.OnBufferingUpdateListener mBufferingListener = new BaseMusicPlayer.OnBufferingUpdateListener() {

		@Override
		public void onBufferingUpdate(int percent) {
			synchronized (mBufferingTextShown) {
				if (percent > 0 && mBufferingTextShown.mIsBufferingTextShown) {
					mBufferingTextShown.mIsBufferingTextShown = false;
					
	        			Intent mIntent = new Intent();
	        			mIntent.setAction(UNSHOW_BUFFERING_TEXT);
	        			sendBroadcast(mIntent);

				} else if (percent == 100) {
					notifyChange(REFRESH_DOWNLOAD);
				}
			}
		}
	};

	/**
	 * playNext(1) marks an advance after a finished song; the wake lock is then acquired with a
	 * 30-second timeout.
	 */
	private BaseMusicPlayer.OnCompletionListener mCompletionListener = new BaseMusicPlayer.OnCompletionListener() {
		@Override
		public void onCompletion() {
			debuginfo("onCompletion");
			playNext(1);
			notifyChange(REFRESH_PROGRESSBAR);
			mWakeLock.acquire(30000);
		}
	};

	
	private BaseMusicPlayer.OnPlayStateChangedListener mOnPlayStateChangedListener = new BaseMusicPlayer.OnPlayStateChangedListener() {

		@Override
		public void onPlayStateChanged() {
			notifyChange(PLAYSTATE_CHANGED);
		}
	};
	

	/**
	 * A song that prepares resets the consecutive-failure count used by isErrorToNext.
	 */
	private BaseMusicPlayer.OnPreparedListener mPreparedListener = new BaseMusicPlayer.OnPreparedListener() {

		@Override
		public void onPrepared() {
			debuginfo("+++mOnlinePreparedListener onPrepared() ready to play");
			mFailedCounter = 0;
			notifyChange(STREAM_OPEN_COMPLETE);
		}
	};

	/**
	 * Any single download status change triggers REFRESH_DOWNLOAD; batch updates are ignored.
	 */
	private DownloadTask.DownloadStatusListener mDownloadStatusListener = new DownloadTask.DownloadStatusListener() {

		@Override
		public void onStatusUpdate(BaiduMp3MusicFile file, int status) {
			notifyChange(REFRESH_DOWNLOAD);
		}

		@Override
		public void onStatusBatchUpdate(int count) {
		}
	};

	/**
	 * Builds one focus listener per registration and asks MutexAudioLock for focus; playSong and
	 * playImpl stop when this returns false. Before API 8 focus does not exist and the method
	 * returns true.
	 */
	private boolean registerAudioFocusListener() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			if (audioChangeListener == null) {

				audioChangeListener = new AudioManager.OnAudioFocusChangeListener() {

					@Override
					public void onAudioFocusChange(int i) {
						Log.e("zdszds",String.valueOf(i));
						switch (i) {
						// Gaining focus resumes only a pause caused by a focus loss, and registers
						// the media-button receiver again.
						case AudioManager.AUDIOFOCUS_GAIN:
							if (isPaused() && isLossAudioFocus) {
								Log.v("musicplayservice", "--- receiver --- AUDIOLOCK_GAIN_FOCUS  ");
								isLossAudioFocus = false;
								play();
								mAudioManager.registerMediaButtonEventReceiver(mbCN);
							}
							Log.v("mutexaudio", "--- send broadcast AUDIOLOCK_LOSS_FOCUS");
							break;
						case AudioManager.AUDIOFOCUS_LOSS:

						// Permanent and transient loss are handled alike: playing music is paused
						// and flagged for resumption on the next gain.
						case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
							if (isPlaying()) {
								Log.v("musicplayservice", "--- receiver --- AUDIOLOCK_LOSS_FOCUS  ");
								isLossAudioFocus = true;
								pause();
							}
							break;
						// A duckable loss does not pause; startFadeInVolume steps the music volume
						// from 1 back up to its current level.
						case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
							Log.v("musicplayservice", "--- receiver --- AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK  ");
							startFadeInVolume();
							break;
						// A focus code equal to AudioManager.STREAM_ALARM is handled like a loss.
						case AudioManager.STREAM_ALARM:
							if (isPlaying()) {
								Log.v("musicplayservice", "--- receiver --- STREAM_ALARM  ");
								isLossAudioFocus = true;
								pause();
							}
							break;
						default:
							break;
						}
					}
				};

			}
			return MutexAudioLock.getInstance().requestAudioFocus(
					(AudioManager.OnAudioFocusChangeListener) audioChangeListener);

		} else {
			return true;
		}

	}

	/**
	 * Abandons focus and drops the listener, so the next registerAudioFocusListener creates a new
	 * one.
	 */
	private void unregisterAudioFocusListener() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO
				&& audioChangeListener != null) {
			MutexAudioLock.getInstance().abandonAudioFocus(
					(AudioManager.OnAudioFocusChangeListener) audioChangeListener);
			audioChangeListener = null;
		}
	}

	/**
	 * Null means no focus request is outstanding.
	 */
	private Object audioChangeListener = null;

	/**
	 * Classifies the active network by its type name: "wifi" also tells the offline caching
	 * controller, "mobile" is recorded as mobile, anything else or no network counts as none. Any
	 * Throwable is printed and swallowed.
	 */
	public void refreshNetworkType() {
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			FlowRateManagement.refreshNetwork();
			if (info != null) {
				if ("wifi".equalsIgnoreCase(info.getTypeName())) {
					mNetworkType = NETWORK_WIFI;
					if (mOfflineCachingController != null) {
						mOfflineCachingController.responseToNetworkChange();
					}
				} else if ("mobile".equalsIgnoreCase(info.getTypeName())) {
					debuginfo("+++use mobile  network!!");
					mNetworkType = NETWORK_MOBILE;
				} else {
					debuginfo("+++other :" + info.toString());
					mNetworkType = NETWORK_NULL;
				}
			} else {
				mNetworkType = NETWORK_NULL;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the MEDIA_MOUNTED state counts; read-only or shared storage is treated as unmounted.
	 */
	private void refreshMediaMountState() {
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			mMediaMounted = false;
		} else {
			mMediaMounted = true;
		}
	}

	public boolean isStopped() {
		return (mPlayingState == PLAYING_STATE_STOP);
	}

	public boolean isPaused() {
		return (mPlayingState == PLAYING_STATE_PAUSE);
	}


	private void acquireWakeLock() {
	    LogUtil.d(TAG, "acquireWakeLock");
		if (mWakeLock != null && !mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
	    LogUtil.d(TAG, "releaseWakeLock");
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	/** Releases the wake lock unless a song is still playing. */
	private void releaseWakeLockIfIdle() {
		if (!isPlaying()) {
			releaseWakeLock();
		}
	}

	/**
	 * Null-safe so onDestroy can pass mUnmountReceiver even if it was never created.
	 */
	private void releaseReceiver(BroadcastReceiver receiver) {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	/**
	 * The wake lock is taken before posting so the device stays awake until the request runs on
	 * mHandler; the failure counter is reset because this is a fresh user request.
	 */
	public void playCurrent() {
		acquireWakeLock();
		mFailedCounter = 0;
		mHandler.sendEmptyMessage(MSG_PLAY_CURRENT);
	}
	
	/**
	 * The position travels in arg1 of the message.
	 */
	public void playAtPosition(int postion) {
		acquireWakeLock();
		Message msg = mHandler.obtainMessage(MSG_PLAY_AT_POSITION, postion, 0);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Leaves radio mode and clears the radio list first. ILLEGAL_SONG clears the current song and
	 * resets the player with broadcasts; an unavailable song advances with playNext(2).
	 */
	private void playCurrentImpl() {
		mRadioPlayingListManager.reset();
		mIsPlayingRadio = false;
		Song song = mPlayingListManager.getCurrentSongSource();
		if (song == PlayingListManager.ILLEGAL_SONG) {
			mCurrentSong = null;
			if (mPlayer != null) {
				mPlayer.reset(0);
			}
			notifyChange(PLAYINFO_CHANGED);
			notifyChange(PLAYSTATE_CHANGED);
			notifyChange(REFRESH_IMAGE);
		} else if (!checkSongAvailable(song)) {
			playNext(2);
		} else {
			playSong(song);
		}
	}

	/**
	 * Callers pass 0 for user skips, 1 from onCompletion and 2 after an error or unavailable song;
	 * the value reaches getNextSongSource and, on ILLEGAL_SONG, mPlayer.reset.
	 */
	public void playNext(int playNext) {
		acquireWakeLock();
		Message msg = mHandler.obtainMessage(MSG_PLAY_NEXT, playNext, 0);
		mHandler.sendMessage(msg);
	}

	public void playPrevious() {
		acquireWakeLock();
		mHandler.sendEmptyMessage(MSG_PLAY_PREVIOUS);
	}

	/**
	 * The manager's sentinel songs pick the outcome: ILLEGAL_SONG resets the player and releases
	 * the wake lock, END_SONG handles the end of the list, null clears the current song and
	 * reports completion, and anything else plays.
	 */
	private void playNextImpl(int playNext) {
		if (mIsPlayingRadio) {
			playNextInRadio();
		} else {
			Song song = getNextAvailableSong(playNext);

			if (song == PlayingListManager.ILLEGAL_SONG) {
				LogUtil.d(TAG, "playNextImpl(), ILLEGAL_SONG");
				resetPlayer(null, playNext);
				releaseWakeLock();
			} else if (song == PlayingListManager.END_SONG) {
				LogUtil.d(TAG, "playNextImpl(), END_SONG");
				onAtEndOfList();
			} else if (song == null) {
				LogUtil.d(TAG, "playNextImpl(), null");
				mCurrentSong = null;
				notifyChange(PLAYSTATE_CHANGED);
				notifyChange(PLAYLIST_COMPLETED);
				releaseWakeLock();
			} else {
				playSong(song);
			}
		}
	}

	/**
	 * Marks the list as not playing, replaces the current song (null is allowed) and resets the
	 * player with the given mode.
	 */
	private void resetPlayer(Song song, int playNext) {
		mPlayingListManager.setIsPlaying(false);
		mCurrentSong = song;
		if (mPlayer != null) {
			mPlayer.reset(playNext);
		}
		notifyChange(PLAYSTATE_CHANGED);
	}

	/**
	 * Both branches reset the player onto the list's current song with mode 1 and broadcast
	 * PLAYLIST_COMPLETED; when that song is already current an extra PLAYSTATE_CHANGED is sent.
	 */
	private void onAtEndOfList() {
		Song song = mPlayingListManager.getCurrentSongSource();
		if (song == mCurrentSong) {
			resetPlayer(song, 1);
			notifyChange(PLAYSTATE_CHANGED);
			notifyChange(PLAYLIST_COMPLETED);
		} else {
			resetPlayer(song, 1);
			notifyChange(PLAYLIST_COMPLETED);
		}
		releaseWakeLock();
	}
	
	/**
	 * Walks forward until a playable song or a sentinel. Example: current position 0 in a
	 * three-song list where songs 1 and 2 are unavailable: next yields 1 and 2, both fail, then 0;
	 * if song 0 is playable it is returned, otherwise the position equals the start and END_SONG
	 * ends the loop.
	 */
	private Song getNextAvailableSong(int playNext) {
		Song song = null;
		int currentPosition = mPlayingListManager.getCurrentPosition();
		while (true) {
			song = mPlayingListManager.getNextSongSource(playNext);
			if (song == PlayingListManager.ILLEGAL_SONG || song == PlayingListManager.END_SONG) {
				break;
			}
			
			// An online song with no path needs free space to stream; without it the walk stops,
			// the start position is reset to -1 and ILLEGAL_SONG is returned.
			if (song.type == Song.TYPE_ONLINE 
					&& StringUtils.isEmpty(song.path) 
					&& !MusicUtils.isAvaiableSpace()){
				showToast("SDCARD空间不足，停止播放");
				mPlayingListManager.setStartPosition(-1);
				song = PlayingListManager.ILLEGAL_SONG;
				break;
			}
			
			if (checkSongAvailable(song)) {
				break;
			}
			
			if (currentPosition == mPlayingListManager.getCurrentPosition()) {
				song = PlayingListManager.END_SONG;
				break;
			}
		}

		return song;
	}

	private static final String STR_CACHE_TAIL = ".cache";
	
	/**
	 * Checks the stream cache first, named CACHE_PATH + songId + ".cache" (songId 42 gives
	 * CACHE_PATH followed by "42.cache") and used only for positive ids, then the download path
	 * from artist, album and song name. Only existing, non-empty files count; otherwise null.
	 */
	private String getCachePath(Song s) {
		String path = null;
		if (s.songId > 0) {
			path = new StringBuilder(String.valueOf(OnlinePlayer.CACHE_PATH))
			.append(String.valueOf(s.songId))
			.append(STR_CACHE_TAIL).toString();
			File f = new File(path);
			if (f.exists() && f.length() > 0) {
				return path;
			}
		}
		
		path = LocalController.getDownloadFilePath(s.artistName, s.albumName, s.songName);
		File f = new File(path);
		if (f.exists() && f.length() > 0) {
			return path;
		} else {
			return null;
		}
	}
	
	/**
	 * A set path is playable unless it is a local file that no longer exists (toast). Without a
	 * path a cached or downloaded file is adopted into s.path. Otherwise an online song with a
	 * positive id, free space and network plays on wifi; on mobile it plays with a one-time hint,
	 * and in wifi-only mode plays only when the cache-only preference is off.
	 */
	private boolean checkSongAvailable(Song s) {
		boolean ret = false;
		if (!StringUtils.isEmpty(s.path)) {
			if (s.type == Song.TYPE_LOCAL && !new File(s.path).exists()) {
				showToast(R.string.local_file_exist_error);
			} else {
				ret = true;
			}
		} else {
			String cachePath = getCachePath(s);
			if (!StringUtils.isEmpty(cachePath)) {
				s.path = cachePath;
				ret = true;
			} else if (s.type != Song.TYPE_LOCAL && s.songId > 0
					&& MusicUtils.isAvaiableSpace()
					&& NetworkHelpers.isNetworkAvailable(getApplicationContext())) {
				if (NetworkHelpers.isUsingWifiNetwork(getApplicationContext())) {
					ret = true;
				} else {
					if (!PreferencesController.getInstance().getOnlyUseWifi()) {
						showUseMobileNetworkHint();
						ret = true;
					} else {
						if (isshow_toast) {
							isshow_toast = false;
							showToast(R.string.moible_play_online_music_tips);
						}
						if (!PreferencesController.getInstance().getOnlyPlayCache()) {
							ret = true;
						}
					}
				}
			}
		}
		return ret;
	}
	
	private void playPreviousImpl() {
		if (mIsPlayingRadio) {
			playPreviousInRadio();
		} else {
			Song song = mPlayingListManager.getPreSongSource();
			if (song == PlayingListManager.ILLEGAL_SONG) {
				LogUtil.d(TAG, "playNextImpl(), null");
				mCurrentSong = null;
				notifyChange(PLAYSTATE_CHANGED);
				notifyChange(PLAYLIST_COMPLETED);
			} else if (song == PlayingListManager.START_SONG) {
				Toast.makeText(getApplicationContext(), "已跳到列表起始位置",
						Toast.LENGTH_SHORT).show();
			} else if (!checkSongAvailable(song)) {
				playNext(2);
			} else {
				playSong(song);
			}
		}
	}

	/**
	 * The position is recorded and made the start position before availability is checked, so a
	 * skip after an unavailable song continues from there; ILLEGAL_SONG leaves everything
	 * unchanged.
	 */
	private void playAtPositionImpl(int position) {
		Song song = mPlayingListManager.getSongSourceAtPosition(position);
		if (song != PlayingListManager.ILLEGAL_SONG) {
			mPlayingListManager.recordPlayPosition(position);
			mPlayingListManager.setStartPosition(position);
			if (!checkSongAvailable(song)) {
				playNext(2);
			} else {
				playSong(song);
			}
		}
	}
	
	public void playFromWidget() {
		mHandler.sendEmptyMessage(MSG_PLAY_FROM_WIDGET);
	}

	/**
	 * Radio with an empty channel only shows a toast; an empty ordinary list reloads the saved
	 * list and starts at position 0. Otherwise the button toggles between pause and play.
	 */
	private void playFromWidgetImpl() {
		if (isPlayRadio()) { 
			if (isEmptyPlayList()) {
				ToastUtils.showShortToast(this  , "当前电台数据为空");
				return;
			}
		} else {
			ArrayList<Song> list = mPlayingListManager.getPlayList();
			if (list == null || list.isEmpty()) {
				mPlayingListManager.loadPreviousPlayList();
				mPlayingListManager.setStartPosition(0);
				// This runs on mHandler already, so the Impl method is called directly rather than
				// posting another message.
				playCurrentImpl();
				return;
			}
		}
		if (isPlaying()) {
			pause();
		} else {
			play();
		}
	}

	public void playNextFromWidget() {
		mHandler.sendEmptyMessage(MSG_PLAY_NEXT_FROM_WIDGET);
	}
	
	/**
	 * Empty ordinary lists are reloaded and started at 0, as for the play button; a non-empty list
	 * advances with mode 0.
	 */
	private void playNextFromWidgetImpl() {
		if (isPlayRadio()) {
			playNextInRadio();
		} else {
			ArrayList<Song> list = mPlayingListManager.getPlayList();
			if (list == null || list.isEmpty()) {
				mPlayingListManager.loadPreviousPlayList();
				mPlayingListManager.setStartPosition(0);
				playCurrentImpl();
			} else {
				playNextImpl(0);
			}
		}
	}

	public void playPreviousFromWidget() {
		mHandler.sendEmptyMessage(MSG_PLAY_PREVIOUS_FROM_WIDGET);
	}
	
	private void playPreviousFromWidgetImpl() {
		if (isPlayRadio()) {
			playPreviousInRadio();
		} else {
			ArrayList<Song> list = mPlayingListManager.getPlayList();
			if (list == null || list.isEmpty()) {
				mPlayingListManager.loadPreviousPlayList();
				mPlayingListManager.setStartPosition(0);
				playCurrentImpl();
			} else {
				playPreviousImpl();
			}
		}
	}
	
	/**
	 * Audio focus must be granted or nothing changes. Radio playback clears the ordinary playlist
	 * and marks it not playing. The player is reset, given the song and started, the lyric state
	 * goes back to searching, and the widget refresh loop is restarted one second later.
	 */
	private void playSong(Song ss) {
		if (!registerAudioFocusListener()) {
			return;
		}
		
		if (!isPlayRadio()) {
			mPlayingListManager.setIsPlaying(true);
		}else {
    		PlayingListManager.getInstance(getApplicationContext()).setPlayList(null);
    		mPlayingListManager.setIsPlaying(false);
    	}

		LogUtil.d(TAG, "playSong(), " + ss.toString());
		// The flag is set under the same lock the buffering listener uses, so the listener cannot
		// clear it between the set and the SHOW broadcast.
		synchronized (mBufferingTextShown) {
			mBufferingTextShown.mIsBufferingTextShown = true;
			notifyChange(SHOW_BUFFERING_TEXT);
		}

		mCurrentSong = ss;
		if (mPlayer != null) {
			mPlayer.reset(0);
			mPlayer.setDataSource(ss);
			mPlayer.start(); 
			mPlayingState = PLAYING_STATE_PLAY;
		}
		emptyLyricImage();
		notifyChange(PLAYINFO_CHANGED);
		mMediaplayerHandler.removeMessages(MSG_INIT);
		mMediaplayerHandler.sendEmptyMessageDelayed(MSG_INIT, 1000);
	}
	
	/**
	 * Copies only album, artist, duration, resource type and show URL into the existing current
	 * song object; name, id and path stay as they were.
	 */
	private void updateSongInfo(Song song) {
		if (mCurrentSong != null && song != null) {
			LogUtil.d(TAG, "updateSongInfo >>" + song.songName);
			mCurrentSong.albumName = song.albumName;
			mCurrentSong.artistName = song.artistName;
			mCurrentSong.duration = song.duration;
			mCurrentSong.resourceType = song.resourceType;
			mCurrentSong.showUrl = song.showUrl;
			notifyChange(PLAYINFO_CHANGED);
		}
	}

	public void playRadioChannel(RadioChannel rc) {
		acquireWakeLock();
		mFailedCounter = 0;
		Message msg = mHandler.obtainMessage(MSG_PLAY_RADIO, 0, 0, rc);
		mHandler.sendMessage(msg);
	}

	/**
	 * Null channels and missing free space only show a toast, releasing the wake lock unless music
	 * plays. Tapping the paused current channel resumes it; otherwise the channel is added to
	 * recents and its first song plays, and the radio player UI is shown.
	 */
	private void playRadioChannelImpl(RadioChannel rc) {
		if (rc == null) {
			showToast("很抱歉，频道信息错误");
			releaseWakeLockIfIdle();
		} else if (!MusicUtils.isAvaiableSpace()) {
			showToast("SDCARD空间不足");
			releaseWakeLockIfIdle();
		} else {

			if (mIsPlayingRadio
					&& mRadioPlayingListManager.isPlayingRadioChannel(rc)
					&& mPlayer != null && isPaused()) {
				mPlayer.start();
				mPlayingState = PLAYING_STATE_PLAY;
				notifyChange(PLAYINFO_CHANGED);
				return;
			}
			mIsPlayingRadio = true;
			RadioController.getInstance(getApplicationContext()).addRadioChannelToRecent(rc);
			Song s = mRadioPlayingListManager.getFirstSong(rc);
			if (s == null || s == PlayingListManager.END_SONG) {
				Toast.makeText(getApplicationContext(), "该频道木有歌曲，请到别的频道添加哦~",
						Toast.LENGTH_SHORT).show();
				releaseWakeLockIfIdle();
			} else {
				playSong(s);
				UIMain uiMain = UIMain.getUIMain();
				if (uiMain != null) {
					uiMain.showRadioPlayer();
				}
			}
		}
	}

	/**
	 * No network, no free space, or mobile data in wifi-only mode each reset the player with mode
	 * 1, broadcast a state change and release the wake lock. Private and favourite channels need a
	 * login; otherwise the next radio song plays, or a toast appears when the channel has none.
	 */
	private void playNextInRadio() {
		Song s = null;
		if (!NetworkHelpers.isNetworkAvailable(this)) {
			showToast("网络已断开，请检查网络设置");
			if (mPlayer != null) {
				mPlayer.reset(1);
			}
			notifyChange(PLAYSTATE_CHANGED);
			releaseWakeLock();
		} else if (!MusicUtils.isAvaiableSpace()) {
			showToast("SDCARD空间不足，停止播放");
			if (mPlayer != null) {
				mPlayer.reset(1);
			}
			notifyChange(PLAYSTATE_CHANGED);
			releaseWakeLock();
		} else {
			if (NetworkHelpers.isUsingMobileNetwork(getApplicationContext())) {
				if (mPreferencesController.getOnlyUseWifi()) {
					showToast("已开启仅使用wlan下联网，当前是移动网络，停止播放");
					if (mPlayer != null) {
						mPlayer.reset(1);
					}
					notifyChange(PLAYSTATE_CHANGED);
					releaseWakeLock();
					return;
				} else {
					showUseMobileNetworkHint();
				}
			}
			RadioChannel rc = RadioPlayingListManager.getInstance(
					getApplicationContext()).getCurrentPlayingRadio();
			// private and fav channels require a logged-in user
			if ((rc.getChannelType() == RadioChannel.TYPE_PRIVATE || rc
					.getChannelType() == RadioChannel.TYPE_FAV)
					&& !LoginHelper.isLogin()) {
				// The wake lock is kept only if something is still playing.
				ToastUtils.showShortToast(this, "请登录后收听该频道");
				releaseWakeLockIfIdle();
			} else {
				s = mRadioPlayingListManager.getNextSongSource();
				if (s == null || s == PlayingListManager.END_SONG) {
					Toast.makeText(getApplicationContext(), "该频道没有歌曲",
							Toast.LENGTH_SHORT).show();
					releaseWakeLock();
				} else {
					playSong(s);
				}
			}
		}
	}
	
	/**
	 * Has no body, so a previous request in radio mode leaves playback unchanged.
	 */
	private void playPreviousInRadio() {
		
	}
	
	public boolean isRecentlyPlaylist() {
		return mIsRecentlyPlay;
	}

	public void setRecentlyPlaylist(boolean flag) {
		mIsRecentlyPlay = flag;
	}
	
	/**
	 * Lyric progress reported by getLyricState: SEARCH_LYRIC while a request runs, then
	 * LYRIC_READY or LYRIC_GET_FAILED from mLyricGetCb or the request methods.
	 */
	private int mLyricState = LyricGetter.SEARCH_LYRIC;
	private Lyric mLyric;
	/**
	 * Failed or empty results set the failed state and clear isUserSearch. A result whose request
	 * id differs from mLyricRequestId is discarded silently, so a lyric for a song already skipped
	 * cannot replace the current one. Accepted lines are copied into mSentences, and the path is
	 * stored on the current song.
	 */
	private LyricGetter.CbLyricGet mLyricGetCb = new LyricGetter.CbLyricGet() {
		
		@Override
		public void onLyricGet(Lyric lyric) {
			LogUtil.d(TAG, "onLyricGet, lyric="+ lyric);
			if(lyric == null){
				if(isUserSearch){
					isUserSearch = false;
				}
				mLyricState = LyricGetter.LYRIC_GET_FAILED;
				notifyChange(REFRESH_LYRIC);
				return;
			}
			
				if (lyric.getRequestId() != mLyricRequestId) {
					debuginfo("+++LYRIC_PARSE_COMPLETE,>>>>>>>" + " requestId:"
							+ lyric.getRequestId() + ">>>" + mLyricRequestId);
					if (isUserSearch) {
						isUserSearch = false;
					}
					return;
				}

			String lyricPath = lyric.getLyricPath();
			debuginfo("+++LYRIC_PARSE_COMPLETE,lyricpath:" + lyricPath
					+ ", requestId:" + lyric.getRequestId());
			if (isEmpty(lyricPath)) {
				if(isUserSearch){
					isUserSearch = false;
				}
				mLyricState = LyricGetter.LYRIC_GET_FAILED;
				notifyChange(REFRESH_LYRIC);
				return;
			} 
			
			mLyric = lyric;
			// mSentences is cleared and refilled only when the lyric reports isInitDone(); the
			// size check below then decides between ready and failed.
			if (mLyric.isInitDone()) {
				mSentences.clear();
				for (int i = 0; i < mLyric.getLines(); i++) {
					mSentences.add(mLyric.getSentence(i));
				}
			}
			
			if (mSentences != null && mSentences.size() == 0) {
				mLyricState = LyricGetter.LYRIC_GET_FAILED;
				notifyChange(REFRESH_LYRIC);
			} else {
				mLyricState = LyricGetter.LYRIC_READY;
				if (mCurrentSong != null) {
					mCurrentSong.lyricPath = lyricPath;
					notifyChange(REFRESH_LYRIC);
				} else {
					mLyricState = LyricGetter.LYRIC_GET_FAILED;
					notifyChange(REFRESH_LYRIC);
				}
			}
		}
	};
	
	/**
	 * Millisecond clock value of the newest lyric request; loadMusicLyric and searchPicLyric set
	 * it before starting, and mLyricGetCb compares results against it.
	 */
	private long mLyricRequestId;
	/**
	 * Resets the lyric state to searching and tells listeners, so the old song's lyric is not
	 * shown for a new song.
	 */
	private void emptyLyricImage() {
		mLyricState = LyricGetter.SEARCH_LYRIC;
		notifyChange(REFRESH_LYRIC);
	}

	/**
	 * Requires a current song. The state is set to searching, any previous getter data is
	 * released, and a new request id is stamped before starting; a getter that refuses to start
	 * sets the failed state immediately.
	 */
	private void loadMusicLyric(boolean isOnline, boolean isdownload) {
		LogUtil.i(TAG, "loadMusicLyric isOnline = " + isOnline);
		if (mCurrentSong != null && mLyricGetter != null && mLyricGetCb != null) {
			mLyricState = LyricGetter.SEARCH_LYRIC;
			notifyChange(REFRESH_LYRIC);
			mLogController.startRecordAlbumPicLoad();

			boolean autoLoadLyric = false;
			// Automatic lyric download follows the preference only when isdownload is true;
			// otherwise it is off.
			if (isdownload) {
				autoLoadLyric = mPreferencesController.getDownLoadLyric();
			}
			mLyricGetter.releaseData();

			mLogController.startRecordLyricLoad();
			LyricGetRequest lyricRequest = LyricGetRequest.createLyricGetRequest(mCurrentSong);
			mLyricRequestId = System.currentTimeMillis();
			Log.d(TAG, "loadMusicLyric >>"+mLyricRequestId);
			lyricRequest.requestId = mLyricRequestId;
			boolean success = mLyricGetter.startLyricGetter(lyricRequest,
					mLyricGetCb, isOnline, autoLoadLyric, false);
			if (!success) {
				mLyricState = LyricGetter.LYRIC_GET_FAILED;
				notifyChange(REFRESH_LYRIC);
			}
		}

	}

	public void stop() {
		mHandler.sendEmptyMessage(MSG_STOP_PLAY);
	}
	

	/**
	 * A released player is rebuilt first. Playback needs mounted storage and audio focus. Without
	 * a current song the list's current one is taken; an unprepared player goes through the full
	 * playSong path, while a prepared one simply resumes and restarts the widget refresh loop.
	 */
	private void playImpl() {
		if (mPlayer == null) {
			initPlayers();
		}
		
		LogUtil.i(TAG, "play()");
		if (!mMediaMounted) {
			showToast("很抱歉，SDCARD卡不可用");
			return;
		}
		
		isServiceCreate = true;
		MusicUtils.setBooleanPref(TingApplication.getAppContext(), "init_from_last", false);

		if (!registerAudioFocusListener()) {
			return;
		}

		acquireWakeLock();	
		if (mCurrentSong == null) {
			mCurrentSong = mPlayingListManager.getCurrentSongSource();
		}
		
		if (mCurrentSong != null) {
			if (!mPlayer.isPrepared()) {
				playSong(mCurrentSong);
			} else {
				mPlayer.start();
				mPlayingState = PLAYING_STATE_PLAY;
				mMediaplayerHandler.removeMessages(MSG_INIT);
				mMediaplayerHandler.sendEmptyMessageDelayed(MSG_INIT, 1000);
			}
		}
	}

	/**
	 * Stored only for local songs, under the "init_music_image_path" preference.
	 */
	private void saveImagePath(String imagePath) {
		if (isPlayLocal()) {
			MusicUtils.setStringPref(this, "init_music_image_path", imagePath);
		}
	}

	/**
	 * Debounces rebuilds: three calls within 600 ms give one rebuild 600 ms after the third.
	 */
	private void updateNotification() {
		mNotificationHandler.removeMessages(0);
		mNotificationHandler.sendEmptyMessageDelayed(0, 600);
	}
	
	/**
	 * The notification stays while a song is playing, paused or requested; otherwise it is
	 * cancelled and foreground mode is dropped. "<unknown>" names are replaced with string
	 * resources, and an empty track name falls back to the song's path.
	 */
	@SuppressLint("HandlerLeak")
	private void doUpDateNotication(boolean force) {
		try {
			if (mCurrentSong != null
					&& (isPlaying() || isPaused() || isRequestPlaying())) {
				String cur = mCurrentSong.songName;
				String trackName = "";
				if (("<unknown>".equals(cur))) {
					trackName = getString(R.string.unknown_song_name);
				} else {
					trackName = cur;
				}
				if (TextUtils.isEmpty(trackName)) {
					trackName = mCurrentSong.path;
				}
				String artistName = getArtistName();

				if (("<unknown>".equals(artistName))) {
					artistName = getString(R.string.unknown_artist_name);
				}
				// A rebuild happens only when forced or when the track, artist or requested-play
				// state changed since the last build; mLastBitmap supplies the cover.
				if (force || !trackName.equals(mLastSongName)
						|| !artistName.equals(mLastArtistName)
						|| isRequestPlaying() != mLastIsPlaying) {

					Log.e(TAG, " >>>updateNotification");

					showNotification(trackName, trackName, artistName,
							mLastBitmap);

					mLastSongName = trackName;
					mLastArtistName = artistName;
					mLastIsPlaying = isRequestPlaying();
				}
			} else {
				NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				stopForegroundCompat(PLAYBACKSERVICE_STATUS, manager);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Cover shown in the notification. notifyChange clears it on PLAYINFO_CHANGED, so the next
	 * build uses the default image until setMusicImagePath provides the new cover.
	 */
	Bitmap mLastBitmap;
	int notification_id = 2;

	/**
	 * Tapping the notification starts the activity for the VIEW_UIMAIN action with NEW_TASK and
	 * CLEAR_TOP; the notification is posted through startForegroundCompat under
	 * PLAYBACKSERVICE_STATUS.
	 */
	private void showNotification(String ticket, String contentTitle,
			String contentText, Bitmap bitmap) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent("com.ixderex.mp3.oemc.android.VIEW_UIMAIN")
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);

		// API 11 and later get the builder with custom views; older versions get the plain
		// notification.
		Notification notification = Build.VERSION.SDK_INT >= 11 ? 
				generateNotificationAfterAPI11(ticket, contentTitle, contentText, bitmap, contentIntent)
				: generateNotificationBeforeAPI11(ticket, contentTitle, contentText, contentIntent);

		startForegroundCompat(PLAYBACKSERVICE_STATUS, notification, manager);
	}
	
	private Notification generateNotificationAfterAPI11(String ticker, String contentTitle, String contentText, Bitmap bitmap, PendingIntent contentIntent) {
		NotificationCompat.Builder builder = null;
		builder = new NotificationCompat.Builder(getApplicationContext());
		boolean isDefaultBitmap = false;
		// A missing cover falls back to the loader's default image, and that default hides the
		// image_icon view in both layouts.
		if (bitmap == null) {
			MusicImageLoader loader = MusicImageLoader.getInstance();
			bitmap = loader.getDefaultNotificationImage();
			isDefaultBitmap = true;
		}
		mLastBitmap = bitmap;
		LogUtil.d(TAG, "generateNotificationAfterAPI11(), isPlaying: " + isPlaying());
		
		int playPauseResId = R.drawable.bt_notificationbar_play;
		// The button shows pause while play is requested, so it matches the requested state even
		// while a stream is buffering.
		if (isRequestPlaying()) {
			playPauseResId = R.drawable.bt_notificationbar_pause;
		}

		RemoteViews statusbarView = generateNormalRemoteViews(contentTitle, contentText, bitmap, playPauseResId, contentIntent, isDefaultBitmap);
		
		builder.setSmallIcon(R.drawable.information_icon_4)  
		.setContentTitle(ticker)  
		.setContentIntent(contentIntent)
		.setOngoing(true);
		Notification notification = null;
		notification = builder.build();
		// From API 16 an expanded layout is attached as bigContentView; the compact layout is used
		// as contentView on every version.
		if (Build.VERSION.SDK_INT >= 16) {
			RemoteViews bigViews = generateBigRemoteViews(contentTitle, contentText, bitmap, playPauseResId, isDefaultBitmap);
			notification.bigContentView = bigViews;
			notification.contentView = statusbarView;
		} else {
			notification.contentView = statusbarView;
		}
		
		return notification;
	}
	
	private RemoteViews generateNormalRemoteViews(String trackName, String artist, Bitmap bitmap, int playpauseResid, PendingIntent contentIntent, boolean isImageDefault) {
		RemoteViews statusbarView = new RemoteViews(getPackageName(),
				R.layout.statusbar);

		statusbarView.setTextViewText(R.id.trackname, trackName);
		statusbarView.setTextViewText(R.id.artistalbum, artist);
			statusbarView.setImageViewBitmap(R.id.image, bitmap);
			statusbarView.setViewVisibility(R.id.image_icon, isImageDefault ? View.GONE : View.VISIBLE);
		statusbarView.setImageViewResource(R.id.playpause, playpauseResid);

		updateNotificationNormalViewIntent(statusbarView);
		return statusbarView;
	}
	
	private RemoteViews generateBigRemoteViews(String trackName, String artist, Bitmap bitmap, int playpauseResid, boolean isImageDefault) {
		RemoteViews bigViews = new RemoteViews(getPackageName(),
				R.layout.big_statusbar);
		bigViews.setTextViewText(R.id.trackname, trackName);
		bigViews.setTextViewText(R.id.artistalbum, artist);
		bigViews.setImageViewBitmap(R.id.image, bitmap);
		bigViews.setImageViewResource(R.id.playpause, playpauseResid);
		bigViews.setViewVisibility(R.id.image_icon, isImageDefault ? View.GONE : View.VISIBLE);
		updateNotificationBigViewIntent(bigViews);
		return bigViews;
	}

	/**
	 * Each button broadcasts an action that mCommandIntentReceiver handles. All use request code
	 * 0, but their actions differ, so each gets its own PendingIntent, and FLAG_UPDATE_CURRENT
	 * refreshes existing ones.
	 */
	private void updateNotificationNormalViewIntent(RemoteViews statusbarView) {
		Intent intent = new Intent(TOGGLEPAUSE_ACTION);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				getApplicationContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		statusbarView.setOnClickPendingIntent(R.id.playpause, pendingIntent);

		intent = new Intent(PREVIOUS_ACTION);
		pendingIntent = PendingIntent.getBroadcast(
				getApplicationContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		statusbarView.setOnClickPendingIntent(R.id.prev, pendingIntent);

		intent = new Intent(NEXT_ACTION);
		pendingIntent = PendingIntent.getBroadcast(
				getApplicationContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		statusbarView.setOnClickPendingIntent(R.id.next, pendingIntent);

		Intent exitIntent = new Intent(EXIT_APP_ACTION);
		PendingIntent pExitIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, exitIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		statusbarView.setOnClickPendingIntent(R.id.close, pExitIntent);
	}
	
	private void updateNotificationBigViewIntent(RemoteViews bigViews) {
		Intent intent = new Intent(TOGGLEPAUSE_ACTION);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				getApplicationContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		bigViews.setOnClickPendingIntent(R.id.playpause, pendingIntent);
		bigViews.setOnClickPendingIntent(R.id.playpause, pendingIntent);

		intent = new Intent(PREVIOUS_ACTION);
		pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		bigViews.setOnClickPendingIntent(R.id.prev, pendingIntent);

		intent = new Intent(NEXT_ACTION);
		pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		bigViews.setOnClickPendingIntent(R.id.next, pendingIntent);
		bigViews.setOnClickPendingIntent(R.id.next, pendingIntent);

		Intent exitIntent = new Intent(EXIT_APP_ACTION);
		PendingIntent pExitIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, exitIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		bigViews.setOnClickPendingIntent(R.id.close, pExitIntent);
	}

	/**
	 * The ongoing flag keeps the notification from being cleared by the user; the legacy
	 * setLatestEventInfo supplies title, text and tap intent.
	 */
	@SuppressWarnings("deprecation")
	private Notification generateNotificationBeforeAPI11(String ticker, String title, String content, PendingIntent contentIntent) {
		Notification status;
		if (Build.VERSION.SDK_INT > 10) {
			status = new Notification(R.drawable.information_icon_4,
					ticker, 0L);
		} else {
			status = new Notification(R.drawable.large_information_icon, ticker,
					0L);
		}

			status.flags |= Notification.FLAG_ONGOING_EVENT;


		status.setLatestEventInfo(this, title, content, contentIntent);
		return status;
	}

	/**
	 * Removing the opposite pending message makes the last request win: play then pause before
	 * mHandler runs leaves only MSG_PAUSE queued.
	 */
	public void play() {
		mHandler.removeMessages(MSG_PAUSE);
		mHandler.sendEmptyMessage(MSG_PLAY);
	}

	public void pause() {
		mHandler.removeMessages(MSG_PLAY);
		mHandler.sendEmptyMessage(MSG_PAUSE);
	}

	/**
	 * The paused state is set even when the player was not playing, so a buffering song also
	 * counts as paused. The notification is refreshed and the wake lock released.
	 */
	private void pauseImpl() {
		synchronized (this) {
			mPlayingState = PLAYING_STATE_PAUSE;
			if (isPlaying()) {
				LogUtil.d(TAG, "pause() mPlayModel=" + mPlayModel);
				mPlayer.pause();
				isUnMountPause = false;
			}
			updateNotification();
			releaseWakeLock();
		}
	}

	public void stopService() {
		mHandler.sendEmptyMessage(MSG_STOP_SERVICE);
	}
	
	/**
	 * Quits mHandler first, then resets and releases the player; mPlayer becomes null, so
	 * isPlaying, position and the effect methods fall back to their defaults.
	 */
	public void stopServiceImpl() {
		if (mHandler != null) {
			mHandler.quit();
		}
		if (mPlayer != null) {
			mPlayer.reset(0);
			mPlayer.release();
			mPlayer = null;
			notifyChange(PLAYINFO_CHANGED);

		}
	}
	
	
	/**
	 * Pauses and seeks to 0 without requesting playback, sets the stopped state, broadcasts it and
	 * removes the foreground notification.
	 */
	private void stopImpl() {
		if (mPlayer != null) {
			mPlayer.pause();
			seek(0, false);
		}
		mPlayingState = PLAYING_STATE_STOP;

		notifyChange(PLAYSTATE_CHANGED);

		gotoIdleState();
	}

	public void setPlayPos(int pos) {
		mPlayPos = pos;
	}

	private void gotoIdleState() {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		stopForegroundCompat(PLAYBACKSERVICE_STATUS, manager);
	}

	/**
	 * Copies only the first mPlayListLen entries under the service lock, so callers get a
	 * snapshot.
	 */
	public long[] getQueue() {
		synchronized (this) {
			int len = mPlayListLen;
			long[] list = new long[len];
			for (int i = 0; i < len; i++) {
				list[i] = mPlayList[i];
			}
			return list;
		}
	}

	/**
	 * Returns -1 in every case, so NOTIFY_ID in every broadcast is -1.
	 */
	public long getAudioId() {
		return -1;
	}
	
	public int getAudioType() {
		return mCurrentSong != null ? mCurrentSong.type : -1;
	}
	
	public long getMusicInfoId() {
		synchronized (this) {
			return mCurrentSong == null ? -1 : mCurrentSong.dbId;
		}
	}
	
	private String getPath() {
		return mCurrentSong == null ? null : mCurrentSong.path;
	}
	
	public long getSongId() {
		synchronized (this) {
			return mCurrentSong == null ? -1 : mCurrentSong.songId;
		}
	}
	
	
	public int getPlayListPosition() {
		synchronized (this) {
			if (mPlayingListManager != null) {
				return mPlayingListManager.getCurrentPosition();
			} else {
				return -1;
			}
		}
	}


	public String getAudioName() {
		synchronized (this) {
			return mCurrentSong == null ? "" : mCurrentSong.songName;
		}
	}

	public String getArtistName() {
		synchronized (this) {
			return mCurrentSong == null ? "" : mCurrentSong.artistName;
		}
	}

	public String getAlbumName() {
		synchronized (this) {
			return mCurrentSong == null ? "" : mCurrentSong.albumName;
		}
	}

	public int getPlayMode() {

		return mPlayingListManager.getPlayMode();
	}

	/**
	 * Stores the mode in the list manager, persists it under "play_mode" and broadcasts a state
	 * change.
	 */
	public boolean setPlayMode(int playMode) {
		mPlayingListManager.setPlayMode(playMode);
		notifyChange(PLAYSTATE_CHANGED);
		MusicUtils.setIntPref(this, "play_mode", playMode);
		return true;
	}


	public long position() {
		return (mPlayer == null) ? 0 : mPlayer.getCurrentPosition();
	}

	public long getDownloadProgress() {
		return (mPlayer == null) ? 0 : mPlayer.getLoadingProgress();
	}
	
	/**
	 * Reports 0 until the player has prepared its source.
	 */
	public long duration() {
		return (mPlayer == null || !mPlayer.isPrepared()) ? 0 : mPlayer.getDuration();
	}


	/**
	 * needPlay is held in mIsNeedPlay until the seek completes; the binder seek passes true and
	 * stopImpl passes false.
	 */
	private void seek(long newpos, boolean needPlay) {
		if (mPlayer != null) {
			mIsNeedPlay = needPlay;
			mPlayer.seekTo((int) newpos);
		}
	}


	private void getFreqValueRange(int[] freqValueRange) throws RemoteException {
		if (mPlayer != null) {
			mPlayer.getFreqValueRange(freqValueRange);
		}
	}

	private void getFreqData(int dataCount, int[] data)
			throws RemoteException {
		if (mPlayer != null) {
			mPlayer.getFreqData(dataCount, data);
		}
	}

	private short getEQNumberOfBands() {
		return mPlayer != null ? mPlayer.getEQNumberOfBands() : 0;
	}

	private void getEQBandLevelRange(int[] range) {
		if (mPlayer != null) {
			mPlayer.getEQBandLevelRange(range);
		}
	}

	public void setEQBandLevel(int band, int level) {
		if (mPlayer != null) {
			mPlayer.setEQBandLevel(band, level);
		}

	}

	private void enableAllEffect(boolean enabled) {
		if (mPlayer != null) {
			mPlayer.enableAllEffect(enabled);
		}
	}

	/**
	 * These four pass fixed mode codes straight to PlayingListManager and broadcast a state
	 * change; unlike setPlayMode they do not persist the mode.
	 */
	public void setNormalMode() {
		mPlayingListManager.setPlayMode(1);
		notifyChange(PLAYSTATE_CHANGED);
	}

	public void setRepeatOneMode() {
		mPlayingListManager
				.setPlayMode(3);
		notifyChange(PLAYSTATE_CHANGED);
		
	}

	public void setRepeatAllMode() {
		mPlayingListManager
				.setPlayMode(2);
		notifyChange(PLAYSTATE_CHANGED);
	}

	public void setShuffleMode() {
		mPlayingListManager.setPlayMode(4);
		notifyChange(PLAYSTATE_CHANGED);
	}
	

	/**
	 * isPlaying reflects the player itself, isRequestPlaying the requested state, and isIdle is
	 * true when there is no song or the state is idle.
	 */
	public boolean isPlaying() {
		return mPlayer == null ? false : mPlayer.isPlaying();
	}
	
	public boolean isRequestPlaying() {
		return mPlayingState == PLAYING_STATE_PLAY;
	}
	
	
	public boolean isIdle() {
		return !(mCurrentSong != null && mPlayingState != PLAYING_STATE_IDLE);
	}

	/**
	 * Chooses the radio list's emptiness in radio mode and the ordinary list's otherwise.
	 */
	private boolean isEmptyPlayList() {
		return  isPlayRadio() ? 
				mRadioPlayingListManager.isEmptyPlayList()
				:
				mPlayingListManager.isPlayingListEmpty();
	}
	
	/**
	 * Every broadcast carries the audio id, array queue length, artist and song name. Queue
	 * changes pass the real empty flag to the widgets, PLAYINFO_STOP always passes empty, and
	 * other actions pass non-empty.
	 */
	public void notifyChange(String what) {
		debuginfo("notifyChange what=" + what);
		Intent intent = new Intent(what);
		intent.putExtra(NOTIFY_ID, Long.valueOf(getAudioId()));
		intent.putExtra(NOTIFY_PLAYLIST_LENGTH, mPlayListLen);
		intent.putExtra(NOTIFY_ARTISTNAME, getArtistName());
		intent.putExtra(NOTIFY_AUDIONAME, getAudioName());
		
		// The cover is cleared before broadcasting so the next notification build does not show
		// the previous song's image.
		if(PLAYINFO_CHANGED.equals(what)){
			mLastBitmap = null;
		}
		sendBroadcast(intent);
		if (PLAYLIST_QUEUE_CHANGED.equals(what)) {
			updateWidgets(what, isEmptyPlayList());
		} else if (PLAYINFO_STOP.equals(what)) {
			updateWidgets(what, true);
		} else {
			// Only info and state changes schedule a notification rebuild.
			if (what.equals(PLAYINFO_CHANGED)
					|| what.equals(PLAYSTATE_CHANGED)) {
				Log.e(TAG,">>"+what);
				updateNotification();
			}
			updateWidgets(what, false);
		}
	}
	
	private void updateWidgets(String what, boolean empty) {
		debuginfo("updateWidgets what="+what+" empty="+empty);
		mAppWidgetProvider.notifyChange(this, what, empty);
		mAppWidget4to1Provider.notifyChange(this, what,
				empty);
		
	}


	public int removeAudios(long[] ids, int playlistType) {
		return 0;
	}

	/**
	 * Removes only the first entry whose id matches and broadcasts a queue change when one was
	 * removed.
	 */
	public int removeAudio(long id) {
		int numremoved = 0;
		synchronized (this) {
			for (int i = 0; i < mPlayListLen; i++) {
				if (mPlayList[i] == id) {
					numremoved += removeAudiosInternal(i, i);
					break;
				}
			}
		}

		if (numremoved > 0) {
			notifyChange(PLAYLIST_QUEUE_CHANGED);
		}
		return numremoved;
	}

	/**
	 * changedMeta is computed before removal: it is true only when exactly the current entry is
	 * removed. Passing Integer.MAX_VALUE as last removes through the end of the queue and also
	 * broadcasts a state change.
	 */
	public int removeAudioArray(int first, int last, int playlistType) {
		boolean changedMeta = (first == last && first == mPlayPos);

		int numremoved = removeAudiosInternal(first, last);
		if (numremoved > 0) {
			if (changedMeta) {
				notifyChange(PLAYINFO_CHANGED);
			}
			if (last == Integer.MAX_VALUE) {
				notifyChange(PLAYSTATE_CHANGED);
			}
		}

		return numremoved;
	}
	
	/**
	 * Clamps first to 0 and last to the end, shifts the tail down and returns the count removed.
	 * Example: length 5, position 3, removing 1..2: the position becomes 3 − 2 = 1, entries 3 and
	 * 4 move to 1 and 2, and the length becomes 3.
	 */
	private int removeAudiosInternal(int first, int last) {
		synchronized (this) {
			if (last < first)
				return 0;
			if (first < 0)
				first = 0;
			if (last >= mPlayListLen)
				last = mPlayListLen - 1;

			boolean gotonext = false;
			if (first <= mPlayPos && mPlayPos <= last) {
				mPlayPos = first;
				gotonext = true;
			} else if (mPlayPos > last) {
				mPlayPos -= (last - first + 1);
			}
			int num = mPlayListLen - last - 1;
			for (int i = 0; i < num; i++) {
				mPlayList[first + i] = mPlayList[last + 1 + i];
			}
			mPlayListLen -= last - first + 1;

			// When the current entry was removed the position points at the first index after the
			// removed range. An empty queue stops playback and sets the position to -1; otherwise
			// a position past the end wraps to 0 and playback restarts if it was playing. stop and
			// play only post messages.
			if (gotonext) {
				if (mPlayListLen == 0) {
					stop();
					mPlayPos = -1;
					notifyChange(REFRESH_IMAGE);
				} else {
					if (mPlayPos >= mPlayListLen) {
						mPlayPos = 0;
					}
					boolean wasPlaying = isPlaying();
					stop();
					if (wasPlaying) {
						play();
					}
				}
			}
			return last - first + 1;
		}
	}

	private long mCurImageGetterId = -1;
	/**
	 * Reloads the cover only for a positive id different from the last one cacheFlowImages
	 * recorded.
	 */
	public void cacheFlowImagesFromOutside(long id){
		if (id != mCurImageGetterId && id > 0) {
			cacheFlowImages();
		}
	}
	
	public void cacheFlowImages() {
		LogUtil.d(TAG, "++++cacheFlowImages()!!");
		mCurImageGetterId = getAudioId();
		if (getAudioId() >= 0) {
			loadMusicImage(false);
		}
	}

	public String getImagePath() {
		return mCurrentSong != null ? mCurrentSong.albumImagePath : null;
	}

	/**
	 * Reports NO_LYRIC while storage is unmounted or there is no song, whatever the last lyric
	 * state was.
	 */
	public int getLyricState() {
		return mMediaMounted && mCurrentSong != null ? mLyricState : LyricGetter.NO_LYRIC;
	}

	/**
	 * Returns null when no lyric is loaded, it is not initialised, or it has no lines; otherwise
	 * one string per line in order.
	 */
	public String[] getLyricSentences() {
		String[] sens = null;
		if (mLyric != null) {
			if (mLyric.isInitDone()) {
				if(mSentences.size() != 0){
					sens = new String[mSentences.size()];
					for (int i = 0; i < mSentences.size(); i++) {
						sens[i] = mSentences.get(i).getContent();
					}
				}
			}
		}

		return sens;
	}
	
	public String getLyricRawString() {
		String ret = null;
		if (mLyric != null && mLyric.isInitDone()) {
			ret =mLyric.getRawLyricStr();
		}
		return ret;
	}

	/**
	 * Each time has the lyric's offset added: a line starting at 12000 with offset -500 is
	 * reported as 11500. getToTimes applies the same offset to end times.
	 */
	public long[] getFromTimes() {
		long[] froms = null;
		if (mLyric != null) {
			if (mLyric.isInitDone()) {
				if(mSentences.size() != 0){
					int offset = mLyric.getOffset();
					froms = new long[mSentences.size()];
					for (int i = 0; i < mSentences.size(); i++) {
						froms[i] = mSentences.get(i).getFromTime() + offset;
					}
				}
			}
		}

		return froms;
	}

	public long[] getToTimes() {
		long[] tos = null;
		if (mLyric != null) {
			if (mLyric.isInitDone()) {
				if(mSentences.size() != 0){
					int offset = mLyric.getOffset();
					tos = new long[mSentences.size()];
					for (int i = 0; i < mSentences.size(); i++) {
						tos[i] = mSentences.get(i).getToTime() + offset;
					}
				}
			}
		}

		return tos;
	}

	/**
	 * audioId is not used; the current song's lyric path is returned, or "" when there is none.
	 */
	private String getLyricPath(long audioId) {
		return mCurrentSong == null || StringUtils.isEmpty(mCurrentSong.lyricPath) ? "" : mCurrentSong.lyricPath;
	}

	/**
	 * DEL (3) is returned when the current song is already a favourite and ADD (2) otherwise,
	 * including when there is no song.
	 */
	public int getFaveriteState() {
		if (mCurrentSong != null){
			if (FavoriteController.isFaved(this, mCurrentSong.songId, mCurrentSong.dbId)) {
				return STATE_FAVRITE_DEL;
			} else {
				return STATE_FAVRITE_ADD;
			}
		} else {
			return STATE_FAVRITE_ADD;
		}
	}

	public static boolean isPlayRadio(){
		return mIsPlayingRadio;
	}

	public boolean isPlayLocal() {
		return mCurrentSong != null && mCurrentSong.type == Song.TYPE_LOCAL;
	}

	/**
	 * Unmounted storage or no song gives DISABLE. A downloaded file gives DOWNLOADED; otherwise
	 * the download record decides: an error status gives ERROR, any other existing record counts
	 * as DOWNLOADING, and no record gives NULL.
	 */
	public int getDownloadState() {
		if (!mMediaMounted) {
			return STATE_DOWNLOAD_DISABLE;
		}

		if (mCurrentSong != null) {
			if (LocalController.isDownloaded(this, mCurrentSong.artistName,
					mCurrentSong.albumName, mCurrentSong.songName)) {
				return STATE_DOWNLOADED;
			} else {
				DownloadInfo dInfo = null;
				long id = mCurrentSong.songId;
				dInfo = mDownloadController.getDownloadInfo(id);
				if (dInfo != null) {
					if (DownloadHelper.isStatusError(dInfo.mStatus)) {
						return STATE_DOWNLOAD_ERROR;
					} else if (DownloadHelper.isStatusInformational(dInfo.mStatus)) {

						return STATE_DOWNLOADING;
					} else {
						return STATE_DOWNLOADING;
					}

				} else {
					return STATE_DOWNLOAD_NULL;
				}
			}
		} else {
			return STATE_DOWNLOAD_DISABLE;
		}
	}

	/**
	 * Returns true when a new download may start. High-quality songs skip the state checks; a
	 * failed download is resumed from the list with a REFRESH_DOWNLOAD broadcast and returns
	 * false; downloaded or in-progress songs return false.
	 */
	public boolean preDownloadCheck() {
		if (!mMediaMounted) {
			showToast("很抱歉，SDCARD卡不可用.");
			return false;
		}

		if (mCurrentSong == null) {
			return false;
		}
		
		if (isHighQuality()) {
			return true;
		}
		int downloadState = getDownloadState();

		if (downloadState == STATE_DOWNLOADED) {
			showToast("歌曲已下载...");
			return false;
		} else if (downloadState == STATE_FILE_EXIST) {
			showToast("已经是本地歌曲了...");
			return false;
		} else if (downloadState == STATE_DOWNLOAD_ERROR) {
			long id = mCurrentSong.songId;
			DownloadInfo dInfo = mDownloadController.getDownloadInfo(id);
			if (dInfo != null) {
				mDownloadController.resumeFromDownloadList(dInfo.mId);
				notifyChange(REFRESH_DOWNLOAD);
			}
			return false;
		}else if (downloadState == STATE_DOWNLOADING) {
			return false;
		}

		return true;
	}

	public void DownloadProgressChanged(int dType) {
	}

	public void DownloadDataChanged() {
		debuginfo("@@@###+++DownloadDataChanged,");
		notifyChange(REFRESH_DOWNLOAD);
	}

	/**
	 * Binder facade that forwards calls to the service through a weak reference, so the binder
	 * does not keep the service alive. isPlaying, isStopped, getSongId and isIdle return fixed
	 * defaults once the service has been collected. Binder calls arrive on binder threads, while
	 * playback requests are posted on to mHandler.
	 */
	private final class ServiceStub extends IMusicPlayService.Stub {
		WeakReference<MusicPlayService> mService;

		ServiceStub(MusicPlayService musicPlaybackService) {
			mService = new WeakReference<MusicPlayService>(musicPlaybackService);
		}

		@Override
		public boolean isPlaying() {
			MusicPlayService service = mService.get();
			return service == null ? false : service.isPlaying();
		}

		@Override
		public boolean isStopped() {
			MusicPlayService service = mService.get();
			return service == null ? true : service.isStopped();
		}

		@Override
		public long getSongId() {
			MusicPlayService service = mService.get();
			return service == null ? -1 : service.getSongId();
		}

		@Override
		public boolean isIdle() {
			MusicPlayService service = mService.get();
			return service == null ? true : service.isIdle();
		}

		@Override
		public boolean isPaused() {
			return mService.get().isPaused();
		}

		@Override
		public void play() {

			mService.get().play();
		}

		@Override
		public void pause() {

			mService.get().pause();
		}

		@Override
		public void stop() {
			mService.get().stop();
		}


		@Override
		public String getPath() {
			return mService.get().getPath();
		}

		@Override
		public long getAudioId() {
			return mService.get().getAudioId();
		}

		@Override
		public String getAudioName() {
			return mService.get().getAudioName();
		}

		@Override
		public String getArtistName() {
			return mService.get().getArtistName();
		}

		@Override
		public String getAlbumName() {

			return mService.get().getAlbumName();
		}

		@Override
		public void setPlayPos(int pos) {
			mService.get().setPlayPos(pos);
		}

		@Override
		public boolean isRecentlyPlaylist() {
			return mService.get().isRecentlyPlaylist();
		}

		@Override
		public void setRecentlyPlaylist(boolean playlistOnline) {
			mService.get().setRecentlyPlaylist(playlistOnline);
		}

		@Override
		public int getPlayMode() {

			return mService.get().getPlayMode();
		}

		@Override
		public void setPlayMode(int playMode) { 
			mService.get().setPlayMode(playMode);
		}

		@Override
		public long position() {

			return mService.get().position();
		}

		@Override
		public long duration() {

			return mService.get().duration();
		}
		
		@Override
		public long getDownloadProgress() {
			return mService.get().getDownloadProgress();
		}

		@Override
		public void seek(long position) {

			mService.get().seek(position,true);
		}

		@Override
		public void setNormalMode() {
			mService.get().setNormalMode();
		}

		@Override
		public void setRepeatOneMode() {
			mService.get().setRepeatOneMode();
		}

		@Override
		public void setRepeatAllMode() {
			mService.get().setRepeatAllMode();
		}

		@Override
		public void setShuffleMode() {
			mService.get().setShuffleMode();
		}

		@Override
		public int removeAudioArray(int first, int last, int playlistType) {

			return mService.get().removeAudioArray(first, last, playlistType);
		}

		@Override
		public int removeAudios(long[] audios, int playlistType) {
			return mService.get().removeAudios(audios, playlistType);
		}

		@Override
		public String getLyricPath(long audioId) {
			return mService.get().getLyricPath(audioId);
		}

		@Override
		public String[] getLyricSentences() {
			return mService.get().getLyricSentences();
		}

		@Override
		public long[] getFromTimes() {
			return mService.get().getFromTimes();
		}

		@Override
		public long[] getToTimes() {
			return mService.get().getToTimes();
		}

		@Override
		public boolean getServiceState() {
			return MusicPlayService.getServiceState();
		}

		@Override
		public void setServiceState(boolean statues) {
			MusicPlayService.setServiceState(statues);
		}
		

		@Override
		public String getImagePath() {
			return mService.get().getImagePath();
		}
		
		@Override
		public void cacheFlowImages() {
			mService.get().cacheFlowImages();
		}

		@Override
		public int getLyricState() throws RemoteException {
			return mService.get().getLyricState();
		}

		@Override
		public int getDownloadState() throws RemoteException {
			return mService.get().getDownloadState();
		}

		@Override
		public int getFavriteState() throws RemoteException {
			return mService.get().getFaveriteState();
		}

		/**
		 * Null callbacks are ignored; RemoteCallbackList handles duplicate registration and dead
		 * clients.
		 */
		@Override
        public void registerCallback(IMusicPlayCallback cb) {
            if(cb != null)
                mCBacks.register(cb);
        }

		@Override
        public void unregisterCallback(IMusicPlayCallback cb) {
            if(cb != null)
                mCBacks.unregister(cb);
        }

		@Override
		public boolean isPlayRadio() throws RemoteException {
			mService.get();
			return MusicPlayService.isPlayRadio();
		}

		@Override
		public boolean isPlayLocal() throws RemoteException {
			return mService.get().isPlayLocal();
		}

		@Override
		public void searchPicLyric(String name, String artist, boolean downlrc)
				throws RemoteException {
			mService.get().searchPicLyric(name, artist, downlrc);
		}

		@Override
		public String getShowUrl() throws RemoteException {
			return mService.get().getShowUrl();
		}

		@Override
		public boolean isHighQuality() throws RemoteException {
			return mService.get().isHighQuality();
		}

		@Override
		public boolean preDownloadCheck() throws RemoteException {
			return mService.get().preDownloadCheck();
		}

		@Override
		public void notifyChange(String what) throws RemoteException {
			mService.get().notifyChange(what);
		}

		@Override
		public void setDefaultPlayMode(int playMode) throws RemoteException {
			mService.get().setDefaultPlayMode(playMode);		
		}

		@Override
		public void useEQpreset(int preset) throws RemoteException {
			mService.get().useEQpreset(preset);		

		}

		@Override
		public void setSurroundLevel(int level) throws RemoteException {
			mService.get().setSurroundLevel(level);		

		}

		@Override
		public void getSurroundLevelRange(int[] range) throws RemoteException {
			mService.get().getSurroundLevelRange(range);		

		}

		@Override
		public void enableEffect(int nEffectType, boolean bEnable)
				throws RemoteException {
			mService.get().enableEffect(nEffectType, bEnable);		
		}

		@Override
		public void getFreqValueRange(int[] freqValueRange)
				throws RemoteException {
			mService.get().getFreqValueRange(freqValueRange);

		}

		@Override
		public void getFreqData(int dataCount, int[] data)
				throws RemoteException {
			mService.get().getFreqData(dataCount, data);
		}

		@Override
		public int getEQNumberOfBands() throws RemoteException {
			return (int) mService.get().getEQNumberOfBands();
		}

		@Override
		public void getEQBandLevelRange(int[] range) throws RemoteException {
			mService.get().getEQBandLevelRange(range);

		}

		@Override
		public void setEQBandLevel(int band, int level) {
			mService.get().setEQBandLevel(band, level);
		}

		@Override
		public void enableAllEffect(boolean enabled) throws RemoteException {
			mService.get().enableAllEffect(enabled);		

		}


		@Override
		public long getMusicInfoId() throws RemoteException {
			return mService.get().getMusicInfoId();
		}

		@Override
		public int getPlayListPosition() throws RemoteException {
			return mService.get().getPlayListPosition();
		}

		@Override
		public void playCurrent() throws RemoteException {
			mService.get().playCurrent();
		}

		@Override
		public void playNext(int playNext) throws RemoteException {
			mService.get().playNext(playNext);
		}

		@Override
		public void playPrevious() throws RemoteException {
			mService.get().playPrevious();			
		}

		@Override
		public void playRadioChannel(RadioChannel rc) throws RemoteException {
			mService.get().playRadioChannel(rc);
		}

		@Override
		public void playAtPosition(int position) throws RemoteException {
			mService.get().playAtPosition(position);
		}

		@Override
		public void playFromWidget() throws RemoteException {
			mService.get().playFromWidget();
		}

		@Override
		public void playNextFromWidget() throws RemoteException {	
			mService.get().playNextFromWidget();
		}

		@Override
		public void playPreviousFromWidget() throws RemoteException {
			mService.get().playPreviousFromWidget();		
		}

		@Override
		public String getResourceType() throws RemoteException {
			return mService.get().getResourceType();	
		}

		@Override
		public String getLyricRawString() throws RemoteException {
			return mService.get().getLyricRawString();	
		}
	}



	@Override
	public IBinder onBind(Intent intent) {
		mServiceInUse = true;
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		mServiceInUse = true;
	}

	/**
	 * The service stops itself on unbind only when nothing plays, no resume after a call is
	 * pending, the array queue is empty and no AUDIO_ENDED message is queued. Returning true makes
	 * the system call onRebind for later binds.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		mServiceInUse = false;
		if (!isPlaying() && !mResumeAfterCall && mPlayListLen <= 0
				&& !mMediaplayerHandler.hasMessages(AUDIO_ENDED)) {
			stopSelf(mServiceStartId);
			isServiceCreate = false;
		}
		return true;
	}

	private boolean isEmpty(String string) {
		return string == null || string.length() == 0;
	}

	/**
	 * Persisted under "play_default_mode" only; the current list's mode is not changed.
	 */
	public void setDefaultPlayMode(int playMode) {
		MusicUtils.setIntPref(this, "play_default_mode", playMode);
	}

	public void useEQpreset(int preset) {
		if (mPlayer != null) {
			mPlayer.useEQpreset(preset);
		}
	}

	public void setSurroundLevel(int level) {
		if (mPlayer != null) {
			mPlayer.setSurroundLevel(level);
		}
	}

	public void getSurroundLevelRange(int[] range) {
		if (mPlayer != null) {
			mPlayer.getSurroundLevelRange(range);
		}
	}

	public void enableEffect(int nEffectType, boolean bEnable) {
		if (mPlayer != null) {
			mPlayer.enableEffect(nEffectType, bEnable);
		}
	}
	
	/**
	 * Toasts need a looper thread, so the toast is posted to the main looper; this lets code on
	 * mHandler or binder threads show one.
	 */
	private void showToast(final String msg) {
		Handler mainThreadHandler = new Handler(Looper.getMainLooper());
		mainThreadHandler.post(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void showToast(final int resid) {
		Handler mainThreadHandler = new Handler(Looper.getMainLooper());
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), resid, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Shows the mobile-network hint once per service instance.
	 */
	private void showUseMobileNetworkHint() {
		if (mShowHintOnMobile) {
			mShowHintOnMobile = false;
			showToast(R.string.play_online_show_network_hint);
		}
	}

	private void showLongToast(String msg){
		ToastUtils.showLongToast(this, msg);
	}
	
	/**
	 * The show URL is returned only for resource types "2" and "3"; no song or a null URL gives
	 * "".
	 */
	public String getShowUrl() {
		synchronized (this) {
			if (mCurrentSong == null) {
				return "";
			} else {
				String showUrl = mCurrentSong.showUrl;
				
				if (showUrl == null) {
					return "";
				}
				
				if (mCurrentSong.resourceType.equals("2") || mCurrentSong.resourceType.equals("3")) {
					return showUrl;
				} else {
					return "";
				}
			}
		}
	}
	
	public String getResourceType() {
		return mCurrentSong == null ? "" : mCurrentSong.resourceType;
	}
	
	/**
	 * Starts a manual lyric search with the given names and a fresh request id, so late results
	 * from older requests are discarded. The current song is then renamed, its album set to
	 * UNKNOWN_STRING, local files are updated when downlrc is set, a cover search starts, and
	 * isUserSearch is set for the lyric callback.
	 */
	public void searchPicLyric(String name, String artist, boolean downlrc) {
		// The id is replaced even when the search cannot start, which also makes any pending lyric
		// result stale.
		mLyricRequestId = System.currentTimeMillis();
		if (mLyricGetter != null && mCurrentSong != null
				&& mLyricGetCb != null) {
			mLyricState = LyricGetter.SEARCH_LYRIC;
			notifyChange(REFRESH_LYRIC);
			boolean success = mLyricGetter.startLyricGetter(mLyricRequestId,
					name, artist, mCurrentSong.from, mLyricGetCb, true);
			if (!success) {
				// A refused search reports NO_LYRIC rather than failed.
				mLyricState = LyricGetter.NO_LYRIC;
			}
			notifyChange(REFRESH_LYRIC);
		}
		
		if (mCurrentSong != null) {
			mCurrentSong.artistName = artist;
			mCurrentSong.songName = name;
			mCurrentSong.albumName = UNKNOWN_STRING;


			if (mCurrentSong.type == Song.TYPE_LOCAL && downlrc) {
				String path = getPath();
				mLocalController.updateMusicForSearchAlumbImageAndLyric(this,
						path, name, artist);
			}
			loadMusicImageBySearch(true, artist, name);
		}
		isUserSearch = true;
	}
 
	/**
	 * Returns true in every case, so loadMusicImage always asks the loader for online lookup.
	 */
	private boolean isOnlineMusic() {
	    return true;
	}

	/**
	 * Success and failure both go through setMusicImagePath, failure with a null path so the
	 * current song's image path is cleared when the tag still matches.
	 */
	private MusicImageCallback mMusicImageLoadCallback = new MusicImageCallback() {
		
		@Override
		public void onImageLoadSuccess(String imageTag, String artist,
				String album, String title, String imagePath, Bundle extra) {
			debuginfo("onImageLoadSuccess imageTag:" + imageTag
					+ " getAudioId()=" + getAudioId() + ",imagePath:"
					+ imagePath);

			setMusicImagePath(imageTag, artist, album, imagePath);
		}
		
		@Override
		public void onImageLoadFailed(String imageTag, String artist,
				String album, String title, String errorMessage, Bundle extra) {
			debuginfo("onImageLoadFailed imageTag=" + imageTag
					+ " errorMessage=" + errorMessage);

			setMusicImagePath(imageTag, artist, album, null);
		}
	};
	
	/**
	 * A user-triggered load (isFromUser true) skips the local-only lookup and always allows
	 * downloading; otherwise the local lookup is used and downloading follows the preference. The
	 * song's id, names and album link are copied into a BaiduMp3MusicFile for the loader.
	 */
	private void loadMusicImage(boolean isFromUser) {
		boolean fromLocal = false;
		boolean downloadImage = false;
		LogUtil.i(TAG, "loadMusicImage, force=" + isFromUser);
		Log.e("desk","loadMusicImage");
		if (mCurrentSong != null && mMusicImageLoadCallback != null) {
			downloadImage = mPreferencesController.getDownLoadImage();

			debuginfo("loadMusicImage trackName="
					+ (mCurrentSong == null ? "null" : mCurrentSong.songName));

			fromLocal = (isFromUser == true ? false : true);
			downloadImage = (isFromUser == true ? true : downloadImage);
			synchronized (this) {
				MusicImageLoader loader = MusicImageLoader.getInstance();
				BaiduMp3MusicFile bmmf = new BaiduMp3MusicFile();
				bmmf.mId_1 = mCurrentSong.songId;
				bmmf.mTrackName = mCurrentSong.songName;
				bmmf.mArtistName = mCurrentSong.artistName;
				bmmf.mAlbumName = mCurrentSong.albumName;
				bmmf.mAlbumImage = mCurrentSong.albumImageLink;
				loader.loadImage(bmmf, isOnlineMusic(), fromLocal,
						downloadImage, mMusicImageLoadCallback);
			}

		} else {
			LogUtil.i(TAG, "loadMusicImage, audioId=" + getAudioId());
		}
	}

	/**
	 * Same flag rules as loadMusicImage, but with the searched artist and track name, no album,
	 * and the online flag set to false.
	 */
	private void loadMusicImageBySearch(boolean isFromUser, String artist, String trackName) {
		boolean fromLocal = false;
		boolean downloadImage = false;
		LogUtil.i(TAG, "loadMusicImage, force=" + isFromUser);
		Log.e("desk","loadMusicImageBySearch");
		if (mCurrentSong != null && mMusicImageLoadCallback != null) {
			downloadImage = mPreferencesController.getDownLoadImage();

			debuginfo("loadMusicImage trackName="
					+ (mCurrentSong == null ? "null" : mCurrentSong.songName));

			fromLocal = (isFromUser == true ? false : true);
			downloadImage = (isFromUser == true ? true : downloadImage);
			synchronized (this) {
				MusicImageLoader loader = MusicImageLoader.getInstance();
				BaiduMp3MusicFile bmmf = new BaiduMp3MusicFile();
				bmmf.mId_1 = mCurrentSong.songId;
				bmmf.mTrackName = trackName;
				bmmf.mArtistName = artist;
				loader.loadImage(bmmf, false, fromLocal,
						downloadImage, mMusicImageLoadCallback);
			}
		} else {
			LogUtil.i(TAG, "loadMusicImage, audioId=" + getAudioId());
		}
	}
	
	/**
	 * Results are applied only when the callback's tag matches a tag built from the current song's
	 * id, artist, album and name, so covers for a song already skipped are dropped. Empty artist
	 * or album fields are filled from the callback. Any Throwable is printed and swallowed.
	 */
	private void setMusicImagePath(String imageTag, String cbArtist, String cbAlbum, String imagePath) {
		try {
			LogUtil.i(TAG, "setMusicImagePath, path=" + imagePath + ", imageTag=" + imageTag
					+ ", artist/album=" + cbArtist + "/" + cbAlbum);
			mLogController.endRecordAlbumPicLoad();
			
			if (mCurrentSong == null || StringUtils.isEmpty(imageTag)) {
				return;
			}
			
			
			String currArtist = mCurrentSong.artistName;
			String currAlbum = mCurrentSong.albumName;
			String currSong = mCurrentSong.songName;
			Long currSongId  = mCurrentSong.songId;
			String currTag = MusicImageHelper.createSongTag(currSongId, currArtist, currAlbum, currSong);
			
			LogUtil.i(TAG, "setMusicImagePath, currTag=" + currTag + ">>"  );
			// A non-empty path is also saved for local songs; REFRESH_IMAGE is broadcast even when
			// the path is null.
			if (imageTag.equals(currTag)) {
				mCurrentSong.albumImagePath = imagePath;
				if (MusicImageHelper.isArtistEmpty(mCurrentSong.artistName)) {
					mCurrentSong.artistName = cbArtist;
				}
				
				if (MusicImageHelper.isAlbumEmpty(mCurrentSong.albumName)) {
					mCurrentSong.albumName = cbAlbum;
				}
				
				debuginfo("setMusicImagePath path=" + imagePath);
				
				if (!StringUtils.isEmpty(imagePath)) {
					saveImagePath(imagePath);
				}
				notifyChange(REFRESH_IMAGE);
				
				MusicImageLoader loader = MusicImageLoader.getInstance();
				// The cached bitmap is looked up by the callback's artist and album with the
				// current song name.
				Bitmap bitmap = loader.getImageFromCache(cbArtist, cbAlbum, currSong);
				
				// refresh the notification only when the cover actually changed
				if (bitmap != null && (!ImageUtils.hasHoneycombMR1() || !bitmap.sameAs(mLastBitmap))) {
					// On systems without Bitmap.sameAs any cached cover counts as changed, so the
					// notification is rebuilt, forced, whenever a bitmap is found.
					mLastBitmap = bitmap;
					Log.e(TAG, "image >>"+ bitmap);
					doUpDateNotication(true);
				}
			}

		} catch(Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up startForeground and stopForeground by reflection; if either is missing both are
	 * cleared and setForeground is tried instead, leaving all three null when none exists.
	 */
	private void createForegroundSwitch(String serviceName) {
		LogUtil.d(TAG, "createForegroundSwitch constructor");
		try {
			mStartForeground = getClass().getMethod("startForeground",
					mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground",
					mStopForegroundSignature);
			LogUtil.d(TAG, "+++ startForeground in mStartForeground is created");
		} catch (NoSuchMethodException e) {
			mStopForeground = mStartForeground = null;
			try {
				mSetForeground = getClass().getMethod("setForeground",
						mSetForegroundSignature);
				LogUtil.d(TAG, "+++ setForeground in mSetForeground is created");
			} catch (NoSuchMethodException e1) {}
		}
	}
	
	
	/**
	 * Reflection failures are logged as warnings and otherwise ignored, so a failed foreground
	 * call does not stop playback.
	 */
	void invokeMethod(Method method, Object[] args) {
		try {
			method.invoke(this, args);
		} catch (InvocationTargetException e) {
			Log.w("invokeMethod", "Unable to invoke method", e);
		} catch (IllegalAccessException e) {
			Log.w("invokeMethod", "Unable to invoke method", e);
		}
	}
	
	
	/**
	 * Prefers startForeground with the id and notification. The fallback marks the service
	 * foreground with setForeground(true) and posts the notification through NotificationManager;
	 * when neither method was found nothing is shown.
	 */
	public void startForegroundCompat(int id, Notification notification, NotificationManager nm) {
		LogUtil.d("startForegroundCompat enter");
		if (mStartForeground != null && mStartForegroundArgs != null) {
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			invokeMethod(mStartForeground, mStartForegroundArgs);
		} else {
			if (mSetForeground != null && mSetForegroundArgs != null) {
				mSetForegroundArgs[0] = Boolean.TRUE;
				invokeMethod(mSetForeground, mSetForegroundArgs);
				nm.notify(id, notification);
			}
			LogUtil.d("startForegroundCompat exit");
		}
	}
		
	/**
	 * The notification is cancelled first in every case, then foreground mode is left through
	 * stopForeground(true) or setForeground(false), whichever was found.
	 */
	public void stopForegroundCompat(int id, NotificationManager nm) {
		LogUtil.d("stopForegroundCompat enter");
		if (nm != null) {
			nm.cancel(id);
		}
		if (mStopForeground != null && mStopForegroundArgs != null) {
			mStopForegroundArgs[0] = Boolean.TRUE;
			invokeMethod(mStopForeground, mStopForegroundArgs);
		} else if (mSetForeground != null && mSetForegroundArgs != null) {
			mSetForegroundArgs[0] = Boolean.FALSE;
			invokeMethod(mSetForeground, mSetForegroundArgs);
			LogUtil.d("stopForegroundCompat exit");
		}
	}
	
}
