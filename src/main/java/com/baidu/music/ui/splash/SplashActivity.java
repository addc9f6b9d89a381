/*
 * Shows the launch screen, prepares app data in the background and then sends the user to either
 * the scan/help screen or the main UI. onCreate either forwards straight to UIMain or lays out the
 * welcome screen and calls initActivity, which starts StartTask. The task's background step may
 * ask the server for a splash image through imageListener and checks storage and download lists.
 * When it completes, it waits out the rest of DELAY_TIME before calling showHelpOrUIMain. That
 * method may show a cached image for another DELAY_TIME, then doNext picks ScanActivity or UIMain.
 * The flag hasSplashImageAndNeedIt is written by the listener, its download thread and the task,
 * and read on the UI thread; onDestroy clears the shared handler.
 */
package com.baidu.music.ui.splash;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.baidu.android.moplus.MoPlusConstants;
import com.baidu.music.common.bitmapfun.ImageFetcher;
import com.baidu.music.common.bitmapfun.ImageResizer;
import com.baidu.music.common.sapi.ShareLoginHelper;
import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.logic.download.DownloadController2;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.local.scan.ScanController;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.model.SplashImage;
import com.baidu.music.logic.offlinecaching.OfflineCachingController;
import com.baidu.music.logic.online.OnlineDataHelper;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.UIController;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.scan.ScanActivity;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.io.File;

public class SplashActivity extends Activity {
	
	public static final long SPLASH_TIMEOUT = 1500;
	/**
	 * Milliseconds: the least time the splash stays up, counted from the task's start, and also
	 * how long a cached splash image is shown.
	 */
	private static final int DELAY_TIME = 1000;
	private static final String TAG = "SplashActivity";
	StartTask mLoadingTask;
	private int mVersion;
	/**
	 * Decoded splash image; recycled in onDestroy.
	 */
	Bitmap bitmap;
	View imageFlow;
	Dialog flowTipDialog;
	LogController mLogController;
	
	Bundle mExtraBundle = null;
	Context mContext = null;	
	ImageView image;
	PreferencesController mSp;
	
	long mStartTime = 0;
	boolean checkBoxCheckState = false;
	/**
	 * Read only once, in showHelpOrUIMain, so a download thread that sets it after that point has
	 * no effect on this launch.
	 */
	boolean hasSplashImageAndNeedIt = false;
	
	
	/*
	 * sp
	 */
	static final long TIME_BETWEEN_FETCH = 30 * 1000;
	static final String SPLASH_URL = "splash_url";
	static final String SPLASH_TIME = "splash_time";
	static final String SPLASH_STATUS = "splash_status";
	/**
	 * Static, so it is shared by every instance; onDestroy removes every pending callback on it.
	 */
	private static Handler mHandler = new Handler();

	OnlineDataHelper.SplashImageListener imageListener = new OnlineDataHelper.SplashImageListener(){

		@Override
		public void onGetSplash(SplashImage image) {
			LogUtil.d("hugo_splash", "got it ");
			// The time is stored before the status is checked, so any successful reply, even one
			// with status other than 1, postpones the next fetch by TIME_BETWEEN_FETCH.
			mSp.setLong(SPLASH_TIME, System.currentTimeMillis());
			mSp.setIntValue(SPLASH_STATUS, image.status);
			if(image.status==1){
				// The URL is stored once its image is downloaded, so the next reply is compared
				// against that one.
				final String urlOld = mSp.getString(SPLASH_URL);
				final File file = new File("/mnt/sdcard/Baidu_music/image/"+SplashActivity.class.getSimpleName());
				//wifi同url，连续下，减少流量
				if(urlOld.equals(image.imageUrl) && file.exists() || NetworkHelpers.isUsingMobileNetwork(getApplicationContext())){
					hasSplashImageAndNeedIt = file.exists();
				}else{
					final String url = image.imageUrl;
					// Download runs on its own thread; its outcome only reaches the flag later.
					new Thread(){
						public void run() {
							try {
								File file = new File("/mnt/sdcard/Baidu_music/image/"+SplashActivity.class.getSimpleName());
								ImageFetcher.downloadUrlToByteArray(url, file.getAbsolutePath());
								// The URL is saved only after a successful download, so a failed
								// one leaves the old URL and is tried again on the next reply.
								mSp.setString(SPLASH_URL, url);
								hasSplashImageAndNeedIt = true;
							} catch (Throwable e) {
								// Throwable also covers out-of-memory errors while downloading.
								hasSplashImageAndNeedIt = false;
							}
						}
					}.start();
				}
			}else{
				hasSplashImageAndNeedIt = false;
			}
		}

		@Override
		public void onError() {
			
		}};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Context and extras are captured before super.onCreate.
		mContext = this;
		mExtraBundle = getIntent().getExtras();
		super.onCreate(savedInstanceState);
		// 记录启动
		mLogController = LogController.createInstance(TingApplication
				.getAppContext());
		mLogController.startRecordLaunch();
		LogUtil.e(TAG, "push: splashActivity ONcreate");
		// A launch carrying extras while the main UI is flagged as existing forwards those extras
		// to UIMain and closes the splash without showing it.
		if (mExtraBundle != null && MusicUtils.sUImainExist) {
			LogUtil.v(TAG, "push:mExtraBundle != null &&MusicUtils.sUImainExist = true");
			LogUtil.v(TAG, "push:" + mExtraBundle.getBoolean("pushMark"));
			Intent mainIntent = new Intent(this, UIMain.class);
			mainIntent.putExtras(mExtraBundle);
			startActivity(mainIntent);
			MusicUtils.sUImainExist = true;
			finish();
		} else {
			setContentView(R.layout.welcome);
			ShareLoginHelper.getInstance(this).firstActivityCreate();
			mSp = PreferencesController.getPreferences(mContext);
			image = (ImageView) findViewById(R.id.image);
			try {
				// If loading the background fails (for example out of memory), a collection is
				// requested and the screen continues without it.
				image.setBackgroundResource(R.drawable.boot_screen_music);
			} catch (Throwable e) {
				TingApplication.gc();
			}
			initActivity();
		}
	}
	
	/**
	 * Shows a data-usage dialog that cannot be dismissed by back or outside touches, so one of its
	 * buttons must be used.
	 */
	private void showFlowTip(){
		Log.d("moon", "showFlowTip()");
		final PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
		flowTipDialog = DialogUtils.getMessageDialogForCheckDontShowAgain(this, "流量提醒",  
				"    本应用在使用过程中会产生数据流量，具体资费标准请咨询当地相关运营商。 \n    按\"确认\"进入程序，按\"取消\"退出程序。",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.d(TAG, "checkBoxCheckState 1 = " + checkBoxCheckState);
						ImageView image = (ImageView)v.findViewById(R.id.dialog_check_no_show_again);
						
						// The state starts false and each tap flips it, pairing true with the off
						// box icon; confirm stores it as the need-flow-tip value, so confirming
						// without a tap stores false.
						if (checkBoxCheckState) {
							image.setImageResource(R.drawable.tick_box_list_on);
							checkBoxCheckState = false;
						} else {
							image.setImageResource(R.drawable.tick_box_list_off);
							checkBoxCheckState = true;
						}
					}
				},
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //记录不再提示
                        pc.setNeedFlowTip(checkBoxCheckState);
                        //相当于点确认按钮
                        flowTipDialog.dismiss();
                        flowTipDialog = null;
                        initActivity();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancelling always keeps the tip enabled, resets the last tab to 0 and
                        // closes the app without running initActivity.
                        pc.setNeedFlowTip(true);
                        flowTipDialog.dismiss();
                        flowTipDialog = null;
                        LogController.createInstance(getApplicationContext()).pvListClicked("flowtip");
        				MusicUtils.setIntPref(SplashActivity.this, "last_tab", 0);
                        finish();
                    }
                });
		imageFlow = flowTipDialog.findViewById(R.id.dialog_check);
		flowTipDialog.setCanceledOnTouchOutside(false);
		flowTipDialog.setCancelable(false);
		flowTipDialog.show();
	}
	/**
	 * Starts StartTask, starts the push service and, when enabled in preferences, sends the
	 * push-bind broadcast.
	 */
	public void initActivity() {
		LogUtil.e(TAG, "push: splashActivity ONcreate");
		if (mExtraBundle != null && MusicUtils.sUImainExist) {
			LogUtil.v(TAG, "push:mExtraBundle != null &&MusicUtils.sUImainExist = true");
			LogUtil.v(TAG, "push:" + mExtraBundle.getBoolean("pushMark"));
			Intent mainIntent = new Intent(this, UIMain.class);
			mainIntent.putExtras(mExtraBundle);
			startActivity(mainIntent);
			MusicUtils.sUImainExist = true;
			finish();
		} else {
			setContentView(R.layout.welcome);
			ShareLoginHelper.getInstance(this).firstActivityCreate();
			mSp = PreferencesController.getPreferences(mContext);
			image = (ImageView) findViewById(R.id.image);
			try {
				image.setBackgroundResource(R.drawable.boot_screen_music);
			} catch (Throwable e) {
				TingApplication.gc();
			}
			mLoadingTask = new StartTask();
			// doInBackground does not read this argument.
			mLoadingTask.execute("loading data ...");

			MoPlusConstants.startService(getApplicationContext());
			// 推送绑定
			if (mSp.isPushEnable()) {
				Intent it = new Intent("com.baidu.music.push.bind");
				sendBroadcast(it);
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.d(TAG, "++++onDestroy");
		// Drops pending delayed showHelpOrUIMain or doNext calls so a destroyed splash does not
		// open the next screen.
		mHandler.removeCallbacksAndMessages(null);
		if (mLoadingTask != null) {
			// cancel(false) lets doInBackground run on, but AsyncTask then skips onPostExecute, so
			// no navigation follows.
			mLoadingTask.cancel(false);
			mLoadingTask = null;
		}
		
		if( image!=null ){
			// setBackground exists from API 16; older releases use the deprecated setter.
			if (Build.VERSION.SDK_INT >= 16) {
				image.setBackground(null);
			} else {
				image.setBackgroundDrawable(null);
			}
		}

		// 加载完成需要回收
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}

	}

	/**
	 * Compares the current version code with the stored "version" (default -1). Example: stored
	 * 100, current 101 gives true, creates the shortcut and starts OpenOfflineThread; stored 101,
	 * current 101 gives true only while "help_first_show" is still -1. disableShowHelp writes both
	 * prefs, so the next launch returns false.
	 */
	private boolean shouldShowHelp() {
		mVersion = EnvironmentUtilities.getVersionCode(getApplicationContext());
		int oldVersion = MusicUtils.getIntPref(TingApplication.getAppContext(),
				"version", -1);
		LogUtil.d(TAG, "+++shouldShowHelp" + "  mVersion : " + mVersion
				+ " oldVersion : " + oldVersion);

		boolean need = true;
		if (mVersion != oldVersion) {
			// 创建快捷方式
			createShortcut();
			// 打开扫描整理的离线缓存
			new OpenOfflineThread().start();
			need = true;
		} else {
			int firstStart = MusicUtils.getIntPref(
					TingApplication.getAppContext(), "help_first_show", -1);
			if (firstStart != -1) {
				need = false;
			}
		}

		return need;
	}

	/**
	 * True only when no version has ever been stored, meaning first install; doNext calls this
	 * before disableShowHelp writes the version.
	 */
	private boolean shouldShowScanHelp() {
		// 只在首次显示扫描帮助
		boolean need = false;
		int oldVersion = MusicUtils.getIntPref(TingApplication.getAppContext(),
				"version", -1);
		if (oldVersion == -1) {
			need = true;
		}

		return need;
	}

	/**
	 * 打开缓存整理开关
	 * 
	 */
	class OpenOfflineThread extends Thread {
		public void run() {
			// Runs off the UI thread because it is started from doNext during navigation.
			ScanController.openOfflineCacheForScan();
		}
	}

	/**
	 * 创建快捷方式
	 */
	public void createShortcut() {
		// Launcher broadcast whose target intent reopens this activity; "duplicate" false asks the
		// launcher not to add a second icon on later upgrades.
		Intent shortcutintent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		// 快捷方式的标题
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				getString(R.string.app_name));
		// 快捷方式是否允许重建
		shortcutintent.putExtra("duplicate", false); // 不允许重复创建
		// 快捷方式的动作
		ComponentName comp = new ComponentName(this.getPackageName(),
				this.getClass().getName());
		shortcutintent
				.putExtra(
						Intent.EXTRA_SHORTCUT_INTENT,
						new Intent(Intent.ACTION_MAIN).setComponent(comp));

		// 快捷方式的图标
		Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource
				.fromContext(TingApplication.getAppContext(),
						R.drawable.icon);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
		sendBroadcast(shortcutintent);
		LogUtil.d(TAG, "+++createShortcut()");
	}

	/**
	 * 禁止显示help
	 */
	private void disableShowHelp() {
		// help界面只出现一次
		MusicUtils.setIntPref(TingApplication.getAppContext(),
				"help_first_show", 0);
		// 更新局部标记
		MusicUtils.setIntPref(TingApplication.getAppContext(), "version",
				mVersion);
	}

	/**
	 * Menu and back are consumed so the splash cannot be left before it navigates on its own.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
			// 忽略菜单键和返回键
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_BACK:
				result = true;
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}

		return result;
	}
	
	/**
	 * A false result leaves the splash in place; StartTask always returns true.
	 */
	private void showHelpOrUIMain(Boolean result){
		if (result) {
			LogUtil.e("hugo_splash", "------------------>" + hasSplashImageAndNeedIt);
			if (hasSplashImageAndNeedIt) {
				// 加载广告图
				try {
					bitmap = ImageResizer.decodeSampledBitmapFromFile(
							"/mnt/sdcard/Baidu_music/image/" + SplashActivity.class.getSimpleName(), -1, -1, null);
				} catch (Throwable e) {
					bitmap = null;
					TingApplication.gc();
				}
				if (bitmap != null) {
					try {
						BitmapDrawable bd = new BitmapDrawable(getResources(),
								bitmap);
						TransitionDrawable td = new TransitionDrawable(
								new Drawable[] {
										new ColorDrawable(
												Color.TRANSPARENT),
										bd });
						// The image fades in from transparent over 10 ms.
						td.startTransition(10);
						image.setScaleType(ImageView.ScaleType.CENTER_CROP);
						image.setImageDrawable(td);
					} catch (Throwable e) {
						TingApplication.gc();
					}
					
					// Keeps the image on screen for another DELAY_TIME before moving on.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							doNext();
						}
					}, DELAY_TIME);
				} else {
					doNext();
				}
			} else {
				doNext();
			}
		}
	}
	
	/**
	 * Both scan actions pass from=1; the scan action is chosen before disableShowHelp writes the
	 * version pref it depends on.
	 */
	void doNext(){
		if (shouldShowHelp()) {
			// 新版本，或第一次打开，展示扫描页
			Intent scanIntent = new Intent(this, ScanActivity.class);
			if (shouldShowScanHelp()) {
				scanIntent.setAction("com.baidu.music.scan.action.show_start_without_title");
				scanIntent.putExtra("from", 1);
			} else {
				scanIntent.putExtra("from", 1);
				scanIntent.setAction("com.baidu.music.scan.action.show_page_only");
			}
			disableShowHelp();

			startActivity(scanIntent);
			finish();
			// Called after finish so the slide animation replaces the default transition.
			overridePendingTransition(R.anim.slide_in_right_help,
					R.anim.slide_out_left_help);
		} else {
			// 已经打开过这个程序了，跳转至UIMain
			UIController.showNewUIMain(mContext, mExtraBundle);
			// Lets later launches with extras skip the splash.
			MusicUtils.sUImainExist = true;
			finish();
		}
	}

	/**
	 * 数据准备工作
	 */
	private class StartTask extends
			AsyncTask<String, Void, Boolean> {
			
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected Boolean doInBackground(String... args) {
			// onPostExecute reads this to work out how much of DELAY_TIME is left.
			mStartTime = System.currentTimeMillis();
			long time = System.currentTimeMillis();

			/**
			 * 
			 * 如果距离上次取splash超过30秒，那么去取 如果取回来或者原本有，那么在下载，成功则展示
			 */
			long timeBefore = mSp.getLong(SPLASH_TIME);
			File file = new File("/mnt/sdcard/Baidu_music/image/"+SplashActivity.class.getSimpleName());
			LogUtil.d("hugo_splash", ">>"+(time-timeBefore)+">>"+mSp.getIntValue(SPLASH_STATUS)+">>"+file.exists());
			// Fetches when the interval has passed and a network is available; in that branch only
			// the listener can set the flag. Otherwise the stored status and existing file decide
			// it.
			if(time-timeBefore>TIME_BETWEEN_FETCH && NetworkHelpers.isNetworkAvailable(getApplicationContext())){
				OnlineDataHelper.getSplashImageFromServer(imageListener);
			}else{
				int splashStatus = mSp.getIntValue(SPLASH_STATUS);
				if(splashStatus==1){
					if(file.exists()){
						hasSplashImageAndNeedIt = true;
					}
				}
			}
			
			LogUtil.d(TAG, "+++StartTask thread starting,");
			// Storage and download-list checks run on the worker thread on every launch that
			// reaches the task.
			LocalController.checkSdcardFolder();
			LocalController.clearCacheFile();

			DownloadController2.getInstance(getApplicationContext()).checkDownloadList();
			OfflineCachingController.getInstance(getApplicationContext()).checkDownloadList();

			LogUtil.d(TAG, "+++StartTask thread starting,cost"+(System.currentTimeMillis()-time));
			
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean taskResult) {
			// delay = DELAY_TIME minus elapsed: a 300 ms task waits 700 ms, while a 1200 ms task
			// gives -200 and navigates at once.
			long time = System.currentTimeMillis()-mStartTime;
			LogUtil.d("hugo_sp", ">>>"+time);
			long delay = DELAY_TIME-time;
			// Caps the wait at DELAY_TIME if elapsed comes out negative, for example when the
			// clock moves back.
			if(delay>DELAY_TIME){
				delay = DELAY_TIME;
			}
			
			if(delay>0){
				mHandler.postDelayed(new Runnable(){
	
					@Override
					public void run() {
						LogUtil.d("hugo_sp", ">>>>>>>");
						showHelpOrUIMain(taskResult);
					}
				}, delay);
			}else{
				showHelpOrUIMain(taskResult);
			}
		}
	}
}
