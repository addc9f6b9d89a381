/*
 * Shows a web page from the intent's "url" extra, with a loading spinner, an error view and a
 * collapsible bar of back, forward, refresh and close buttons. Loads pass through mHandler: a URL
 * message sets the state and starts the load together with a timeout. InnerWebViewClient callbacks
 * then post success or failure, and every outcome ends in a finish message that clears mLoading
 * and redraws the buttons and views from mState. mLoadCount numbers each load, so a timeout left
 * over from an earlier load is ignored.
 */
package com.baidu.music.ui.setting;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.music.common.utils.AnimationUtil;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkUtil;
import com.baidu.music.common.utils.WebViewUtil;
import com.baidu.music.common.widget.hybrid.BaseWebChromeClient;
import com.baidu.music.common.widget.hybrid.BaseWebViewClient;
import com.baidu.music.common.widget.hybrid.HybridWebView;
import com.baidu.music.ui.BaseMusicActicity;
import com.ixderex.mp3.oemc.android.R;

public class WebViewActivity extends BaseMusicActicity implements View.OnClickListener {

    private final String TAG = "ActivityActivity";

    private static final int STATE_NONE = -1;
    private static final int STATE_LOADING = 0;
    private static final int STATE_LOAD_SUCCESS = 1;
    private static final int STATE_EMPTY = 2;
    private static final int STATE_LOAD_FAIL = 3;

    /**
     * Milliseconds a load may run before the timeout message marks it failed: 15 * 1000 = 15 s.
     */
    private static final int TIME_OUT = 15 * 1000;

    /**
     * Marks that no error has been reported for the current load. onReceivedError replaces it, and
     * onPageFinished only reports success while it still holds.
     */
    private static final int ERROR_CODE_SUCCESS = 200;

    private static final int MSG_PAGE_LOAD_SUCCESS = 1;
    private static final int MSG_PAGE_LOAD_URL = 2;
    private static final int MSG_PAGE_LOAD_FAIL = 3;
    private static final int MSG_PAGE_LOAD_FINISH = 4;
    private static final int MSG_PAGE_LOAD_REFRESH = 5;
    private static final int MSG_PAGE_LOAD_TIME_OUT = 6;

    private int mState = STATE_NONE;
    private int mErrorCode = ERROR_CODE_SUCCESS;
    /**
     * Incremented by each loadUrl call and carried in that load's timeout message, so only the
     * timeout of the latest load can fail it.
     */
    private int mLoadCount = 0;
    /**
     * True from loadUrl until the finish message; the refresh button is disabled meanwhile.
     */
    private boolean mLoading;

    private View mBackLayout;
    private HybridWebView mWebView;
    private ImageView mImgLoading;
    private View mViewError;
    private String mCurrentUrl;
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // Reached 500 ms after onPageFinished. Records the URL actually shown, which may
                // differ after redirects or history moves, so a refresh reloads that page.
                case MSG_PAGE_LOAD_SUCCESS: {
                    mState = STATE_LOAD_SUCCESS;
                    mCurrentUrl = mWebView.getUrl();
                    // The load has completed, so its pending timeout must not turn it into a
                    // failure afterwards.
                    mHandler.removeMessages(MSG_PAGE_LOAD_TIME_OUT);
                    mHandler.sendEmptyMessage(MSG_PAGE_LOAD_FINISH);
                }
                    break;

                case MSG_PAGE_LOAD_FINISH: {
                    // Common end of success, failure and timeout: clears the loading flag, then
                    // redraws buttons and views from mState.
                    mLoading = false;
                    checkBtnState();
                    checkViewState();
                }
                    break;

                case MSG_PAGE_LOAD_FAIL: {
                    mState = STATE_LOAD_FAIL;
                    mHandler.sendEmptyMessage(MSG_PAGE_LOAD_FINISH);
                }
                    break;

                // Entry point for loads from onCreate and from intercepted links; a non-String obj
                // is ignored. Without a connection, the state goes straight to failure and neither
                // a load nor a timeout is started.
                case MSG_PAGE_LOAD_URL: {
                    if (msg.obj instanceof String) {
                        if (mWebView != null) {
                            String url = (String) msg.obj;
                            mCurrentUrl = url;
                            LogUtil.d(TAG, "load url : " + url);
                            mState = STATE_LOADING;
                            mErrorCode = ERROR_CODE_SUCCESS;
                            if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
                                mState = STATE_LOAD_FAIL;
                            } else {
                                loadUrl(url);
                            }
                            // Redraws at once so the spinner, or the error view when offline,
                            // appears before any WebView callback arrives.
                            checkBtnState();
                            checkViewState();
                        }
                    }
                }
                    break;

                // Same steps as a URL load but for mCurrentUrl, so the refresh and reload buttons
                // retry the last page.
                case MSG_PAGE_LOAD_REFRESH: {
                    mState = STATE_LOADING;
                    mErrorCode = ERROR_CODE_SUCCESS;
                    if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
                        mState = STATE_LOAD_FAIL;
                    } else {
                        loadUrl(mCurrentUrl);
                    }
                    checkBtnState();
                    checkViewState();
                }
                    break;

                case MSG_PAGE_LOAD_TIME_OUT: {
                    // For example, a first load posts a timeout with arg1 1, then a second load
                    // raises mLoadCount to 2. When the first timeout fires, 1 != 2 and it is
                    // dropped. Timeouts from earlier loads are not removed, so this check is what
                    // discards them.
                    int count = msg.arg1;
                    if (count == mLoadCount) {
                        mState = STATE_LOAD_FAIL;
                        mHandler.sendEmptyMessage(MSG_PAGE_LOAD_FINISH);
                    }
                }
                    break;
            }
        }

    };

    private TextView mTitleView;

    private ImageButton mImgBtnForward;
    private ImageButton mImgBtnRefresh;
    private Button mBtnReload;
    private ImageButton mImgBtnShow;
    private ImageButton mImgBtnHome;
    private ImageButton mImgBtnBackward;
    private LinearLayout mLayoutWidgets;

    private void loadUrl(String url) {
        // Drops a delayed success still pending from the previous page, so it cannot mark this new
        // load as loaded.
        mHandler.removeMessages(MSG_PAGE_LOAD_SUCCESS);
        // The pre-incremented count tags this timeout with the new load's number.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PAGE_LOAD_TIME_OUT, ++mLoadCount, 0), TIME_OUT);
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
        mWebView.setWebViewClient(new InnerWebViewClient(this));
        mWebView.setWebChromeClient(new BaseWebChromeClient(this));
        // Any touch on the page collapses the button bar. Returning false lets the WebView still
        // handle the touch itself.
        mWebView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hide();
                return false;
            }
        });

        mViewError = findViewById(R.id.error);
        mBackLayout = findViewById(R.id.title_bar);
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

        // Flipping up hides the show button as soon as the animation starts, and makes the button
        // bar visible when it ends.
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
        // Flipping down brings back the show button and removes the bar only after the animation
        // ends, so the bar stays visible while it moves.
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

        String url = getIntent().getStringExtra("url");
        // Without a URL there is nothing to show, so the activity closes at once.
        if (TextUtils.isEmpty(url)) {
            finish();
        } else {
            // Posted rather than loaded directly, so the first load takes the same handler path as
            // later ones.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_PAGE_LOAD_URL, url));
        }
    }

    @Override
    public void onClick(View v) {
        // Every button handler needs the WebView, so without one the activity just closes.
        if (mWebView == null) {
            finish();
        } else {
            switch (v.getId()) {

                case R.id.title_bar:
                case R.id.close:
                    finish();
                    break;

                case R.id.backward: {
                    backward();
                }
                    break;

                case R.id.forward: {
                    forward();
                }
                    break;

                case R.id.refresh:
                case R.id.btn_reload: {
                    refresh();
                }
                    break;

                case R.id.show: {
                    show();
                }
                    break;
            }
        }
    }

    private void backward() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        }
    }

    private void forward() {
        if (mWebView.canGoForward()) {
            mWebView.goForward();
        }
    }

    private void refresh() {
        mHandler.sendEmptyMessage(MSG_PAGE_LOAD_REFRESH);
    }

    private void checkBtnState() {
        mImgBtnBackward.setEnabled(mWebView.canGoBack());
        mImgBtnForward.setEnabled(mWebView.canGoForward());
        // Back and forward follow the WebView's own history; refresh stays disabled while mLoading
        // is true.
        mImgBtnRefresh.setEnabled(!mLoading);
    }

    private void checkViewState() {
        // STATE_NONE and STATE_EMPTY have no case here, so those states leave the views as they
        // were.
        switch (mState) {
            case STATE_LOADING: {
                showLoading();
                mViewError.setVisibility(View.GONE);
            }
                break;

            case STATE_LOAD_SUCCESS: {
                hideLoading();
                mViewError.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
            }
                break;

            case STATE_LOAD_FAIL: {
                hideLoading();
                mViewError.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
            }
                break;
        }
    }
    
    /**
     * 显示Loading界面
     */
    private void showLoading() {
        mImgLoading.setVisibility(View.VISIBLE);
        // The spinner animation is loaded anew on each call and stopped by hideLoading.
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.loading_dialog_round);
        mImgLoading.startAnimation(anim);
    }
    
    /**
     * 隐藏Loading界面
     */
    private void hideLoading() {
        mImgLoading.clearAnimation();
        mImgLoading.setVisibility(View.GONE);
    }

    private Animation.AnimationListener mFlipDownAnimationListener;
    private Animation.AnimationListener mFlipUpAnimationListener;

    private void hide() {
        // Only collapses a bar that is on screen, so repeated touches do not replay the flip down.
        if (mLayoutWidgets.isShown()) {
            AnimationUtil.flipDown(mLayoutWidgets, mFlipDownAnimationListener);
        }
    }

    private void show() {
        // Reached only from the show button, which the flip-up listener hides as the animation
        // starts.
        AnimationUtil.flipUp(mLayoutWidgets, mFlipUpAnimationListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the page history first, and only closes the activity through the default
        // handling once there is no earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (mWebView != null && mWebView.canGoBack())) {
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
        // Keeps pending messages from running after teardown. Errors from WebView teardown are
        // caught so onDestroy still reaches super.
        mHandler.removeCallbacksAndMessages(null);
        if (mWebView != null) {
            try {
                mWebView.clearView();
                mWebView.freeMemory();
                mWebView.destroy();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    private class InnerWebViewClient extends BaseWebViewClient {

        public InnerWebViewClient(Activity activity) {
            super(activity);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, String url) {
            LogUtil.d(TAG, "shouldOverrideUrlLoading url : " + url);
            // Every navigation is handled here and never left to the WebView. Links that
            // checkExtendRedirect does not take over are sent through MSG_PAGE_LOAD_URL, so they
            // get the same state reset, network check and timeout as the first page.
            if (!WebViewUtil.checkExtendRedirect(mActivityRef, webview, url)) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_PAGE_LOAD_URL, url));
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // If onReceivedError has already set mErrorCode for this load, no success is posted.
            // The 500 ms delay gives loadUrl the chance to cancel the success when a new load
            // starts first.
            if (mErrorCode == ERROR_CODE_SUCCESS) {
                mHandler.sendEmptyMessageDelayed(MSG_PAGE_LOAD_SUCCESS, 500);
                LogUtil.d(TAG, "onPageFinished ");
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Stored so that a later onPageFinished for this load skips its success message; the
            // failure message then ends the load.
            mErrorCode = errorCode;
            LogUtil.d(TAG, "onReceivedError errorCode : " + errorCode);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_PAGE_LOAD_FAIL, errorCode));
        }
    }
}
