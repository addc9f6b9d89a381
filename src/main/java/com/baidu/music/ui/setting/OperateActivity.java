/*
 * Shows one web page in a HybridWebView and runs all loading through a single Handler state
 * machine. onCreate posts the intent's url as MSG_PAGE_LOAD_URL. getUrl may add device and
 * signature query parameters, and loadUrl starts the page along with a numbered timeout.
 * InnerWebViewClient callbacks come back as success, fail or new-url messages, and those end in
 * MSG_PAGE_LOAD_FINISH, which clears mLoading and calls checkBtnState and checkViewState to match
 * the buttons, spinner, error view and WebView to mState. A toolbar of back, forward, refresh and
 * close flips up on show and flips down when the page is touched.
 */
package com.baidu.music.ui.setting;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.music.common.sapi.LoginHelper;
import com.baidu.music.common.security.MD5Util;
import com.baidu.music.common.utils.AnimationUtil;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkUtil;
import com.baidu.music.common.utils.TextUtil;
import com.baidu.music.common.utils.WebViewUtil;
import com.baidu.music.common.widget.hybrid.BaseWebChromeClient;
import com.baidu.music.common.widget.hybrid.BaseWebViewClient;
import com.baidu.music.common.widget.hybrid.HybridWebView;
import com.baidu.music.logic.log.DeviceInfo;
import com.baidu.music.ui.BaseMusicActicity;
import com.ixderex.mp3.oemc.android.R;

/**
 * 提供WebView的activity
 */
public class OperateActivity extends BaseMusicActicity implements View.OnClickListener {

	private final String TAG = "ActivityActivity";

	// 标题栏
	private ViewGroup mBackLayout;

	// 呈现在标题栏的标题
	private TextView mTitleView;

	// 结果出错的提示
	private View mViewError;

	// 显示网页的WebView
	private HybridWebView mWebView;

	// 后退
	private ImageButton mImgBtnBackward;

	// 前进
	private ImageButton mImgBtnForward;

	// 刷新
	private ImageButton mImgBtnRefresh;

	// 重新加载
	private Button mBtnReload;

	// 显示功能集合
	private ImageButton mImgBtnShow;

	// 关闭
	private ImageButton mImgBtnHome;

	// 功能键区域
	private LinearLayout mLayoutWidgets;

	// 就行中的loding图片
	private ImageView mImgLoading;

	// 当前加载的是否进行中
	private boolean mLoading;

	/**
	 * checkViewState reacts only to STATE_LOADING, STATE_LOAD_SUCCESS and STATE_LOAD_FAIL, so in
	 * STATE_NONE the views stay as the layout set them.
	 */
	private static final int STATE_NONE = -1;// none

	private static final int STATE_LOADING = 0;// 网络加载中

	private static final int STATE_LOAD_SUCCESS = 1;// 加载成功

	private static final int STATE_EMPTY = 2;// there is no page

	private static final int STATE_LOAD_FAIL = 3;// 加载失败

	// 当前页面的加载状态
	private int mState = STATE_NONE;

	// 加载成功的返回码
	private static final int ERROR_CODE_SUCCESS = 200;

	// 请求错误的返回码
	// 通过此返回码表示当前的错误类型
	private int mErrorCode = ERROR_CODE_SUCCESS;

	// 某页网页加载超时时间
	private static final int TIME_OUT = 15000;

	// 当前的加载序号
	private int mLoadCount = 0;

	// 通用处理句柄tag
	private static final int MSG_PAGE_LOAD_SUCCESS = 1;
	/**
	 * Each code is one more than the last, so they run from 1 to 6 and stay distinct in the
	 * mHandler switch.
	 */
	private static final int MSG_PAGE_LOAD_URL = MSG_PAGE_LOAD_SUCCESS + 1;
	private static final int MSG_PAGE_LOAD_FAIL = MSG_PAGE_LOAD_URL + 1;
	private static final int MSG_PAGE_LOAD_FINISH = MSG_PAGE_LOAD_FAIL + 1;
	private static final int MSG_PAGE_LOAD_REFRESH = MSG_PAGE_LOAD_FINISH + 1;
	private static final int MSG_PAGE_LOAD_TIME_OUT = MSG_PAGE_LOAD_REFRESH + 1;

	/**
	 * Appended after imei and ts before encoding, to build the sig parameter in getUrl.
	 */
	private static final String SIGNATURE_POSTFIX = "!@#$%";
	
	/**
	 * The URL that MSG_PAGE_LOAD_REFRESH reloads. It is set to the decorated URL on each request
	 * and replaced by the WebView's own URL after a successful load.
	 */
	private String mCurrentUrl;

	/**
	 * Built without a Looper, so it binds to the thread that creates the activity, which is the
	 * main thread. Every state change and view update below therefore runs there, in message
	 * order.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PAGE_LOAD_SUCCESS:
				mState = STATE_LOAD_SUCCESS;
				// Uses the URL the WebView actually ended on, so a refresh after a redirect
				// reloads the landed page.
				mCurrentUrl = mWebView.getUrl();
				// The load finished in time, so its pending timeout is dropped.
				mHandler.removeMessages(MSG_PAGE_LOAD_TIME_OUT);
				mHandler.sendEmptyMessage(MSG_PAGE_LOAD_FINISH);
				break;
			case MSG_PAGE_LOAD_REFRESH:
				mState = STATE_LOADING;
				mErrorCode = ERROR_CODE_SUCCESS;
				// Offline, the load is skipped and the error view shows; loadUrl is not called, so
				// no timeout is armed and mLoading keeps its value.
				if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
					mState = STATE_LOAD_FAIL;
				} else {
					loadUrl(mCurrentUrl);
				}
				checkBtnState();
				checkViewState();
				break;
			case MSG_PAGE_LOAD_URL:
				if (msg.obj instanceof String) {
					String url = (String) msg.obj;
					if (url != null && mWebView != null) {
						// Only URLs on the starting URL's host get the signed parameters.
						url = getUrl(url);
						mCurrentUrl = url;
						LogUtil.d(TAG, "load url : " + url);
						mState = STATE_LOADING;
						mErrorCode = ERROR_CODE_SUCCESS;
						if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
							mState = STATE_LOAD_FAIL;
						} else {
							loadUrl(url);
						}
						checkBtnState();
						checkViewState();
					}
				}
				break;
			case MSG_PAGE_LOAD_FAIL:
				mState = STATE_LOAD_FAIL;
				mHandler.sendEmptyMessage(MSG_PAGE_LOAD_FINISH);
				break;
			case MSG_PAGE_LOAD_FINISH:
				mLoading = false;
				checkBtnState();
				checkViewState();
				break;
			case MSG_PAGE_LOAD_TIME_OUT:
				// 只处理最近一次加载的超时
				int loadCount = msg.arg1;
				// arg1 carries the mLoadCount value that loadUrl set. Example: if load 3 times out
				// after load 4 has started, 3 != 4 and the message is ignored.
				if (loadCount == mLoadCount) {
					mState = STATE_LOAD_FAIL;
					mHandler.sendEmptyMessage(MSG_PAGE_LOAD_FINISH);
				}
			default:
				break;
			}
		}

	};

	/**
	 * Removes any delayed success left from the previous page so it cannot finish this load. It
	 * then bumps mLoadCount, arms a 15000 ms timeout tagged with the new count, starts the load
	 * and sets mLoading, which keeps refresh disabled until MSG_PAGE_LOAD_FINISH.
	 */
	private void loadUrl(String url) {
		mHandler.removeMessages(MSG_PAGE_LOAD_SUCCESS);
		mHandler.sendMessageDelayed(
				mHandler.obtainMessage(MSG_PAGE_LOAD_TIME_OUT, ++mLoadCount, 0), TIME_OUT);
		mWebView.loadUrl(url);
		mLoading = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity);
		mTitleView = (TextView) findViewById(R.id.title_bar_title);
		mTitleView.setText(R.string.settings_activity);
		mWebView = (HybridWebView) findViewById(R.id.webview);
		mWebView.getSettings().setSupportZoom(true);
		// Routes page callbacks into mHandler.
		mWebView.setWebViewClient(new InnerWebViewClient(this));
		mWebView.setWebChromeClient(new BaseWebChromeClient(this));
		mWebView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch collapses the toolbar. Returning false lets the WebView still get the
				// event for scrolling and links.
				hide();
				return false;
			}
		});

		mViewError = findViewById(R.id.error);

		mBackLayout = (ViewGroup) findViewById(R.id.title_bar);
		mImgBtnBackward = (ImageButton) findViewById(R.id.backward);
		mImgBtnForward = (ImageButton) findViewById(R.id.forward);
		mImgBtnRefresh = (ImageButton) findViewById(R.id.refresh);
		mBtnReload = (Button) findViewById(R.id.btn_reload);
		mImgBtnShow = (ImageButton) findViewById(R.id.show);
		mImgBtnHome = (ImageButton) findViewById(R.id.close);
		mLayoutWidgets = (LinearLayout) findViewById(R.id.widget);
		mImgLoading = (ImageView) findViewById(R.id.img_loading);

		mBackLayout.setOnClickListener(this);
		mImgBtnBackward.setOnClickListener(this);
		mImgBtnForward.setOnClickListener(this);
		mImgBtnRefresh.setOnClickListener(this);
		mBtnReload.setOnClickListener(this);
		mImgBtnShow.setOnClickListener(this);
		mImgBtnHome.setOnClickListener(this);

		mFlipUpAnimationListener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				mImgBtnShow.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mLayoutWidgets.setVisibility(View.VISIBLE);
			}
		};

		mFlipDownAnimationListener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mImgBtnShow.setVisibility(View.VISIBLE);
				mLayoutWidgets.setVisibility(View.GONE);
			}
		};

		// With no url extra there is nothing to show, so the activity closes; otherwise the first
		// load takes the same handler path as later navigations.
		String url = getIntent().getStringExtra("url");
		if (TextUtils.isEmpty(url)) {
			finish();
		} else {
			mHandler.sendMessage(mHandler.obtainMessage(MSG_PAGE_LOAD_URL, url));
		}
	}

	@Override
	public void onClick(View v) {
		// If the WebView was never bound, any click closes the screen.
		if (mWebView == null) {
			finish();
		} else {
			switch (v.getId()) {
			case R.id.show:
				show();
				break;
			case R.id.backward:
				backward();
				break;
			case R.id.forward:
				forward();
				break;
			case R.id.refresh:
			// The toolbar refresh and the error view's reload button share one path.
			case R.id.btn_reload:
				refresh();
				break;
			case R.id.close:
			case R.id.title_bar:
			case R.id.title_bar_left:
				finish();
				break;
			}
		}
	}

	private void backward() {
		if (mWebView.canGoBack())
			mWebView.goBack();
	}

	private void forward() {
		if (mWebView.canGoForward())
			mWebView.goForward();
	}

	private void refresh() {
		mHandler.sendEmptyMessage(MSG_PAGE_LOAD_REFRESH);
	}

	/**
	 * Back and forward follow the WebView history, and refresh stays disabled while a load is
	 * pending.
	 */
	private void checkBtnState() {
		mImgBtnBackward.setEnabled(mWebView.canGoBack());
		mImgBtnForward.setEnabled(mWebView.canGoForward());
		mImgBtnRefresh.setEnabled(!mLoading);
	}

	/**
	 * While loading, the WebView's visibility is left as it was. After a failure it stays hidden
	 * under the spinner until a load succeeds.
	 */
	private void checkViewState() {
		switch (mState) {
		case STATE_LOADING:
			showLoading();
			mViewError.setVisibility(View.GONE);
			break;
		case STATE_LOAD_SUCCESS:
			hideLoading();
			mViewError.setVisibility(View.GONE);
			mWebView.setVisibility(View.VISIBLE);
			break;
		case STATE_LOAD_FAIL:
			hideLoading();
			mViewError.setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Loads a fresh rotation animation on each call and starts it on the spinner image;
	 * hideLoading clears it.
	 */
	private void showLoading() {
		mImgLoading.setVisibility(View.VISIBLE);
		Animation operatingAnim = AnimationUtils.loadAnimation(this,
				R.anim.loading_dialog_round);
		mImgLoading.startAnimation(operatingAnim);
	}

	private void hideLoading() {
		mImgLoading.clearAnimation();
		mImgLoading.setVisibility(View.GONE);
	}

	private Animation.AnimationListener mFlipUpAnimationListener;

	private Animation.AnimationListener mFlipDownAnimationListener;

	/**
	 * Flips down only when the toolbar is on screen. At the end of the animation the listener
	 * shows the show button and hides the toolbar.
	 */
	private void hide() {
		if (mLayoutWidgets.isShown()) {
			AnimationUtil.flipDown(mLayoutWidgets, mFlipDownAnimationListener);
		}
	}

	/**
	 * The up listener hides the show button when the animation starts and reveals the toolbar when
	 * it ends.
	 */
	private void show() {
		AnimationUtil.flipUp(mLayoutWidgets, mFlipUpAnimationListener);
	}

	// url处理
	private String getUrl(String url) {
		// URLs on other hosts come back unchanged. Two null hosts count as equal under
		// TextUtils.equals.
		String startUrl = getIntent().getStringExtra("url");
		if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(startUrl).getHost())) {
			return url;
		}
		String imei = MD5Util.encode(DeviceInfo.getIMEI(getApplicationContext()));
		String ts = String.valueOf(System.currentTimeMillis());
		String sig = MD5Util.encode(imei + ts + SIGNATURE_POSTFIX);
		url += (url.contains("?") ? "&" : "?") + "imei=" + imei;
		url += "&ts=" + ts;
		url += "&sig=" + sig;
		String userName = LoginHelper.getInstance().getUsrName();
		// bd_name is added only for a non-empty user name, and it is URI-encoded so spaces or '&'
		// cannot break the query.
		if (!TextUtil.isEmpty(userName)) {
			url += "&bd_name=" + Uri.encode(userName);
		}
		return url;
	}

	/**
	 * Turns WebView callbacks into handler messages, so only the handler changes state and views.
	 */
	private class InnerWebViewClient extends BaseWebViewClient {

		public InnerWebViewClient(Activity activity) {
			super(activity);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogUtil.d(TAG, "shouldOverrideUrlLoading url : " + url);
			// Links that checkExtendRedirect does not take are sent back through
			// MSG_PAGE_LOAD_URL, which signs them and arms a new timeout. Returning true stops the
			// WebView loading the raw URL itself.
			if (!WebViewUtil.checkExtendRedirect(mActivityRef, view, url)) {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_PAGE_LOAD_URL, url));
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Skipped after onReceivedError sets a non-200 code, so a failed page is not reported
			// as a success. The 500 ms delay lets a load that starts right after cancel it through
			// removeMessages.
			if (mErrorCode == ERROR_CODE_SUCCESS) {
				mHandler.sendEmptyMessageDelayed(MSG_PAGE_LOAD_SUCCESS, 500);
				LogUtil.d(TAG, "onPageFinished ");
			}

		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Kept until the next load request resets it to ERROR_CODE_SUCCESS.
			mErrorCode = errorCode;
			LogUtil.d(TAG, "onReceivedError errorCode : " + errorCode);
			mHandler.sendMessage(mHandler.obtainMessage(MSG_PAGE_LOAD_FAIL, errorCode));
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and leaves the activity only when there is no
		// earlier page.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null
				&& mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Drops pending timeouts and delayed successes so none of them reach views after
		// destruction.
		mHandler.removeCallbacksAndMessages(null);
		if (mWebView != null) {
			mWebView.freeMemory();
		}
		super.onDestroy();
	}
}
