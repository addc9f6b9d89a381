/*
 * Drives a lyric line display in a phone-type overlay window that floats over other apps while
 * music plays. RefreshTask feeds the service position into refresh about every 50 ms, which picks
 * the current line of the parsed LRC and how long it is shown. The DeskLyric thread checks once a
 * second whether another app is in front and playback is active, then posts show or hide messages
 * to the static showHandler. addView and close attach and detach the window, clock and unclock
 * switch touch input, and setLyric reloads the text when a refresh broadcast arrives.
 */
package com.baidu.music.common.widget.desklyric.lrc;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.logic.service.IMusicPlayService;
import com.baidu.music.logic.service.MusicPlayService;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.List;

/**
 * Process-wide holder of the floating lyric window. Constructing it inflates the layout, binds the
 * play service, registers receivers and starts two background loops that run until destroy.
 */
public class DeskLyricController {

	/**
	 * Static flag for whether the window is attached; addView, removeView, clock and unclock all
	 * check it.
	 */
	private static boolean isShow = false;

	private static DeskLyricController dmDeskLyricView;

	/**
	 * Built without a looper argument, so it runs on the looper of the thread that first loads
	 * this class; what 1 makes the layout visible, 0 makes it gone, and msg.obj carries the
	 * controller.
	 */
	private static Handler showHandler = new Handler() {
		public void handleMessage(Message msg) {
			DeskLyricController controller = (DeskLyricController) msg.obj;
			switch (msg.what) {
			case 1:
				if (controller.mView.getVisibility() == View.GONE) {
					controller.mView.setVisibility(View.VISIBLE);
				}
				break;
			case 0:
				if (controller.mView.getVisibility() == View.VISIBLE) {
					controller.mView.setVisibility(View.GONE);
				}
				break;
			}
		};
	};

	private static DeskLyricView deskLyricView;

	/**
	 * The same object is returned by getMywmParams and held as mLayoutParams; field initializers
	 * run before the constructor, so it already exists when onInitLayout fills it in.
	 */
	private WindowManager.LayoutParams deskLyricParams = new WindowManager.LayoutParams();

	/**
	 * Written by ScreenReceiver and read by RefreshTask, which idles while it is false.
	 */
	private boolean isScreenOn = true;

	private volatile boolean destroyed = false;

	int deskIndex;

	private int deskLyricY;

	private List<ResolveInfo> homeActivities;

	/**
	 * Synchronized on the class, the same lock destroy takes when clearing the instance, so the
	 * first call after destroy builds a fresh controller.
	 */
	public static synchronized DeskLyricController getInstance() {

		if (dmDeskLyricView == null) {
			dmDeskLyricView = new DeskLyricController();
		}
		return dmDeskLyricView;
	}

	private volatile IMusicPlayService mPlayService = null;

	private ServiceConnection mMusicServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName classname, IBinder obj) {
			setService(IMusicPlayService.Stub.asInterface(obj));
		}

		public void onServiceDisconnected(ComponentName classname) {
			setService(null);
		}
	};

	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Reloads only when a service is bound, because setLyric reads the lyric state from
			// it.
			if (action.equals("com.ixderex.mp3.refresh_lyric")) {
				if (mPlayService != null) {
					try {
						setLyric();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	private DeskLyricLayout mView;
	private boolean isShowFromSelf = true;
	private ScreenReceiver mScreenReceiver;
	/**
	 * Counts refresh calls; every 15th call also refreshes the layout.
	 */
	private int count = 0;
	private WindowManager mWindowManager;
	private ActivityManager mActivityManager;
	private WindowManager.LayoutParams mLayoutParams;
	private LayoutInflater mInflater;

	public DeskLyricController() {
		mWindowManager = (WindowManager) TingApplication.getAppContext()
				.getSystemService(Context.WINDOW_SERVICE);
		mActivityManager = (ActivityManager) TingApplication.getAppContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Must come before onInitLayout, which configures these params and attaches the view with
		// them.
		mLayoutParams = getMywmParams();
		mInflater = (LayoutInflater) TingApplication.getAppContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		onInitLayout();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.setPriority(Integer.MAX_VALUE - 1);
		mScreenReceiver = new ScreenReceiver();
		TingApplication.getAppContext().registerReceiver(mScreenReceiver,
				intentFilter);
	}

	public WindowManager.LayoutParams getMywmParams() {
		return deskLyricParams;
	}

	public void onInitLayout() {
		// This guard stops a second call from inflating again or repeating the bind, the receiver
		// registration and the thread starts.
		if (mView == null) {
			mView = (DeskLyricLayout) mInflater.inflate(R.layout.lyric_desk,
					null);
			mView.setWindowLayoutParams(mLayoutParams);
			mView.setWindowManager(mWindowManager);
			bindService();
			IntentFilter f = new IntentFilter();
			f.addAction("com.ixderex.mp3.refresh_lyric");
			TingApplication.getAppContext().registerReceiver(mStatusListener,
					new IntentFilter(f));
			RefreshTask refreshTask = new RefreshTask();
			// its loop runs until destroy: off the shared serial executor, or it stalls every later task
			refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			deskLyricView = (DeskLyricView) mView.findViewById(R.id.desklyric);

			mLayoutParams.format = 1;
			mLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			// TYPE_PHONE with FLAG_NOT_FOCUSABLE lets the window float over other apps without
			// taking key focus, and touches outside it go to the window beneath.
			mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
			mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
			mLayoutParams.x = 0;
			// The vertical offset comes from the saved position; x is pinned to 0 and the width
			// fills the screen.
			deskLyricY = PreferencesController.getInstance()
					.getDeskLyricYPosition();
			mLayoutParams.y = deskLyricY;

			mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			mLayoutParams.width = WindowManager.LayoutParams.FILL_PARENT;

			mLayoutParams.format = PixelFormat.RGBA_8888;
			Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			homeActivities = TingApplication.getAppContext().getPackageManager()
					.queryIntentActivities(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);

			// Polls the top task once a second and hides the lyric while the app itself is in front
			new Thread("DeskLyric") {

				@Override
				public void run() {
					// The looper is prepared so the thread can fall into Looper.loop once polling
					// ends.
					Looper.prepare();
					while (!destroyed) {
						synchronized (homeActivities) {
							try {
								// getRunningTasks(1) returns at most the foreground task; show
								// turns true only when its top activity belongs to another
								// package.
								List<ActivityManager.RunningTaskInfo> topTasks = mActivityManager
										.getRunningTasks(1);
								boolean show = false;
								for (ActivityManager.RunningTaskInfo rti : topTasks) {
									if (rti.topActivity
											.getPackageName()
											.equals(TingApplication
													.getAppContext()
													.getPackageName())) {
										show = false;
										break;
									} else {
										show = true;
									}
								}

								// Even with another app in front, the window is hidden unless
								// isPlaying reports active playback.
								if (mPlayService == null || !isPlaying()) {
									show = false;
								}

								// Pending show and hide messages are dropped, so only this latest
								// decision is delivered.
								showHandler.removeMessages(1);
								showHandler.removeMessages(0);
								if (show) {
									Message msg = showHandler.obtainMessage(1,
											DeskLyricController.this);
									showHandler.sendMessage(msg);
								} else {
									Message msg = showHandler.obtainMessage(0,
											DeskLyricController.this);
									showHandler.sendMessage(msg);
								}

								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} catch (Exception e) {
								// Any failure hides the window and ends polling; the thread then
								// sits in Looper.loop unless destroyed is set.
								Message msg = showHandler.obtainMessage(0,
										DeskLyricController.this);
								showHandler.sendMessage(msg);
								e.printStackTrace();
								break;
							}

						}
					}
					if (!destroyed) {
						Looper.loop();
					}
				}
			}.start();
		}
	}

	public void clock() {
		// Adds FLAG_NOT_TOUCHABLE so touches pass through the lyric window; it acts only while the
		// window is attached.
		if (isShow) {
			mLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
			try {
				mWindowManager.updateViewLayout(mView, mLayoutParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void unclock() {
		if (isShow) {
			// Removes and re-adds the view, then replaces all flags with FLAG_NOT_FOCUSABLE alone,
			// which clears the FLAG_NOT_TOUCHABLE set by clock.
			mWindowManager.removeView(mView);
			mWindowManager.addView(mView, mLayoutParams);
			mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			try {
				mWindowManager.updateViewLayout(mView, mLayoutParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
			isShow = true;
		}
	}

	/**
	 * Synchronized and guarded by isShow, so a repeated call cannot add the same view twice; it
	 * keeps the screen awake while attached and loads lyrics at once if a service is bound.
	 */
	public synchronized void addView() {
		if (!isShow) {
			Log.d("desk", "addView");
			mView.setKeepScreenOn(true);
			mWindowManager.addView(mView, mLayoutParams);
			isShow = true;
			if (mPlayService != null) {
				try {
					setLyric();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns true when the service reports playing; otherwise false if it is paused, stopped or
	 * idle, and true for any other state. Any exception leaves isIdle true, so the result is
	 * false.
	 */
	private boolean isPlaying() {
		boolean isIdle = true;
		try {
			if (mPlayService == null) {
				return false;
			} else {
				if (mPlayService.isPlaying()) {
					return true;
				}
				if (mPlayService.isPaused() || mPlayService.isStopped()
						|| mPlayService.isIdle()) {
					isIdle = true;
				} else {
					isIdle = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return !isIdle;
	}

	/**
	 * Reverses addView: releases keep-screen-on, detaches the view and clears isShow.
	 */
	private void removeView() {
		if (isShow && mWindowManager != null) {
			mView.setKeepScreenOn(false);
			mWindowManager.removeView(mView);
			isShow = false;
		}
	}

	/**
	 * Stores the service, or null on disconnect, and passes it to the layout.
	 */
	private void setService(IMusicPlayService service) {
		this.mPlayService = service;
		if (mView != null) {
			mView.setMusicService(mPlayService);
		}
	}

	private void bindService() {
		Intent intent = new Intent(TingApplication.getAppContext(),
				MusicPlayService.class);
		// With flags 0 there is no BIND_AUTO_CREATE, so the connection fires only once
		// MusicPlayService has been started elsewhere.
		TingApplication.getAppContext().bindService(intent,
				mMusicServiceConnection, 0);
	}

	public void setLyric() {
		// lrcText stays empty unless the lyric state is 4, the only case that fetches the raw
		// lyric; states 1 to 3 set a placeholder message in the view instead.
		String lrcText = "";
		try {
			int state = mPlayService.getLyricState();
			switch (state) {
			case 1:
				deskLyricView.setNoLyricText("暂无匹配歌词");
				break;
			case 2:
				deskLyricView.setNoLyricText("暂无匹配歌词");
				break;
			case 3:
				deskLyricView.setNoLyricText("正在搜索歌词...");
				break;
			case 4:
				lrcText = mPlayService.getLyricRawString();
				break;

			default:
				break;
			}

			// Parsed with the view's text size and five times its measured width; the result
			// replaces the view's LRC even when it is null, but the line texts are set only for a
			// non-null result.
			LRC lrc = LRCparser.parse(lrcText, "", deskLyricView.getTextSize(),
					deskLyricView.getMeasuredWidth() * 5);
			deskLyricView.setLrc(lrc);
			if (lrc != null) {
				deskLyricView.setTexts(lrc.LRC_word);
			}
			deskLyricView.postInvalidate();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels pending show and hide messages, then posts the requested one after 50 ms.
	 */
	public void setIsShowFromSelf(boolean isShow) {
		isShowFromSelf = isShow;
		showHandler.removeMessages(1);
		showHandler.removeMessages(0);
		if (isShowFromSelf) {
			Message msg = showHandler.obtainMessage(1, this);
			showHandler.sendMessageDelayed(msg, 50);
		} else {
			Message msg = showHandler.obtainMessage(0, this);
			showHandler.sendMessageDelayed(msg, 50);
		}
	}

	public void close() {
		removeView();
	}

	void refresh(long currentTime, long duration) {
		count++;
		currentTime *= 1000;
		duration /= 1000;
		LRC lrc = deskLyricView.getLrc();
		if (lrc != null && lrc.LRC_word.length > 0) {
			int index = lrc.getLine(currentTime);
			if (index < lrc.LRC_word.length - 1) {
				long time = lrc.LRC_time[index + 1] - lrc.LRC_time[index];
				time /= 1000;
				deskLyricView.setCurrentIndex(index, time, currentTime,
						lrc.LRC_time[index] / 1000);

				deskIndex = index;
			} else if (index == lrc.LRC_word.length - 1) {
				// The last line has no successor, so its span runs to the end of the track; with a
				// scaled duration of 180 and LRC_time of 170000, the span is 180-170 = 10.
				long time = duration - (lrc.LRC_time[index]) / 1000;
				deskLyricView.setCurrentIndex(index, time, currentTime,
						lrc.LRC_time[index] / 1000);
				deskIndex = index;
			}
		}
		// At RefreshTask's 50 ms pace, every 15th call comes roughly every 750 ms plus working
		// time.
		if (count % 15 == 0) {
			mView.refresh();
		}
	}

	public void destroy() {
		// Set first, so both background loops stop at their next check.
		destroyed = true;
		// Clears the singleton only if it still points to this instance, under the class lock that
		// getInstance uses.
		synchronized (DeskLyricController.class) {
			if (dmDeskLyricView == this) {
				dmDeskLyricView = null;
			}
		}
		// Each teardown step has its own try, so one failure does not skip the steps after it.
		try {
			removeView();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		try {
			TingApplication.getAppContext().unbindService(
					mMusicServiceConnection);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		try {
			TingApplication.getAppContext()
					.unregisterReceiver(mScreenReceiver);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		try {
			TingApplication.getAppContext().unregisterReceiver(mStatusListener);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void resetView() {
		if (mView != null) {
			mView.reset();
		}
	}

	/**
	 * 不断刷新，更新歌词
	 */
	class RefreshTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			while (!destroyed) {
				if (mPlayService != null) {
					try {
						// While the window is visible and the screen is on, the loop waits 500 ms
						// if lyrics are switched off in preferences, posts a hide and waits 500 ms
						// if nothing is playing, and otherwise pushes the position through refresh
						// and waits 50 ms; in any other case it checks again every 1000 ms.
						if (mView.getVisibility() == View.VISIBLE
								&& isScreenOn) {

							boolean isOpenLyric = PreferencesController
									.getInstance().isOpenDeskLyric();
							if (!isOpenLyric) {
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								continue;
							}
							if (!isPlaying()) {
								Message msg = showHandler.obtainMessage(0,
										DeskLyricController.this);
								showHandler.sendMessage(msg);
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								continue;
							}

							long duration = mPlayService.duration();
							long currentTime = mPlayService.position();
							refresh(currentTime, duration);

							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

						} else {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
					} catch (Exception e) {
						// Errors back off for 2000 ms, and an interrupt during that wait ends the
						// loop.
						e.printStackTrace();
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
							break;
						}
						continue;
					}
				}
			}
			return null;
		}
	}

	/**
	 * Records the screen on/off state in isScreenOn for RefreshTask.
	 */
	class ScreenReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			Log.d("Desk", ">>" + intentAction);
			if (Intent.ACTION_SCREEN_ON.equals(intentAction)) {
				isScreenOn = true;
			} else if (Intent.ACTION_SCREEN_OFF.equals(intentAction)) {
				isScreenOn = false;
			}
			this.abortBroadcast();
		}
	}

}
