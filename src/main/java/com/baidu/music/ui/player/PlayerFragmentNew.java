/*
 * This fragment runs the full-screen music player screen. It builds a PlayerView, binds to the
 * music play service, listens for playback broadcasts and passes user actions to the service:
 * play, seek, mode, favorite, download, share and page jumps. Broadcasts reach refreshUI through
 * mStatusListener. refreshUI handles an action at once when the player panel is fully open.
 * Otherwise it queues the action in delayActions, and handleDelayActions replays the queue later.
 * A RefreshHandler tick first fires after 600 ms and then repeats every 800 ms to refresh progress
 * and lyrics. Most service calls check whether mPlayService is null, because it stays null until
 * onServiceConnected runs.
 */
package com.baidu.music.ui.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.music.common.config.Config;
import com.baidu.music.common.player.Song;
import com.baidu.music.common.sapi.LoginHelper;
import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.ShareWebsiteDialog;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.utils.VolumeUtil;
import com.baidu.music.common.widget.AutoCloseDialog;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.logic.download.DownloadHighQualityStrategy;
import com.baidu.music.logic.favorites.FavoriteController;
import com.baidu.music.logic.loader.image.MusicImageHelper;
import com.baidu.music.logic.loader.image.MusicImageLoader;
import com.baidu.music.logic.local.LocalPlaylistController;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.player.NowPlaylistSingleton;
import com.baidu.music.logic.playlist.PlayingListManager;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.logic.service.IMusicPlayService;
import com.baidu.music.logic.service.MusicPlayService;
import com.baidu.music.logic.user.LoginDialogHelper;
import com.baidu.music.ui.BaseFragment;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.equalizer.SoundOptimizationActivity;
import com.baidu.music.ui.favorites.FavoriteSong;
import com.baidu.music.ui.online.OnlineAlbumDetailFragment;
import com.baidu.music.ui.online.OnlineSingerDetailFragment;
import com.baidu.music.ui.player.view.PlayerView;
import com.baidu.music.ui.setting.SettingActivity;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PlayerFragmentNew extends BaseFragment implements MusicImageLoader.ImageCallback,
		PlayerView.PlayerCallBack {

	String TAG = "PlayerFragmentNew";
	private static final boolean DEBUG = true;

	/**
	 * Menu item ids. MENU_SLEEP_MODE and MENU_SLEEP_MODE_CLOSE share one icon, and
	 * onPrepareOptionsMenu1 shows only one of the two, depending on the stored auto-close time.
	 */
	public static final int MENU_SETTING = 0;
	public static final int MENU_SLEEP_MODE = 1;
	public static final int MENU_SEARCH_PIC = 3;
	public static final int MENU_SLEEP_MODE_CLOSE = 10;

	/**
	 * Play mode values sent to the service's setDefaultPlayMode and to PlayerView.setPlayMode.
	 * onModeClick cycles them NORMAL, REPEAT_ONE, REPEAT_ALL, SHUFFLE, then back to NORMAL, which
	 * is not their numeric order.
	 */
	public static final int PLAY_MODE_NORMAL = 1;
	public static final int PLAY_MODE_REPEAT_ALL = 2;
	public static final int PLAY_MODE_REPEAT_ONE = 3;
	public static final int PLAY_MODE_SHUFFLE = 4;

	PlayerView mPlayerView;

	/**
	 * Read with mCurrentScreen in wakeLockCheck to decide whether the window keeps the screen on.
	 */
	public boolean isShow = true;

	/**
	 * Image tag of the last track shown by handleTrackInfoChanged. The album image is replaced
	 * only when a new tag differs from this one.
	 */
	private String mCurrentKey;

	/**
	 * Set and cleared by the buffering broadcasts, and also cleared on stream_open_complete. While
	 * it is true, handlePlayState reports state 3 no matter what isPlaying returns.
	 */
	boolean isBuffering = false;

	/**
	 * Null until the binding connects and again after a disconnect, so most callers check it
	 * before each remote call.
	 */
	private IMusicPlayService mPlayService = null;
	RefreshHandler mHandler;
	/**
	 * Page index from onPageSelected. Only index 2 keeps the screen on.
	 */
	int mCurrentScreen;

	private PowerManager.WakeLock mWakeLock;

	/**
	 * Favorite state read from the service after a track change or a favorite add or cancel.
	 * refreshFavorButton turns it into the button state and returns the value stored in mIsFaved.
	 */
	private int mFavState;

	/**
	 * Name and artist captured when the search dialog opens. They prefill the dialog's two edit
	 * fields, which are replaced each time the dialog is rebuilt.
	 */
	String mSongName;
	String mArtistName;
	EditText mSongNameText;
	EditText mSingerNameText;
	TextView mConfirmBtn;
	Dialog mSearchPicLyricDialog;
	ShareWebsiteDialog mShareWebsiteDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built in code, not inflated. Registering this fragment as its callback
		// routes the view's click, seek and lyric events back to the methods below.
		mPlayerView = new PlayerView(getActivity());
		mPlayerView.setPlayerCallBack(this);
		setFragmentCached();
		return mPlayerView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Only arguments that carry "launcher_from" reach dealWithAladin, and it runs before init
		// binds the service.
		mExtraBundle = getArguments();
		
		if (mExtraBundle != null && mExtraBundle.containsKey("launcher_from")) {
			dealWithAladin(mExtraBundle);
		}
		// 视图在onCreateView中创建，这里初始化广播、服务绑定等逻辑
		init();

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// Scroll position of the main activity's player container. Any positive value means the
		// player is at least partly open, so onShow refreshes the track. A value equal to the
		// container height means fully open, so queued actions are replayed. Example: with height
		// 1200, a scroll of 1200 runs both steps, while a scroll of 400 runs only onShow.
		int sy = UIMain.getUIMain().getPlayerView().getScrollY();
		if (sy > 0) {
			onShow();
		}
		if (sy == UIMain.getUIMain().getPlayerView().getHeight()) {
			handleDelayActions();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Undoes each registration made in init: both receivers, the service binding and the
		// playlist listener. Otherwise they would keep references to this fragment after its view
		// is gone.
		unshowShareDialog();

		unRegisterStatusReceiver();
		// bindService binds through the application context, so the unbind must use the same
		// context.
		getActivity().getApplicationContext().unbindService(mMusicServiceConnection);
		PlayingListManager.getInstance(getActivity()).unregisterPlayListChangedListener(mOnPlayListChangedListener);

	}

	/**
	 * Called from onViewCreated. Each step here has a matching release in onDestroyView.
	 */
	void init() {
		initWakeLock();
		registerStatusReceiver();
		bindService();
		PlayingListManager.getInstance(getActivity()).registerPlayListChangedListener(mOnPlayListChangedListener);
	}

	/**
	 * If the service is not bound yet, this only starts the binding. setService then refreshes the
	 * track once the connection arrives. If it is bound, this refreshes the track now and queues
	 * refresh_image once, so album art reloads when handleDelayActions drains the queue.
	 */
	public void onShow() {
		Log.d("desk", "onShow");
		try {
			if (mPlayService == null) {
				bindService();
				return;
			}
			handleTrackInfoChanged();
			if (!delayActions.contains("com.ixderex.mp3.refresh_image")) {
				delayActions.add("com.ixderex.mp3.refresh_image");
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		Log.i("desk", "onShow");
	}

	public void wakeLockCheck() {
		// 如果在播放器界面，屏幕常亮
		if (isShow && mCurrentScreen == 2) {
			keepScreenOn();
		} else {
			// 退出播放界面则释放屏幕常亮
			disableKeepScreenOn();
		}
	}

	private void keepScreenOn() {
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void disableKeepScreenOn() {
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void wakeLockRelease() {
		if (DEBUG) LogUtil.d(TAG, "wakeLockRelease");
		// WakeLock.release throws when the lock is not held, so the release is guarded by isHeld.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	private void initWakeLock() {
	}

	/**
	 * Consumes volume up, volume down and back key-down events only while the PlayerView operation
	 * panel is shown, and returns true for those. Key-up events and all other keys return false,
	 * so the caller can handle them.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (mPlayerView.isOperationShown()) {
				VolumeUtil.increaseVolume(mContext);
				mPlayerView.refreshOperationView();
				return true;
			}
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (mPlayerView.isOperationShown()) {
				VolumeUtil.decreaseVolume(mContext);
				mPlayerView.refreshOperationView();
				return true;
			}
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (mPlayerView.isOperationShown()) {
				mPlayerView.hideOperation();
				return true;
			}
		}

		return false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// All four items are added here. onPrepareOptionsMenu1 decides which of them are visible.
		menu.add(Menu.NONE, MENU_SEARCH_PIC, 0, "搜索词图").setIcon(R.drawable.btn_playing_option_search);
		menu.add(Menu.NONE, MENU_SLEEP_MODE_CLOSE, 0, "关闭定时").setIcon(R.drawable.menu_sleep_mode);
		menu.add(Menu.NONE, MENU_SLEEP_MODE, 0, "睡眠模式").setIcon(R.drawable.menu_sleep_mode);
		menu.add(Menu.NONE, MENU_SETTING, 0, "设置").setIcon(R.drawable.menu_settings);

	}

	/**
	 * Hides every item, then turns on the fixed ones. It shows the close-timer item only when the
	 * stored auto-close time is positive. For example, a stored -1 or 0 shows "sleep mode"
	 * instead.
	 */
	public void onPrepareOptionsMenu1(Menu menu) {
		final int count = menu.size();
		for (int i = 0; i < count; i++) {
			final MenuItem item = menu.getItem(i);
			item.setVisible(false);
		}
		menu.findItem(MENU_SEARCH_PIC).setVisible(true);
		menu.findItem(MENU_SLEEP_MODE).setVisible(true);
		menu.findItem(MENU_SETTING).setVisible(true);
		PreferencesController mSp = PreferencesController
				.getPreferences(getActivity());
		if (mSp.getAutoClosetime() > 0) {
			menu.findItem(MENU_SLEEP_MODE).setVisible(false);
			menu.findItem(MENU_SLEEP_MODE_CLOSE).setVisible(true);
		} else {
			menu.findItem(MENU_SLEEP_MODE).setVisible(true);
			menu.findItem(MENU_SLEEP_MODE_CLOSE).setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		Intent intent;

		switch (item.getItemId()) {
		case MENU_SETTING:
			intent = new Intent();
			intent.setClass(getActivity(), SettingActivity.class);
			startActivity(intent);
			break;
		case MENU_SLEEP_MODE: // 显示对话框，让用户手动选择关闭时间
			AutoCloseDialog autoCloseDialog = new AutoCloseDialog(getActivity());
			autoCloseDialog.show();
			break;
		case MENU_SEARCH_PIC:
			// Checks the network before opening the search dialog, and onSearchPicLyricClick
			// checks it again.
			if (NetworkHelpers.isNetworkAvailable(getActivity())) {
				onSearchPicLyricClick();
			} else {
				ToastUtils.showShortToast(getActivity(), getString(R.string.online_network_connect_error));
			}
			break;
		case MENU_SLEEP_MODE_CLOSE:
			// Writing -1 makes getAutoClosetime() > 0 false, so the next menu preparation shows
			// the sleep-mode item again.
			PreferencesController
					.getPreferences(getActivity()).setAutoClosetime(-1L);
			ToastUtils.showLongToast(getActivity(), "睡眠定时已关闭");
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	/**
	 * 显示搜索词图对话框
	 */
	private void onSearchPicLyricClick() {
		// Does nothing while the dialog is already showing, so a second dialog is never stacked on
		// top.
		if (mSearchPicLyricDialog == null || !mSearchPicLyricDialog.isShowing()) {
			if (!NetworkHelpers.isNetworkAvailable(mContext)) {
				ToastUtils.showShortToast(mContext, mContext.getString(R.string.online_network_connect_error));
			}
			else {
				try {
					// A failing remote call is only logged, which leaves the names from the
					// previous capture in place.
					mSongName = mPlayService.getAudioName();
					mArtistName = mPlayService.getArtistName();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// 没有歌曲在播放时提示用户，不再显示对话框
				try {
					// An idle or stopped service ends the flow with a toast before any dialog is
					// shown.
					if (mPlayService.isIdle() ||
							mPlayService.isStopped()) {
						ToastUtils.showLongToast(mContext, "没有歌曲在播放");
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				LogController.createInstance().pvListClicked("spl");

				// With the Wi-Fi-only preference on and a mobile connection, the user must first
				// confirm in OnlyConnectInWifiDialog. onContinue opens the search dialog, and
				// onCancel drops the request. download, share, onGotoAlbum and onGotoArtist use
				// the same pattern.
				PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
				if (pc.getOnlyUseWifi()
						&& NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
					OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(
							getActivity());
					connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {

						@Override
						public void onContinue() {
							showSearchLyricAndPicDialog();
						}

						@Override
						public void onCancel() {
						}
					});
					connectInWifiDialog.show();
				} else {
					showSearchLyricAndPicDialog();
				}
			}
		}
	}

	/**
	 * Bound to the cancel button of each newly built search dialog.
	 */
	private View.OnClickListener mCancelClicked2 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mSearchPicLyricDialog != null) {
				mSearchPicLyricDialog.dismiss();
			}
		}
	};

	/**
	 * Needs a non-empty trimmed song name, while the artist may be empty. It launches
	 * SearchLyricPicActivity with the edited names plus the service's current album, song and
	 * artist names.
	 */
	private View.OnClickListener mSaveClicked2 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!NetworkHelpers.isNetworkAvailable(mContext)) {
				ToastUtils.showShortToast(mContext, mContext.getString(R.string.online_network_connect_error));
			} else {
				String song = mSongNameText.getText().toString().trim();
				String singer = mSingerNameText.getText().toString().trim();
				if (TextUtils.isEmpty(song)) {
					ToastUtils.showLongToast(mContext, "歌曲名不能为空");
				} else {
					try {
						Intent it = new Intent(UIMain.getUIMain(), SearchLyricPicActivity.class);
						it.putExtra("NewSongName", song);
						it.putExtra("NewArtistName", singer);
						it.putExtra("AlbumName", mPlayService.getAlbumName());
						it.putExtra("SongName", mPlayService.getAudioName());
						it.putExtra("ArtistName", mPlayService.getArtistName());
						// SongPath carries the local file path only for local playback. Online
						// tracks send an empty string.
						if (mPlayService.isPlayLocal()) {
							it.putExtra("SongPath",
									PlayingListManager.getInstance(UIMain.getUIMain()).getCurrentSongSource().path);
						} else {
							it.putExtra("SongPath", "");
						}
						// 跳转前收起软键盘
						((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE))
								.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
						startActivity(it);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The dialog is dismissed even if building or starting the intent threw,
					// because the catch only logs.
					if (mSearchPicLyricDialog != null) {
						mSearchPicLyricDialog.dismiss();
					}
				}
			}
		}
	};

	/**
	 * Builds a new content view on each call and reassigns the edit-text fields, so mSaveClicked2
	 * always reads the dialog that is currently showing.
	 */
	private void showSearchLyricAndPicDialog() {
		View contentView = LayoutInflater.from(getActivity()).inflate(
				R.layout.layout_search_pic_lyric, null);

		mSongNameText = (EditText) contentView.findViewById(R.id.rename_song);
		mSongNameText.setText(mSongName);
		mSingerNameText = (EditText) contentView
				.findViewById(R.id.rename_artist);
		mSingerNameText.setText(mArtistName);

		// A stored name that is empty or the "<unknown>" placeholder is cleared from the field, so
		// the user types a fresh one.
		if (StringUtils.isEmpty(mSongName) || "<unknown>".equals(mSongName))
			mSongNameText.setText("");
		if (StringUtils.isEmpty(mArtistName)
				|| "<unknown>".equals(mArtistName))
			mSingerNameText.setText("");

		// Puts each cursor at the end of the stored name's length. If a field was cleared above or
		// a name is null, that length no longer fits and the call throws. The catch then puts both
		// cursors at 0.
		try {
			mSongNameText.setSelection(mSongName.length());
			mSingerNameText.setSelection(mArtistName.length());
		} catch (Exception e) {
			e.printStackTrace();
			mSongNameText.setSelection(0);
			mSingerNameText.setSelection(0);
		}
		mSongNameText.requestFocus();
		mConfirmBtn = (TextView) contentView.findViewById(R.id.rename_create);
		mConfirmBtn.setOnClickListener(mSaveClicked2);
		TextView cancelBtn = (TextView) contentView
				.findViewById(R.id.rename_cancel);
		cancelBtn.setOnClickListener(mCancelClicked2);

		// The dialog comes from DialogUtils, and the search content is set as its view. The
		// dismiss listener does nothing.
		mSearchPicLyricDialog = DialogUtils
				.createLyricPicDialog(getActivity());
		mSearchPicLyricDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		mSearchPicLyricDialog.setContentView(contentView);
		mSearchPicLyricDialog.show();
	}

	/**
	 * On connect, this pulls the current track, forces a lyric refresh and requests album art, so
	 * the screen is up to date without waiting for a broadcast. A null service, from a disconnect,
	 * only logs.
	 */
	private void setService(IMusicPlayService service) {
		mPlayService = service;
		if (mPlayService == null) {
			if (DEBUG) LogUtil.d(TAG, "setService...");
		} else {
			try {
				handleTrackInfoChanged();
				refreshLyric(true);
				handleAlbumImageChanged();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * asInterface wraps the binder in the AIDL proxy that every mPlayService call goes through.
	 */
	private ServiceConnection mMusicServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			if (DEBUG) LogUtil.d(TAG, "service connected");
			try {
				setService(IMusicPlayService.Stub.asInterface(service));
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			if (DEBUG) LogUtil.d(TAG, "service unconnected");
			setService(null);
		}
	};

	/**
	 * Flags 0 means no BIND_AUTO_CREATE, so this binding does not create the service itself, and
	 * onServiceConnected fires only while the service exists. The method also restarts the refresh
	 * tick. It creates the handler lazily, points its weak reference at this fragment, and removes
	 * pending message 0 before posting a new one after 600 ms, so only one tick chain runs.
	 */
	private void bindService() {
		if (DEBUG) LogUtil.d(TAG, "start service");
		Intent i = new Intent(getActivity().getApplicationContext(), MusicPlayService.class);
		getActivity().getApplicationContext().bindService(i, mMusicServiceConnection, 0);
		if (mHandler == null) {
			mHandler = new RefreshHandler(this);
		}
		if (mHandler.mPlayerWeakReference == null
				|| mHandler.mPlayerWeakReference.get() == null) {
			mHandler.mPlayerWeakReference = new WeakReference<PlayerFragmentNew>(this);
		}
		mHandler.removeMessages(0);
		mHandler.sendEmptyMessageDelayed(0, 600);
	}

	/**
	 * Ignores broadcasts until the inherited mInited flag is set, and whenever UIMain reports that
	 * isNomarlPlayerCurrent() is false.
	 */
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 未初始化完成时不处理
			if (!mInited)
				return;
			if (UIMain.getUIMain() != null && !UIMain.getUIMain().isNomarlPlayerCurrent()) {
				return;
			}
			refreshUI(context, intent);
		}
	};

	/**
	 * Unlike mStatusListener, this applies buffering changes at once, even when the player panel
	 * is not open.
	 */
	private BroadcastReceiver mBufferStatusListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				LogUtil.d(TAG, "+++onReceive,action:" + action);
				try {
					if ("com.ixderex.mp3.show_buffering_text".equals(action)) {
						isBuffering = true;
					} else if ("com.ixderex.mp3.unshow_buffering_text".equals(action)) {
						isBuffering = false;
					}
					handlePlayState();
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
		}

	};

	/**
	 * Actions that have no branch in handleActions still pass through refreshUI. There they keep
	 * the refresh tick alive but otherwise do nothing.
	 */
	private void registerStatusReceiver() {
		IntentFilter f = new IntentFilter();
		f.addAction("com.ixderex.mp3.playing_state_changed");
		f.addAction("com.ixderex.mp3.playlist_queue_changed");
		f.addAction("com.ixderex.mp3.playinfo_changed");
		f.addAction("com.ixderex.mp3.playlist_completed");

		f.addAction("com.ixderex.mp3.refresh_progressbar");

		f.addAction("com.ixderex.mp3.refresh_lyric");
		f.addAction("com.ixderex.mp3.music_downLoading");
		f.addAction("com.ixderex.mp3.stream_open_complete");
		f.addAction("com.ixderex.mp3.refresh_image");

		f.addAction("com.ixderex.mp3.refresh_download");
		f.addAction("com.ixderex.mp3.check_player");

		f.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		f.addAction("com.ixderex.mp3.show_login_dialog");
		f.addAction("com.ixderex.mp3.show_fav_login_dialog");
		f.addAction("com.ixderex.mp3.show_mobile_network_dialog");
		f.addAction("com.ixderex.mp3.show_radio_fav_login_dialog");
		f.addAction("com.ixderex.mp3.refresh_songurl");
		f.addAction("com.ixderex.mp3.unrefresh_songurl");
		f.addAction("com.ixderex.mp3.radio.channelname.change");
		f.addAction("com.ixderex.mp3.seek.complete");
		// Registers a copy of the filter on the activity, so unRegisterStatusReceiver must run on
		// the same activity.
		getActivity().registerReceiver(mStatusListener, new IntentFilter(f));

		registerBufferStatusReceiver();
	}

	private void registerBufferStatusReceiver() {
		IntentFilter f = new IntentFilter();
		f.addAction("com.ixderex.mp3.show_buffering_text");
		f.addAction("com.ixderex.mp3.unshow_buffering_text");
		getActivity().registerReceiver(mBufferStatusListener, new IntentFilter(f));
	}

	/**
	 * Both receivers must still be registered here, because unregisterReceiver throws
	 * IllegalArgumentException for a receiver that is not registered. This pairs one call with
	 * each init.
	 */
	private void unRegisterStatusReceiver() {
		getActivity().unregisterReceiver(mStatusListener);
		getActivity().unregisterReceiver(mBufferStatusListener);
	}

	/**
	 * Returns without doing anything once the fragment is detached or has no view. Otherwise it
	 * rebinds if needed, revives the handler if its fragment reference is gone, and then either
	 * handles or queues the action.
	 */
	private void refreshUI(Context context, Intent intent) {
		if (isDetached() || getView() == null) {
			return;
		}
		String action = intent.getAction();
		if (action != null) {
			LogUtil.d(TAG, "+++onReceive,action:" + action);
			Log.i(TAG, ">>>" + action);
			try {
				int sy = UIMain.getUIMain().getPlayerView().getScrollY();
				if (mPlayService == null) {
					bindService();
				}
				if (mHandler == null
						|| mHandler.getPlayerWeakReference() == null
						|| mHandler.getPlayerWeakReference().get() == null) {
					mHandler = new RefreshHandler(this);
				}
				
				// 避免重复推送刷新消息
				if (!mHandler.hasMessages(0)) {
					mHandler.sendEmptyMessageDelayed(0, 600);
				}
				
				// A negative scroll, or one equal to the container height, means the panel is
				// fully open, so the action is handled now. For example, with height 1200, a
				// scroll of 1200 handles at once, while a scroll of 0 queues.
				if (sy < 0 || sy == UIMain.getUIMain().getPlayerView().getHeight()) {
					handleActions(context, action);
				} else {
					// Each action is queued at most once. playinfo_changed goes to the front so
					// the track info is refreshed before queued lyric or image actions replay.
					if (!delayActions.contains(action)) {
						if (action.equals("com.ixderex.mp3.playinfo_changed")) {
							// 播放信息变化放在最前面处理
							delayActions.add(0, action);
						} else {
							delayActions.add(action);
						}
					}
					Log.i(TAG, "delayActions >>>" + action);
				}

			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Repaints the play queue whenever PlayingListManager reports a list change, whether or not
	 * the player is open.
	 */
	private PlayingListManager.OnPlayListChangedListener mOnPlayListChangedListener = new PlayingListManager.OnPlayListChangedListener() {

		@Override
		public void onPlayListChanged() {
			try {
				handlePlayQueueChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Maps each action string to its refresh steps. For playinfo_changed, the track info must come
	 * before the queue image reset and the queue relocation. refresh_songurl has a branch but does
	 * nothing.
	 */
	private void handleActions(Context context, String action)
			throws Exception {
		Log.e(TAG, "handleActions >>>>  " + action);
		if (action.equals("com.ixderex.mp3.playing_state_changed")) {
			handlePlayState();
		} else if (action.equals("com.ixderex.mp3.refresh_lyric")) {
			handleRefreshLyric();
		} else if (action.equals("com.ixderex.mp3.playinfo_changed")) {
			handleTrackInfoChanged();
			resetQueueImage();
			handlePlayQueueLocate();
		} else if (action.equals("com.ixderex.mp3.refresh_image")) {
			handleAlbumImageChanged();
		} else if (action.equals("com.ixderex.mp3.stream_open_complete")) {
			isBuffering = false;
			handlePlayState();
		} else if (action
				.equals("com.ixderex.mp3.playlist_queue_changed")
				|| action.equals("com.ixderex.mp3.refresh_list")) {
			handlePlayQueueChanged();
		} else if ("com.ixderex.mp3.show_fav_login_dialog".equals(action)) {
			LoginDialogHelper.showFavLoginDialog(getActivity());
		} else if (action.equals("com.ixderex.mp3.playlist_completed")) {
			handlePlayState();
			ToastUtils.showShortToast(context, R.string.playlist_completed);
		} else if ("com.ixderex.mp3.refresh_songurl".equals(action)) {
			// 重新请求播放源时无需处理
		}
	}

	/**
	 * Swallows view errors so the caller's remaining steps still run.
	 */
	void resetQueueImage() {
		try {
			mPlayerView.restQueueImage();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	void handlePlayQueueLocate() {
		try {
			mPlayerView.locateQueue();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}


	void handlePlayQueueChanged() throws Exception {
		mPlayerView.refreshPlayQueue();
	}

	// 播放状态：1 播放中，2 停止，3 缓冲中
	void handlePlayState() throws Exception {
		// Buffering takes priority over isPlaying. Without a service the view shows the stopped
		// state. The favorite button is repainted on every call, using the last mFavState.
		if (mPlayService == null) {
			mPlayerView.setCurrentPlayState(2);
		} else {
			if (isBuffering) {
				mPlayerView.setCurrentPlayState(3);
			} else {
				boolean isPlaying = mPlayService.isPlaying();
				if (isPlaying) {
					mPlayerView.setCurrentPlayState(1);
				} else {
					mPlayerView.setCurrentPlayState(2);
				}
			}

		}

		mIsFaved = mPlayerView.refreshFavorButton(mFavState);

	}

	/**
	 * Decides whether onFavorClick cancels or adds a favorite.
	 */
	private boolean mIsFaved;
	/**
	 * elapsedRealtime of the last accepted seek event. It is reset to 0 on touch start, so the
	 * first drag event always passes the duration > 0 check.
	 */
	private long mLastSeekEventTime;

	/**
	 * Reads names, show URL, play mode and favorite state from the service and pushes them to the
	 * view. The album image changes only when the image tag differs from mCurrentKey, and then it
	 * comes from the memory cache, which may return null and clear the image. refreshEq runs even
	 * without a service.
	 */
	void handleTrackInfoChanged() throws Exception {
		Song song = PlayingListManager.getInstance(mContext).getCurrentSongSource();
		mLastSong = song;

		if (mPlayService != null) {
			String songName = mPlayService.getAudioName();
			String artistName = mPlayService.getArtistName();
			String albumName = mPlayService.getAlbumName();
			String url = mPlayService.getShowUrl();
			mCurrentPlayMode = mPlayService.getPlayMode();
			mFavState = mPlayService.getFavriteState();

			mPlayerView.setPlayMode(mCurrentPlayMode);

			String key = MusicImageHelper.createImageTag(artistName,
					albumName, songName);
			Log.e("desk", "handleTrackInfo >>>>  " + songName + "," + artistName + "," + albumName + ">>>" + key);

			mPlayerView.setTrackInfo(songName, artistName, albumName, url);
			mIsFaved = mPlayerView.refreshFavorButton(mFavState);
			boolean isCanDownload = isCanDownload();
			mPlayerView.refreshDownlaodButton(isCanDownload);

			if (!key.equals(mCurrentKey)) {
				Log.e("desk", "--------> "+ songName);
				MusicImageLoader loader = MusicImageLoader.getInstance();
				Bitmap bitmap = loader.getImageFromMemCache(artistName, albumName, songName);
				mPlayerView.setAlbumImage(bitmap);
			}
			mCurrentKey = key;
		}
		mPlayerView.refreshEq();
	}

	/**
	 * Key of the last image applied by loadImageHandler. It starts empty, so the first callback
	 * never matches it.
	 */
	private String loadedKey = "";

	/**
	 * getImageFromCache gets this fragment as its callback. A cache hit returns the bitmap now,
	 * and a miss is answered later through onLoadFromDisk. Only a non-null bitmap is applied here,
	 * so the current art stays until that callback arrives. Queue data is set on every call while
	 * the service is bound.
	 */
	void handleAlbumImageChanged() throws Exception {
		Log.d(TAG, "handleAlbumImageChanged");
		MusicImageLoader loader = MusicImageLoader.getInstance();
		if (mPlayService != null) {
			int id = (int) mPlayService.getSongId();
			if (id <= 0) {
				id = mPlayService.getPlayListPosition();
			}
			String aritstName = mPlayService.getArtistName();
			String audioName = mPlayService.getAudioName();
			String albumName = mPlayService.getAlbumName();
			Bitmap bitmap = loader.getImageFromCache(aritstName, albumName, audioName, this);
			Log.w("desk", "handleAlbumImageChanged >>> "+bitmap);
			if (bitmap != null) {
				mPlayerView.setHasAlbum(true);
				mPlayerView.setAlbumImage(bitmap);
			}
			
			mPlayerView.setQueueData(aritstName, albumName, audioName);
		}
	}

	/**
	 * Without a service the view gets lyric state 2 and no data. Otherwise it gets the sentences
	 * with their start and end times. When updateLyric returns true, a forced position refresh
	 * follows.
	 */
	void handleRefreshLyric() throws Exception {
		if (mPlayService == null) {
			int state = 2;
			mPlayerView.updateLyric(state, null, null, null);
		} else {
			int state = mPlayService.getLyricState();

			String[] sentences = mPlayService.getLyricSentences();
			long[] times = mPlayService.getFromTimes();
			long[] toTimes = mPlayService.getToTimes();

			boolean result = mPlayerView.updateLyric(state, sentences, times, toTimes);
			if (result) {
				refreshLyric(true);
			}
		}
	}

	/**
	 * Last duration read by refreshPlayTimeAndProgress. onPlaySeekProgressChanged uses it to turn
	 * bar progress into milliseconds.
	 */
	long mDuration;
	/**
	 * -1 means no override. While the user drags, it holds the target position. That position is
	 * shown instead of the service's and is sent to seek when the touch ends.
	 */
	long mPosOverride = -1;

	/**
	 * Body of each refresh tick. The play state is always repainted. Progress and lyrics refresh
	 * only when the panel is fully open and the service is playing or the download progress is not
	 * 100, so a paused track whose download is still under 100 keeps updating.
	 */
	void refreshPlay() throws Exception {
		handlePlayState();
		int sy = UIMain.getUIMain().getPlayerView().getScrollY();
		if (sy < 0 || sy == UIMain.getUIMain().getPlayerView().getHeight()) {
			if (mPlayService != null && (mPlayService.isPlaying()
					|| mPlayService.getDownloadProgress() != 100)) {
				refreshPlayTimeAndProgress();
				refreshLyric(false);
			}
		}
	}

	/**
	 * Uses the drag override when one is set, and caps the position at the duration. For example,
	 * a position of 245000 with a duration of 240000 shows 240000. A negative position or a
	 * non-positive duration resets the bar to zero.
	 */
	void refreshPlayTimeAndProgress() throws Exception {
		try {
			if (mPlayService != null) {
				long position;
				if (mPosOverride < 0) {
					position = mPlayService.position();
				} else {
					position = mPosOverride;
				}
				mDuration = mPlayService.duration();
				boolean isplaying = mPlayService.isPlaying();
				if (position >= 0 && mDuration > 0) {
					if (position > mDuration && mDuration != 0) {
						position = mDuration;
					}
					long downloadPro = mPlayService
							.getDownloadProgress();
					mPlayerView.refreshProgress(position, downloadPro, mDuration);
				} else {
					mPlayerView.refreshProgress(0L, 0L, 0L);
				}

			} else {
				mPlayerView.refreshProgress(0L, 0L, 0L);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Passes the play state to the lyric view before the position, so the view scrolls with the
	 * current state.
	 */
	void refreshLyric(boolean force) throws Exception {
		if (mPlayService != null) {
			long position = mPlayService.position();
			long duration = mPlayService.duration();
			mPlayerView.mLyricView.setIsPlaying(mPlayService.isPlaying());
			mPlayerView.refreshLyric(force, position, duration);
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageSelected(int index) {
		try {
			mCurrentScreen = index;
			wakeLockCheck();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Static, holding only a weak reference, so a pending message does not keep a destroyed
	 * fragment alive. Each message refreshes only while the normal player is current and showing.
	 * It then reposts itself after 800 ms on the fragment's current mHandler, so the loop runs as
	 * long as the fragment is reachable.
	 */
	static class RefreshHandler extends Handler {
		WeakReference<PlayerFragmentNew> mPlayerWeakReference;

		public RefreshHandler(PlayerFragmentNew player) {
			mPlayerWeakReference = new WeakReference<PlayerFragmentNew>(player);
		}

		public WeakReference<PlayerFragmentNew> getPlayerWeakReference() {
			return mPlayerWeakReference;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				PlayerFragmentNew player = mPlayerWeakReference.get();
				if (player != null) {
					UIMain main = UIMain.getUIMain();
					if (main.isNomarlPlayerCurrent() && main.isPlayerShowing()) {
						player.refreshPlay();
					}
					// 周期性刷新播放进度
					if (player.mHandler != null) {
						player.mHandler.removeMessages(0);
						player.mHandler.sendEmptyMessageDelayed(0, 800);
					}
				}

			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Seeks to the time of the lyric line the user dragged to, capped at the duration. For
	 * example, with toTime 250000 and a duration of 240000, the seek goes to 240000.
	 */
	@Override
	public void onLyricMoveEnd(long toTime) {
		LogController.createInstance().pvListClicked("pdr");
		try {
			long seekLocation = toTime > mPlayService.duration() ? mPlayService
					.duration() : toTime;
			mPlayService.seek(seekLocation);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onPlaySeekBarStartTouch() {
		mLastSeekEventTime = 0;
	}

	/**
	 * Sends the override position to the service and repaints before clearing it. Later ticks then
	 * read the service position again.
	 */
	@Override
	public void onPlaySeekBarStopTouch() {
		try {
			if (mPlayService == null)
				return;
			mPlayService.seek(mPosOverride);
			refreshPlay();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		mPosOverride = -1;
	}

	/**
	 * Only user-driven changes count. Progress is divided by 10000 as a fraction of mDuration. For
	 * example, with a duration of 240000 ms, progress 2500 gives an override of 60000 ms. Nothing
	 * is sent to the service until the touch ends.
	 */
	@Override
	public void onPlaySeekProgressChanged(int progress, boolean fromuser) {
		if (!fromuser || mPlayService == null) {
			return;
		}

		long now = SystemClock.elapsedRealtime();
		long duration = now - mLastSeekEventTime;
		if (duration > 0) {
			mLastSeekEventTime = now;
			if (mDuration > 0) {
				mPosOverride = mDuration * progress / 10000;
				if (mPosOverride > mDuration) {
					mPosOverride = mDuration * 970 / 100;
				}
			}
		}
	}

	@Override
	public void onPlayClick() {
		playOrPause();
	}

	@Override
	public void onPreClick() {
		pre();
	}

	@Override
	public void onNextClick() {
		next();
	}

	/**
	 * Toggles on the service's current state. Without a service this does nothing.
	 */
	private void playOrPause() {
		try {
			if (mPlayService != null) {
				if (mPlayService.isPlaying()) {
					mPlayService.pause();
				} else {
					mPlayService.play();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Both directions go through one controller call, with false for previous and true for next,
	 * and the controller receives the service even when it is null.
	 */
	private void pre() {
		MusicPlayServiceController.doPrevOrNextCheck(getActivity(), mPlayService, false);

	}

	private void next() {
		MusicPlayServiceController.doPrevOrNextCheck(getActivity(), mPlayService, true);

	}

	/*
	 * 音效处理点击
	 */
	@Override
	public void onEqClick() {
		LogController.createInstance().pvListClicked("pj");
		Intent it = new Intent(getActivity(), SoundOptimizationActivity.class);
		startActivity(it);
	}

	private int mCurrentPlayMode = PLAY_MODE_NORMAL;

	/**
	 * 改变播放模式
	 */
	@Override
	public void onModeClick() {
		// Steps to the next mode locally first. The service is updated only if it is bound, but
		// the view shows the new mode either way.
		LogController.createInstance().pvListClicked("pm");
		if (mCurrentPlayMode == PLAY_MODE_NORMAL) {
			mCurrentPlayMode = PLAY_MODE_REPEAT_ONE;
		} else if (mCurrentPlayMode == PLAY_MODE_REPEAT_ONE) {
			mCurrentPlayMode = PLAY_MODE_REPEAT_ALL;
		} else if (mCurrentPlayMode == PLAY_MODE_REPEAT_ALL) {
			mCurrentPlayMode = PLAY_MODE_SHUFFLE;
		} else if (mCurrentPlayMode == PLAY_MODE_SHUFFLE) {
			mCurrentPlayMode = PLAY_MODE_NORMAL;
		}

		try {
			if (mPlayService != null) {

				// Each case switches the live mode, stores it as the default play mode and shows a
				// matching toast.
				switch (mCurrentPlayMode) {
				case PLAY_MODE_NORMAL:
					mPlayService.setNormalMode();
					mPlayService.setDefaultPlayMode(PLAY_MODE_NORMAL);
					ToastUtils.showShortToast(getActivity(), R.string.playmode_Normal);
					break;
				case PLAY_MODE_REPEAT_ALL:
					mPlayService.setRepeatAllMode();
					mPlayService.setDefaultPlayMode(PLAY_MODE_REPEAT_ALL);
					ToastUtils.showShortToast(getActivity(), R.string.playmode_repeatall);
					break;
				case PLAY_MODE_REPEAT_ONE:
					mPlayService.setRepeatOneMode();
					mPlayService.setDefaultPlayMode(PLAY_MODE_REPEAT_ONE);
					ToastUtils.showShortToast(getActivity(), R.string.playmode_repeatone);
					break;
				case PLAY_MODE_SHUFFLE:
					mPlayService.setShuffleMode();
					mPlayService.setDefaultPlayMode(PLAY_MODE_SHUFFLE);
					ToastUtils.showShortToast(getActivity(), R.string.playmode_shuffle);
					break;
				default:
					break;
				}
			}
			mPlayerView.setPlayMode(mCurrentPlayMode);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Created on the first download and reused after that.
	 */
	private DownloadHighQualityStrategy mHighQualityStrategy;
	/**
	 * Blocks a second add request while one is in flight. Both callbacks clear it, including the
	 * early return in the error path.
	 */
	private boolean mIsAddingToCloud = false;

	/*
	 * 下载
	 */
	@Override
	public void onDownloadClick() {
		LogController.createInstance().pvListClicked("pd");
		download();
	}

	/*
	 * 分享
	 */
	@Override
	public void onShareClick() {
		LogController.createInstance().pvListClicked("psh");
		showShareDialog();
	}

	/*
	 * 加入收藏
	 */
	@Override
	public void onFavorClick() {
		if (mIsFaved) {
			cancelFavorite();
		} else {
			addToFavorite();
		}
	}

	/**
	 * A RemoteException while reading the ids aborts the cancel. Both callbacks re-read the
	 * favorite state and broadcast playing_state_changed so the button repaints. Only success also
	 * sends fav_state_changed.
	 */
	private void cancelFavorite() {
		long songId = 0;
		long musicInfoId = 0;
		try {
			songId = mPlayService.getSongId();
			musicInfoId = mPlayService.getMusicInfoId();
		} catch (RemoteException e1) {
			e1.printStackTrace();
			return;
		}

		FavoriteController fc = new FavoriteController(getActivity());
		fc.cancelFavoritesSong(musicInfoId, songId,
				new FavoriteController.OnDeleteFavoritesSongListener() {

					@Override
					public void onError(int errorcode) {

						MusicUtils
								.showToast(mContext,
										R.string.cancel_fav_fail);
						try {
							// 出错更新一下favrite状态，以在UI上面重新显示回到原状
							mFavState = mPlayService.getFavriteState();
							mPlayService
									.notifyChange("com.ixderex.mp3.playing_state_changed");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onDeleteSuccess(int type, int listid,
							ArrayList<FavoriteSong> list) {
						MusicUtils.showToast(mContext,
								R.string.cancel_fav);
						try {
							mFavState = mPlayService.getFavriteState();
							mPlayService
									.notifyChange("com.ixderex.mp3.playing_state_changed");
							notifyFavStateChange();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

	}

	/**
	 * A play-list position of -1 or a favorite state of 0 ends the method without feedback. The
	 * log calls run before the in-flight guard, so a tap dropped by the guard is still recorded.
	 */
	private void addToFavorite() {

		try {
			int pos = mPlayService.getPlayListPosition();
			int favriteState = mPlayService.getFavriteState();
			if (pos == -1 || favriteState == 0) {
				return;
			}
		} catch (RemoteException e1) {
			e1.printStackTrace();
			return;
		}

		Song song = PlayingListManager.getInstance(getActivity()).getCurrentSongSource();
		BaiduMp3MusicFile bmmf;
		if (song == null) {
			MusicUtils.showToast(mContext, "没有歌曲在播放，无法收藏");
			return;
		}
		bmmf = song.generateBaiduMp3MusicFile();

		// 记录一次加入收藏的行为
		LogController logController = LogController
				.createInstance(mContext);
		long logId = logController.beginFavAction(bmmf);
		// 记录HTTP延迟
		logController.beginFavConnect(logId);

		if (!mIsAddingToCloud) {
			mIsAddingToCloud = true;
		} else {
			return;
		}
		FavoriteController fc = new FavoriteController(getActivity());

		fc.addSongToFavorites(bmmf, new FavoriteController.OnAddFavoriteListener() {

			// The error callback either shows the full-cloud dialog through runOnUiThread, or
			// falls back to a toast when the activity is gone. Every other error code gets the
			// generic failure toast.
			@Override
			public void onError(int errorcode) {
				// 云端收藏已满
				if (errorcode == 22331) {

					Activity activity = getActivity();
					if (activity == null) {
						MusicUtils.showToast(mContext,
								R.string.cloud_full);
						mIsAddingToCloud = false;
						return;
					}

					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// 显示收藏已满对话框
							showCloudFullDialog();
						}
					});
				} else {
					MusicUtils.showToast(mContext,
							R.string.add_fav_fail);
				}
				mIsAddingToCloud = false;

			}

			@Override
			public void onAddSuccess(int type, int listid) {

				MusicUtils.showToast(mContext, R.string.add_fav);
				try {
					mFavState = mPlayService.getFavriteState();
					mPlayService
							.notifyChange("com.ixderex.mp3.playing_state_changed");
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				mIsAddingToCloud = false;
				// 通知收藏状态改变
				notifyFavStateChange();
			}
		});
	}

	/**
	 * The one cloud-full dialog. showCloudFullDialog returns early while it is showing, so only
	 * one is open at a time.
	 */
	private Dialog dialog = null;

	private void showCloudFullDialog() {
		if (dialog != null && dialog.isShowing()) {
			return;
		}
		String title = mContext.getString(R.string.cloud_full_title);
		String msg = mContext.getString(R.string.cloud_full);
		String btnname = mContext.getString(R.string.cloud_i_know);

		View.OnClickListener btnClicked = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		};

		dialog = DialogUtils.getMessageOnlyCloseDialog(getActivity(), title,
				msg, btnname, btnClicked);
		dialog.show();
	}

	/**
	 * Broadcasts fav_state_changed to any receiver outside this fragment. This fragment does not
	 * register for that action itself.
	 */
	private void notifyFavStateChange() {
		if (DEBUG) LogUtil.d(TAG, "notifyFavStateChange");
		Intent i = new Intent("com.ixderex.mp3.fav_state_changed");
		mContext.sendBroadcast(i);
	}

	/**
	 * 下载当前播放的歌曲
	 */
	public void download() {
		if (!NetworkHelpers
				.isNetworkAvailable(TingApplication.getAppContext())) {
			ToastUtils.showNetFailToast(TingApplication.getAppContext());
		} else {
			// 当前歌曲不可下载时提示
			if (mPlayService != null) {
				try {
					int state = mPlayService.getDownloadState();
					if (state == 0) {
						ToastUtils.showShortToast(
								TingApplication.getAppContext(),
								TingApplication.getAppContext().getString(R.string.download_unvalid));
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			PreferencesController pc = PreferencesController
					.getPreferences(TingApplication.getAppContext());
			if (pc.getOnlyUseWifi() && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
				OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(getActivity());
				connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {

					@Override
					public void onContinue() {
						insertToDownloadList();
					}

					@Override
					public void onCancel() {
					}
				});
				connectInWifiDialog.show();
			} else {
				insertToDownloadList();
			}
		}
	}

	// 下载
	private void insertToDownloadList() {

		if (mPlayService != null) {
			try {
				Song song = PlayingListManager.getInstance(getActivity()).getCurrentSongSource();
				if (song == null) {
					LogUtil.d(TAG,
							"in insertToDownloadList, get no BaiduMp3MusicFile");
				} else {
					BaiduMp3MusicFile temp = new BaiduMp3MusicFile();
					temp.mTrackName = song.songName;
					temp.mArtistName = song.artistName;
					temp.mAlbumName = song.albumName;
					temp.mFrom = song.from;
					temp.mId_1 = song.songId;
					temp.mIdInMusicInfo = song.dbId;
					
					temp.mHaveHigh = song.haveHigh; 
					temp.mAllRates = song.allRates;

					if (mHighQualityStrategy == null) {
						mHighQualityStrategy = new DownloadHighQualityStrategy(
								getActivity());
					}
					mHighQualityStrategy.startDownloadStrategy(temp,
							mPlayService.isHighQuality(),
							NowPlaylistSingleton.getInstance().isFavListPlay()
									&& FavoriteController.isInCloud(mContext, temp.mId_1) &&
									LoginHelper.isLogin());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Only a positive song id allows download. A remote failure leaves the result false.
	 */
	private boolean isCanDownload() {
		boolean isCanDownload = false;
		if (mPlayService != null) {
			try {
				if (mPlayService.getSongId() > 0) {
					isCanDownload = true;
				} else {
					isCanDownload = false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			isCanDownload = false;
		}
		return isCanDownload;
	}

	/**
	 * 显示分享对话框
	 */
	private void showShareDialog() {
		try {
			if (mPlayService == null || mPlayService.getSongId() == -1L) {
				ToastUtils.showLongToast(mContext, "没有歌曲在播放");
				return;
			} else if (mPlayService.getSongId() <= 0) {
				ToastUtils.showLongToast(mContext, "本地歌曲暂不支持分享");
				return;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		PreferencesController pc = PreferencesController
				.getPreferences(TingApplication.getAppContext());
		if (pc.getOnlyUseWifi()
				&& NetworkHelpers
						.isUsingMobileNetwork(TingApplication.getAppContext())) {

			OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(
					getActivity());
			connectInWifiDialog
					.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {

						@Override
						public void onContinue() {
							showShareDialog();
						}

						@Override
						public void onCancel() {
						}
					});
			connectInWifiDialog.show();
		} else {
			// Each share builds a new dialog object. It is kept so unshowShareDialog can dismiss
			// it when the view is destroyed.
			mShareWebsiteDialog = new ShareWebsiteDialog();
			mShareWebsiteDialog.setFromFragment(this);
			try {
				long songId = mPlayService.getSongId();
				String song = mPlayService.getAudioName();
				String artist = mPlayService.getArtistName();
				LogUtil.d("share", "songName=" + song + ", artistName="
						+ artist);
				mShareWebsiteDialog.setDate(song, artist,
						true, false, songId, null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			Dialog alert = mShareWebsiteDialog
					.getAlertDialogInstance(getActivity());
			// Shows the dialog only if it is not already visible and the monkey-test debug setting
			// is off.
			if(alert!=null&&!alert.isShowing() && !Config.DEBUG_FOR_MONKEY) {
				alert.show(); 
			}
		}
	}
	/**
	 * 释放分享对话框，释放引用，会在onDestroyView的时候调用
	 * */
	private void unshowShareDialog() {
		if(mShareWebsiteDialog!=null){
			Dialog alert = mShareWebsiteDialog
					.getAlertDialogInstance(getActivity());
			if(alert!=null){
				alert.dismiss();
			}
			mShareWebsiteDialog = null;
			
		}
	}
	@Override
	public void onGotoAlbum() {
		if (!NetworkHelpers.isNetworkAvailable(mContext)) {
			ToastUtils.showLongToast(mContext, mContext.getString(R.string.online_network_connect_error));
			return;
		}

		PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
		if (pc.getOnlyUseWifi() && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
			OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(getActivity());
			connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {
				public void onContinue() {
					gotoAlbum();
				}
				public void onCancel() {}
			});
			connectInWifiDialog.show();
		} else {
			gotoAlbum();
		}
	}

	@Override
	public void onGotoArtist() {
		if (!NetworkHelpers.isNetworkAvailable(mContext)) {
			ToastUtils.showLongToast(mContext, mContext.getString(R.string.online_network_connect_error));
			return;
		}
		PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
		if (pc.getOnlyUseWifi() && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
			OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(getActivity());
			connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {
				public void onContinue() {
					gotoArtist();
				}
				public void onCancel() {}
			});
			connectInWifiDialog.show();
		} else {
			gotoArtist();
		}
	}

	@Override
	public void onSearchLyric() {
		onSearchPicLyricClick();
	}

	@Override
	public void onAddTo() {
		LogController.createInstance().pvListClicked("pa");
		addToPlayList();
	}

	/**
	 * Only songs with a positive id have an album page. The page key joins the fragment class name
	 * with the album name, and the player and its operation panel are hidden after the page is
	 * shown.
	 */
	private void gotoAlbum() {
		try {
			LogUtil.d(TAG, "mGotoAlbum >>" + mPlayService.getSongId());
			long songid = mPlayService.getSongId();
			if (songid <= 0) {
				ToastUtils.showLongToast(getActivity(), "暂不支持查看该专辑内容");
			} else {
				LogController.createInstance().pvListClicked("albumrela");
				UIMain uiMain = (UIMain) getActivity();
				Fragment fragment = OnlineAlbumDetailFragment.newInstance(songid, "播放器");

				String key = OnlineAlbumDetailFragment.class.getSimpleName() + mPlayService.getAlbumName();
				uiMain.showPage(fragment, key, true, null, false);
				uiMain.hidePlayer();
				mPlayerView.hideOperation();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same flow as gotoAlbum, with the page key built from the singer fragment class name and the
	 * artist name.
	 */
	private void gotoArtist() {
		try {
			LogUtil.d(TAG, "mGotoArtist >>" + mPlayService.getSongId());
			long songid = mPlayService.getSongId();
			if (songid <= 0) { 
				ToastUtils.showLongToast(getActivity(), "暂不支持查看该歌手内容");
			} else {
				LogController.createInstance().pvListClicked("singrela");
				UIMain uiMain = (UIMain) getActivity();
				Fragment fragment = OnlineSingerDetailFragment.newInstance(songid, "播放器");

				String key = OnlineSingerDetailFragment.class.getSimpleName() + mPlayService.getArtistName();
				uiMain.showPage(fragment, key, true, null, false);
				uiMain.hidePlayer();
				mPlayerView.hideOperation();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A song id of -1 means nothing is playing. A positive music-info id adds the song to a local
	 * playlist, and any other case counts as online music and is refused with a toast.
	 */
	private void addToPlayList() {
		try {
			if (mPlayService == null || mPlayService.getSongId() == -1L) {
				ToastUtils.showLongToast(mContext, "没有歌曲在播放");
			} else {
				if (mPlayService.getMusicInfoId() > 0) {
					long musicId = mPlayService.getMusicInfoId();
					LocalPlaylistController mLocalPlaylistController = new LocalPlaylistController(
							getActivity());
					mLocalPlaylistController.addSongIdToPlaylist(
							getActivity(), musicId, "");
				} else {
					ToastUtils.showLongToast(mContext, "在线音乐暂不支持添加到列表");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 外部启动时传入的参数
	public Bundle mExtraBundle = null;

	/**
	 * Logs the launch even before checking the bundle. Only a type equal to the play-song resource
	 * string starts playback. It uses songid as both ids of a new BaiduMp3MusicFile with the given
	 * track and artist names. Bundle.getLong returns 0 when the key is missing.
	 */
	private void dealWithAladin(Bundle extraBundle) {
		LogController.createInstance(getActivity().getApplicationContext()).pvListClicked("ald");
		if (extraBundle == null) {
			return;
		}

		String aladType = extraBundle.getString("type");
		if (StringUtils.isEmpty(aladType)) {
			return;
		}

		if (aladType.equals(TingApplication.getAppContext().getString(R.string.aladdin_playsong_type))) {
			long songId;
			try {
				songId = extraBundle.getLong("songid");
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			}
			String name = extraBundle.getString("trackname");
			String artist = extraBundle.getString("artistname");
			BaiduMp3MusicFile song = new BaiduMp3MusicFile();
			song.mId_1 = songId;
			song.mIdInMusicInfo = songId;
			song.mTrackName = name;
			song.mArtistName = artist;
			MusicPlayServiceController.playSingleOnlineMusic(TingApplication.getAppContext(),
					song, TingApplication.getAppContext().getString(R.string.aladdin_string),
					TingApplication.getAppContext().getString(R.string.aladdin_string));
		} else {
			// 其他跳转的类型暂不支持，只做提示
			ToastUtils.showLongToast(mContext, TingApplication.getAppContext().getString(R.string.aladdin_hasnot_developed));
		}

	}

	/**
	 * Queue of broadcast actions waiting for the panel to open fully. refreshUI and onShow fill
	 * it, and handleDelayActions drains it.
	 */
	List<String> delayActions = new ArrayList<String>();
	/**
	 * Last song source recorded by handleTrackInfoChanged.
	 */
	Song mLastSong = null;

	/**
	 * Refreshes play state first, then replays the queued actions in order. Each action is handled
	 * in its own try block so one failure does not skip the rest. The queue is relocated and the
	 * lyrics forced before the list is cleared and the screen-on flag rechecked.
	 */
	public void handleDelayActions() {
		try {
			refreshPlay();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		for (String action : delayActions) {
			try {
				Log.w(TAG, "handleDelayActions ---- > "+action);
				handleActions(getActivity(), action);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			handlePlayQueueLocate();
			refreshLyric(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		delayActions.clear();
		wakeLockCheck();
	}

	public void relaseImage() {
	}

	@Override
	public void onLoadFromDisk(String key, Bitmap bitmap) {
		LoadImageObj obj = new LoadImageObj();
		obj.key = key;
		obj.bitmap = bitmap;
		Message msg = new Message();
		msg.obj = obj;
		loadImageHandler.sendMessage(msg);

	}

	@SuppressLint("HandlerLeak")
	Handler loadImageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			LoadImageObj obj = (LoadImageObj) msg.obj;
			String key = obj.key;
			Bitmap bitmap = obj.bitmap;
			Log.w("desk", "onLoadFromDisk >>> " + key + ">>>>" + bitmap);
			if (loadedKey.equals(key) && bitmap == null) {
				mPlayerView.setAlbumImage(null);
			} else {
				mPlayerView.setHasAlbum(bitmap != null);
				Log.e("desk", "onLoadFromDisk >>> set");
				mPlayerView.setAlbumImage(bitmap);
				Log.w("desk", "onLoadFromDisk >>> ");
				loadedKey = key;
			}

		}

	};

	/**
	 * Message payload that carries one disk-load result from onLoadFromDisk to loadImageHandler.
	 */
	class LoadImageObj {
		String key;
		Bitmap bitmap;
	}

}
