/*
 * Drives a music-scan screen that switches between a start panel, a progress panel, a finished
 * panel and a paged guide of four images with a page indicator. onCreate picks the first panel
 * from the intent action and wires a ScanController whose listener callbacks are posted as
 * messages to ScanHandler, which calls onScaning and onScanFinished on the thread that created it.
 * A shared static handler advances the guide pager every TIME ms until the last page, and touches
 * pause and restart it. Leaving goes through back, which opens UIMain when launched from the
 * splash screen and otherwise finishes, sometimes returning whether this was the first scan.
 */
package com.baidu.music.ui.scan;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.widget.PageIndicator;
import com.baidu.music.logic.local.scan.ScanController;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.BaseMusicActicity;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.local.scan.ScanFinished;
import com.baidu.music.ui.local.scan.ScanProgress;
import com.baidu.music.ui.local.scan.ScanStart;
import com.baidu.music.ui.setting.ScanSettingActivity;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class ScanActivity extends BaseMusicActicity implements
		ViewPager.OnPageChangeListener {

	ViewPager pager;
	View empty;
	PageIndicator pageindicator;
	static final int TIME = 2000;
	/**
	 * Static and shared by every instance; msg.obj carries the activity. Each message moves one
	 * page and reposts itself, so the chain stops by itself at the last page. With four pages
	 * starting at 0, moves happen at 2 s, 4 s and 6 s, reaching index 3.
	 */
	static Handler mRefrshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ScanActivity activity = (ScanActivity) msg.obj;
			if (activity != null) {
				int currentItem = activity.pager.getCurrentItem();
				// The last index is getCount() - 1, which is 3 for the four images.
				if (currentItem != activity.pager.getAdapter().getCount() - 1) {
					// Uses ViewPager's hidden method to scroll with a custom
					// velocity; falls back to the public setter.
					try {
						Class<ViewPager> clazz = ViewPager.class;
						Method method = clazz.getDeclaredMethod(
								"setCurrentItemInternal", int.class,
								boolean.class, boolean.class, int.class);
						method.setAccessible(true);
						method.invoke(activity.pager, currentItem + 1, true, false, 400);
					} catch (Exception e) {
						e.printStackTrace();
						activity.pager.setCurrentItem(currentItem + 1, true);
					}

					Message m = mRefrshHandler.obtainMessage(0, activity);
					// Any pending advance is dropped first, so timer and touch reschedules never
					// queue two advances.
					mRefrshHandler.removeMessages(0);
					mRefrshHandler.sendMessageDelayed(m, TIME);
				}
			}
		}
	};
	/**
	 * Read by GuideAdapter when it builds the last page, so its button shows only after
	 * showPageOnly set this flag.
	 */
	boolean showLastBtn = false;

	/**
	 * Array order is page order, and the length sets both the indicator count and the adapter
	 * count.
	 */
	private static final int[] ids = { R.drawable.welcome_1, R.drawable.welcome_2,
			R.drawable.welcome_3, R.drawable.welcome_4, };

	ScanProgress scanProgress;
	ScanFinished scanFinished;
	ScanStart scanStart;

	/**
	 * COMPLETED carries total in arg1, invalid count in arg2 and valid count as an Integer obj;
	 * PROGRESS carries total in arg1, scanned count in arg2 and the path as obj.
	 */
	private static final int MSG_SCAN_COMPLETED = 1;
	private static final int MSG_ERROR = 2;
	private static final int MSG_PROGRESS = 3;
	ScanHandler mHandler;

	public static final String ACTION_SHOW_START_WITHOUT_TITLE = "com.baidu.music.scan.action.show_start_without_title";
	public static final String ACTION_SHOW_START = "com.baidu.music.scan.action.show_start";
	public static final String ACTION_SHOW_PAGE_ONLY = "com.baidu.music.scan.action.show_page_only";

	private ScanController mScanController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_scan);
		pager = (ViewPager) findViewById(R.id.pager);
		pageindicator = (PageIndicator) findViewById(R.id.pageindicator);
		empty = findViewById(R.id.empty);
		scanProgress = (ScanProgress) findViewById(R.id.scan_progress);
		scanFinished = (ScanFinished) findViewById(R.id.scan_finished);
		scanStart = (ScanStart) findViewById(R.id.scan_start);

		// Created before initScanController because the listener callbacks post to this handler.
		mHandler = new ScanHandler(this);
		initScanController();
		// A missing intent or an unknown action falls back to showStart.
		Intent intent = getIntent();
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_SHOW_START_WITHOUT_TITLE.equals(action)) {
				showStatWithoutTitle();
			} else if (ACTION_SHOW_START.equals(action)) {
				showStart();
			} else if (ACTION_SHOW_PAGE_ONLY.equals(action)) {
				showPageOnly();
			} else {
				showStart();
			}
		} else {
			showStart();
		}

		// The adapter is set after the panel choice above, so showLastBtn is already final when
		// the pages are first built.
		pageindicator.setCount(ids.length);
		pager.setOnPageChangeListener(this);
		pager.setAdapter(new GuideAdapter());
		pager.setCurrentItem(0);
		pageindicator.onItemSelect(0);
		// Without the extra, mFrom stays FROM_NORMAL (0).
		mFrom = getIntent().getIntExtra(TAG_FROM, 0);
		mFirstScan = PreferencesController.getPreferences(getApplicationContext())
				.getFirstScan();
		pager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Every touch event cancels the pending advance. Down and move leave it cancelled
				// while the finger is on the pager; up, cancel and other actions reschedule it
				// after 1500 ms. Returning false lets the pager still handle the swipe.
				mRefrshHandler.removeMessages(0);
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

				case MotionEvent.ACTION_MOVE:
					break;
				default:
					Message m = mRefrshHandler.obtainMessage(0,
							ScanActivity.this);
					mRefrshHandler.sendMessageDelayed(m, 1500);
					break;
				}

				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Launch timing is closed only when the splash screen opened this activity.
		if (mFrom == FROM_SPLASH) {
			LogController.createInstance(getApplicationContext())
					.endRecordLaunch();
		}
	}

	public static final String TAG_FROM = "from";
	public static final String TAG_IS_FIRST = "first";

	public static final int REQUEST = 1;
	public static final int FROM_NORMAL = 0;
	public static final int FROM_SPLASH = 1;
	private boolean mFirstScan = false;
	private int mFrom = FROM_NORMAL;

	public void showStatWithoutTitle() {
		showStart();
		// showStart calls show(true); this second call passes false instead.
		scanStart.show(false);
	}

	public void showStart() {
		pager.setVisibility(View.INVISIBLE);
		pageindicator.setVisibility(View.INVISIBLE);
		scanProgress.setVisibility(View.INVISIBLE);
		scanFinished.setVisibility(View.INVISIBLE);
		scanStart.setVisibility(View.VISIBLE);
		scanStart.show(true);
	}

	/**
	 * Page-only mode shows the guide with its indicator and starts auto-advance after TIME ms.
	 */
	public void showPageOnly() {
		pager.setVisibility(View.VISIBLE);
		pageindicator.setVisibility(View.VISIBLE);
		showLastBtn = true;
		ScanActivity a = this;
		scanProgress.setVisibility(View.INVISIBLE);
		scanFinished.setVisibility(View.INVISIBLE);
		scanStart.setVisibility(View.INVISIBLE);
		Message m = mRefrshHandler.obtainMessage(0, a);
		mRefrshHandler.sendMessageDelayed(m, TIME);
	}

	@Override
	public void onStop() {
		super.onStop();
		// All messages on the shared handler are removed, so paging stops while hidden; onResume
		// does not restart it.
		mRefrshHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mRefrshHandler.removeMessages(0);
	}

	/**
	 * With no SD card mounted, a toast is shown and the start panel stays. Otherwise the guide
	 * pager runs behind the progress panel with its indicator hidden while the controller scans.
	 */
	public void startScan() {
		if (!EnvironmentUtilities.isSdcardMounted()) {
			Toast.makeText(getApplicationContext(), "sdcard不可用",
					Toast.LENGTH_SHORT).show();
			return;
		}
		pager.setVisibility(View.VISIBLE);
		pageindicator.setVisibility(View.INVISIBLE);
		Message m = mRefrshHandler.obtainMessage(0, this);
		mRefrshHandler.sendMessageDelayed(m, TIME);

		scanProgress.setVisibility(View.VISIBLE);
		scanFinished.setVisibility(View.INVISIBLE);
		scanStart.setVisibility(View.INVISIBLE);

		LogController.createInstance(getApplicationContext()).pvListClicked(
				"scan");
		mScanController.scan();
	}

	/**
	 * ScanHandler passes the scanned count (arg2) as path_index and the total (arg1) as total. If
	 * the card is unmounted mid-scan, skip leaves and cancels, and queued scan messages are
	 * dropped.
	 */
	public void onScaning(int path_index, int total, String path) {
		if (!EnvironmentUtilities.isSdcardMounted()) {
			Toast.makeText(getApplicationContext(), "sdcard不可用",
					Toast.LENGTH_SHORT).show();
			skip();
			mHandler.removeCallbacksAndMessages(null);
			return;
		}
		pager.setVisibility(View.VISIBLE);
		pageindicator.setVisibility(View.INVISIBLE);
		scanProgress.setVisibility(View.VISIBLE);
		scanFinished.setVisibility(View.INVISIBLE);
		scanStart.setVisibility(View.INVISIBLE);
		scanProgress.refresh(path_index, total, path);
	}

	public void onScanFinished(int total_num, int noneedscan_num,
			int need_update) {
		// Only the stored preference is cleared; mFirstScan was read in onCreate, so back still
		// reports this run as a first scan.
		PreferencesController.getPreferences(getApplicationContext()).setFirstScan(
				false);
		// noneedscan_num receives the invalid count, so the empty view appears when every found
		// file was invalid, for example total 10 and invalid 10 giving 0.
		if (total_num - noneedscan_num == 0) {
			empty.setVisibility(View.VISIBLE);
			pager.setVisibility(View.INVISIBLE);
			pageindicator.setVisibility(View.INVISIBLE);
		} else {
			empty.setVisibility(View.GONE);
			pager.setVisibility(View.VISIBLE);
			pageindicator.setVisibility(View.INVISIBLE);
		}
		scanProgress.setVisibility(View.INVISIBLE);
		scanFinished.setVisibility(View.VISIBLE);
		scanStart.setVisibility(View.INVISIBLE);
		scanFinished.setData(total_num, noneedscan_num, need_update);
	}

	/**
	 * Holds the activity weakly so queued messages do not keep it alive; messages whose activity
	 * is gone are ignored.
	 */
	static class ScanHandler extends Handler {

		WeakReference<ScanActivity> weakReference;

		public ScanHandler(ScanActivity activity) {
			weakReference = new WeakReference<ScanActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (weakReference.get() != null) {
				ScanActivity activity = weakReference.get();
				switch (msg.what) {
				case MSG_SCAN_COMPLETED:
					activity.onScanFinished(msg.arg1, msg.arg2,
							(Integer) msg.obj);
					break;
				case MSG_ERROR:

					break;
				case MSG_PROGRESS:
					activity.onScaning(msg.arg2, msg.arg1, (String) msg.obj);
					break;
				}
			}
		}
	}

	private void initScanController() {
		mScanController = new ScanController(getApplicationContext());
		mScanController
				.setOnScanListener(new ScanController.OnScanListener() {

					@Override
					public void onScanProgressUpdate(int totalFileNum,
							int numOfScaned, String currentScanPath) {
						// obtainMessage(what, arg1, arg2, obj) puts the total in arg1 and the
						// scanned count in arg2.
						Message msg = mHandler.obtainMessage(MSG_PROGRESS,
								totalFileNum, numOfScaned, currentScanPath);
						mHandler.sendMessage(msg);
					}

					@Override
					public void onScanCompleted(int totalFileNum,
							int numOfInvalid, int numOfValid) {
						Message msg = mHandler.obtainMessage(
								MSG_SCAN_COMPLETED, totalFileNum, numOfInvalid,
								numOfValid);
						mHandler.sendMessage(msg);
					}

					@Override
					public void onScanError(int error) {
						Message msg = mHandler.obtainMessage(MSG_ERROR, error);
						mHandler.sendMessage(msg);
					}

				});
	}

	/**
	 * Pending progress and completion messages are removed so a late one cannot bring the progress
	 * panel back over the start panel.
	 */
	public void cancelScan() {
		showStart();
		mScanController.cancel();
		mHandler.removeCallbacksAndMessages(null);
	}

	public void skipToPage() {
		showPageOnly();
	}

	private void gotoHomeActivity() {
		Intent homeIntent = new Intent(this, UIMain.class);
		startActivity(homeIntent);
		finish();
	}

	public void gotoSettingActivity() {
		Intent settingIntent = new Intent(this, ScanSettingActivity.class);
		startActivity(settingIntent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageSelected(int position) {
		pageindicator.onItemSelect(position);
	}

	/**
	 * back(true) runs first; finish does not stop this method, so the controller is still
	 * cancelled if it is not already.
	 */
	public void skip() {
		back(true);
		if (mScanController != null && !mScanController.isCancled()) {
			mScanController.cancel();
		}
	}

	/**
	 * From the splash screen this always goes to UIMain. Otherwise ifClick true just finishes,
	 * while false, used by the last guide page's button, returns RESULT_OK with TAG_IS_FIRST set
	 * to mFirstScan.
	 */
	public void back(boolean ifClick) {

		if (mFrom == FROM_SPLASH) {
			gotoHomeActivity();
		} else {
			if (ifClick) {
				finish();
			} else {
				Intent result = new Intent();
				if (isFirstScan()) {
					result.putExtra(TAG_IS_FIRST, true);
				} else {
					result.putExtra(TAG_IS_FIRST, false);
				}
				this.setResult(RESULT_OK, result);
				finish();
			}
		}
	}

	/**
	 * Pages are built on demand; every page but the last is a bare ImageView, and the last
	 * inflates a layout holding an image and a button.
	 */
	class GuideAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return ids.length;
		}

		@Override
		public boolean isViewFromObject(View v, Object o) {
			// Each page object is its view, so identity comparison suffices.
			return v == o;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v;
			ImageView iv;
			if (position == ids.length - 1) {
				v = LayoutInflater.from(ScanActivity.this).inflate(
						R.layout.scan_lastpoistion_image, null);
				iv = (ImageView) v.findViewById(R.id.image);
				ImageButton btn = (ImageButton) v.findViewById(R.id.btn);
				if (showLastBtn) {
					btn.setVisibility(View.VISIBLE);
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							back(false);
						}
					});

				} else {
					btn.setVisibility(View.GONE);
				}
			} else {
				iv = new ImageView(ScanActivity.this);
				v = iv;
			}
			container.addView(v, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Throwable also catches an OutOfMemoryError while decoding a large drawable; the page
			// then stays without an image and TingApplication.gc runs.
			try {
				iv.setImageResource(ids[position]);
			} catch (Throwable e) {
				TingApplication.gc();
			}
			return v;
		}

	}

	/**
	 * Track the first back press of a double-press used to cancel a running scan.
	 */
	private long backClickedTime = 0;
	private boolean isBackClicked = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {

			// With no running scan (null, cancelled or completed) back leaves at once and the
			// double-press state resets.
			if (mScanController == null || mScanController.isCancled()
					|| mScanController.isCompleted()) {
				isBackClicked = false;
				back(true);
			} else {
				// A second press within 2000 ms skips. Presses at 0 and 1500 ms cancel the scan;
				// presses at 0 and 2500 ms only show the toast again and restart the window.
				if (!isBackClicked
						|| System.currentTimeMillis() - backClickedTime > 2000) {

					backClickedTime = System.currentTimeMillis();
					isBackClicked = true;
					Toast toast = Toast.makeText(getApplicationContext(),
							"再次点击后退将取消扫描", Toast.LENGTH_SHORT);
					toast.show();
				} else {
					skip();
					isBackClicked = false;
				}
			}
			// The back key is reported handled in every branch, so super.onKeyDown is only called
			// for other keys.
			ret = true;
		}
			break;

		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}

		return ret;
	}

	/**
	 * Returns the value read from preferences in onCreate, not the current stored one.
	 */
	private boolean isFirstScan() {
		return mFirstScan;
	}

}
