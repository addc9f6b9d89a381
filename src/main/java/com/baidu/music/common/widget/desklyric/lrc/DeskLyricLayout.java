/*
 * Hosts the floating desktop-lyric window. After inflation it wires the lyric, control and setting
 * subviews together, toggles the control overlay when the touch proxy is tapped, and drags the
 * whole window by rewriting the WindowManager layout params during a touch gesture. The window
 * manager and layout params must be set through their setters before any drag or adjustPostion
 * call, since those write to them directly. Hiding the view, or pressing close or enter, collapses
 * the overlay through reset, while showing it asks DeskLyricController to load the lyric.
 */
package com.baidu.music.common.widget.desklyric.lrc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.logic.service.IMusicPlayService;
import com.baidu.music.ui.UIMain;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

public class DeskLyricLayout extends LinearLayout {

	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mWindowLayoutParams;
	private IMusicPlayService mPlayService;

	private View mEnter, mClose, mDesk, mSwitch, mTouchProxySet;
	private DeskLyricView mLyricView;
	private DeskLyricSettingView mSetting;
	private DeskLyricControlView mControl;
	/**
	 * mDownX/mDownY hold the finger offset inside the view from ACTION_DOWN, mMoveCount counts
	 * MOVE events in the current gesture, and mLastX/mLastY hold the window position computed at
	 * the previous release.
	 */
	private int mDownX, mDownY, mMoveCount, mLastX, mLastY, mLastAction;
	/**
	 * Both are sampled once per gesture in onInterceptTouchEvent; a locked lyric still toggles on
	 * tap but never moves.
	 */
	private boolean isCanDrag, isLock;

	private static final String TAG = "DeskLyricLayout";

	// 状态栏的高度
	private int statusBarHeight = (int) (25 * this.getResources()
			.getDisplayMetrics().density);
	private int mScreenWidth, mScreenHeight;

	public DeskLyricLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScreenWidth = getResources().getDisplayMetrics().widthPixels;
		mScreenHeight = getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mEnter = findViewById(R.id.enterApp);
		mClose = findViewById(R.id.close);
		mDesk = findViewById(R.id.touchProxy);
		mSwitch = findViewById(R.id.switchLayout);
		mTouchProxySet = findViewById(R.id.touchProxySet);
		mLyricView = (DeskLyricView) findViewById(R.id.desklyric);
		mControl = (DeskLyricControlView) findViewById(R.id.control);
		mSetting = (DeskLyricSettingView) findViewById(R.id.setting);

		// The setting panel is passed to the control bar and the lyric view to the setting panel,
		// so colour and size picks reach the lyric.
		mControl.setSettingView(mSetting);
		mSetting.setLyricView(mLyricView);

		mDesk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mSetting.setVisibility(View.GONE);
				// A tap hides everything and clears the background when the controls are showing,
				// otherwise it shows switch, control and close over the 0x76000000 background.
				if (mControl.getVisibility() == View.VISIBLE) {
					mSwitch.setVisibility(View.GONE);
					mSetting.setVisibility(View.GONE);
					mControl.setVisibility(View.GONE);
					mControl.reset();
					mClose.setVisibility(View.GONE);
					mDesk.setBackgroundColor(0x00000000);
				} else {
					mSwitch.setVisibility(View.VISIBLE);
					mControl.setVisibility(View.VISIBLE);
					mClose.setVisibility(View.VISIBLE);
					mDesk.setBackgroundColor(0x76000000);
				}
			}
		});
		mEnter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				enterApp();
			}
		});
		mClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DeskLyricController.getInstance().close();
				reset();
				PreferencesController.getInstance().setOpenDeskLyric(false);
				ToastUtils.showLongToast(getContext(), "已关闭桌面歌词，可在百度音乐设置中开启");
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		boolean isInterceptEvent = false;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Only ACTION_DOWN decides; returning true sends this DOWN and the rest of the gesture
			// to onTouchEvent, while touches outside the drag area reach the child buttons.
			isInterceptEvent = canDrag(ev);
			isCanDrag = isInterceptEvent;
			isLock = PreferencesController.getInstance().isLockDeskLyric();
			break;
		default:
			break;
		}
		Log.d(TAG, "on onInterceptTouchEvent >>>>> " + isInterceptEvent);
		return isInterceptEvent;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Non-drag gestures do nothing here but are still consumed by returning true.
		if (isCanDrag) {
			Log.d(TAG, "onTouchEvent");
			int action = event.getAction();
			int rx = (int) event.getRawX();
			// Window position is the raw point minus the status bar height minus the finger
			// offset; e.g. rawX 300 with mDownX 40 gives x 260. At ACTION_DOWN the offsets are the
			// zeros left by the previous release.
			int ry = (int) event.getRawY() - statusBarHeight;
			rx -= mDownX;
			ry -= mDownY;

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				mDownX = (int) event.getX();
				mDownY = (int) event.getY();
				mDesk.setBackgroundColor(0x76000000);
				break;
			case MotionEvent.ACTION_MOVE:
				mMoveCount++;
				// The first MOVE of a gesture never moves the window.
				if ((mMoveCount != 1) && (!isLock)) {
					mWindowLayoutParams.x = rx;
					mWindowLayoutParams.y = ry;
					try {
						mWindowManager.updateViewLayout(this,
								mWindowLayoutParams);
					} catch (Exception e) {

					}
				}
				break;
			default:
				// On release or cancel it counts as a drag only after two or more moves and a
				// shift of at least 5 px on both axes from the previous release position;
				// otherwise it is treated as a tap on the proxy.
				if (mLastAction != MotionEvent.ACTION_DOWN
						&& mMoveCount >= 2
						&& Math.abs(rx - mLastX) >= 5
						&& Math.abs(ry - mLastY) >= 5) {
					if (mControl.getVisibility() == View.VISIBLE) {
						mDesk.setBackgroundColor(0x76000000);
					} else {
						mDesk.setBackgroundColor(0x00000000);
					}
				} else {
					mDesk.performClick();
				}
				mMoveCount = 0;
				mLastX = rx;
				mLastY = ry;

				mDownX = 0;
				mDownY = 0;
				// The y position is saved on every release, whether or not the window moved.
				PreferencesController.getInstance().saveDeskLyricYPosition(
						mWindowLayoutParams.y);
				break;
			}
			mLastAction = action;
		}

		return true;
	}

	/**
	 * 是否点击到了可拖动的区域
	 */
	boolean canDrag(MotionEvent ev) {
		// 切换控件显示的时候，关闭按钮可点击，不可拖
		if (mSwitch.getVisibility() == View.VISIBLE) {
			// With the controls shown, the drag area is touchProxySet minus the close button, so
			// close stays clickable.
			return isAtView(ev, mTouchProxySet) && (!isAtView(ev, mClose));
		} else {
			return isAtView(ev, mDesk);
		}
	}

	boolean isAtView(MotionEvent ev, View v) {
		View view = v;
		if (view != null) {
			int x = (int) ev.getRawX(), y = (int) ev.getRawY();
			Rect r = new Rect();
			int[] location = new int[2];
			view.getLocationOnScreen(location);
			// The drawing rect supplies the size, moved to the screen origin so it matches raw
			// coordinates; a null view never matches.
			view.getDrawingRect(r);
			r.offsetTo(location[0], location[1]);

			return r.contains(x, y);
		}
		return false;
	}

	public void setWindowManager(WindowManager wm) {
		this.mWindowManager = wm;
	}

	public void setWindowLayoutParams(WindowManager.LayoutParams wl) {
		this.mWindowLayoutParams = wl;
	}

	public void adjustPostion(int x, int y) {
		mWindowLayoutParams.y = y;
	}

	void enterApp() {
		try {
			mControl.reset();
			reset();

			Intent it = new Intent(TingApplication.getAppContext(), UIMain.class);
			// NEW_TASK is required because the activity is started from the application context
			// rather than an activity.
			it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			TingApplication.getAppContext().startActivity(it);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void reset() {
		try {
			mSwitch.setVisibility(View.GONE);
			mControl.setVisibility(View.GONE);
			mSetting.setVisibility(View.GONE);
			mClose.setVisibility(View.GONE);
			mDesk.setBackgroundColor(0x00000000);
			mControl.reset();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setMusicService(IMusicPlayService service) {
		mPlayService = service;
		// Before inflation finishes mControl is null, so the service is stored but not forwarded.
		if (mControl != null) {
			mControl.setMusicService(mPlayService);
		}
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			try {
				DeskLyricController.getInstance().setLyric();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else {
			reset();
		}

	}

	public void refresh() {
		if (mControl != null) {
			mControl.refresh();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Log.d("desk", "onAttachedToWindow");
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Log.d("desk", "onDetachedFromWindow");
	}
}
