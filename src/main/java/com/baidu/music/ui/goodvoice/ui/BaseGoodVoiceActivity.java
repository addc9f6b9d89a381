/*
 * Starts an OAuth login for a share website when a bind broadcast arrives, then opens the share
 * screen once login succeeds. The receiver registered in onCreate saves the share values from the
 * intent and calls requestBind. requestBind shows a loading dialog and fetches a request-token URL
 * on a worker thread, then posts BIND to mHandlerWeibo. The handler opens OAuthCallBackActivity
 * for a result only if the dialog was still showing. A RESULT_OK from it binds the current website
 * and passes the saved values on to ShareActivity.
 */
package com.baidu.music.ui.goodvoice.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.baidu.music.common.bitmapfun.ImageFetcher;
import com.baidu.music.common.share.OAuthCallBackActivity;
import com.baidu.music.common.share.Website;
import com.baidu.music.common.share.WebsiteManager;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.LoadingDialog;
import com.baidu.music.ui.BaseFragmentActivity;
import com.baidu.music.ui.share.ShareActivity;
import com.ixderex.mp3.oemc.android.TingApplication;

public class BaseGoodVoiceActivity extends BaseFragmentActivity {

	/* request bind */
	public static final int REQUEST_CODE_BIND = 1;

	/**
	 * Message code posted by the bind thread and handled by mHandlerWeibo.
	 */
	public static final int BIND = 1;// 绑定
	public static final int SHARE = 2;// 分享

	/**
	 * These share values are copied from the bind broadcast and later forwarded unchanged to
	 * ShareActivity under the same extra keys.
	 */
	private int mShareType;
	private String mShareUrl;
	private String mDes;
	String mImageSavepath;

	private int mShareWebsiteIndex;
	private WebsiteManager mWebsiteMgr;
	private String requestUrl;
	public ImageFetcher mImageFetcher;

	private LoadingDialog mShareLoadingDialog;
	private BroadcastReceiver mSinaBindListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// abortBroadcast keeps lower-priority receivers of an ordered broadcast from also
			// handling this request. Missing int extras default to 0 and missing strings to null.
			if (intent.getAction().equals("com.ixderex.action.bind_sina")) {
				abortBroadcast();
				mShareWebsiteIndex = intent.getIntExtra("websit_index", 0);
				mShareType = intent.getIntExtra("share_type", 0);
				mShareUrl = intent.getStringExtra("share_link_url");
				mImageSavepath = intent.getStringExtra("share_image_save_name");
				mDes = intent.getStringExtra("content_template");
				Website website = WebsiteManager.getInstance().getWebsite(mShareWebsiteIndex);
				requestBind(website, mShareWebsiteIndex);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageFetcher = ImageFetcher.getInstance(this);
		WebsiteManager.getInstance().setContext(this);
		IntentFilter sinabindfilter = new IntentFilter();
		sinabindfilter.addAction("com.ixderex.action.bind_sina");
		registerReceiver(mSinaBindListener, new IntentFilter(sinabindfilter));
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mSinaBindListener);
	}

	/**
	 * The token request runs on a new thread so the caller is not blocked. The result goes back
	 * through both the requestUrl field and the message, and the handler reads the field.
	 */
	public void requestBind(final Website website, final int index) {
		showShareDialogLoading("载入中，请稍候...");
		Thread bindThread = new Thread() {

			@Override
			public void run() {
				mWebsiteMgr = WebsiteManager.getInstance();
				mWebsiteMgr.setCurrentWebsite(index);
				requestUrl = website.requestRequestToken();
				Message msg = new Message();
				msg.obj = requestUrl;
				msg.arg1 = index;
				mShareWebsiteIndex = index;
				msg.what = BIND;
				mHandlerWeibo.sendMessage(msg);
			}

		};

		bindThread.start();
	}

	/**
	 * Reuses the existing dialog when it is not null. A back-key press hides it and clears
	 * isShareDialogShow, and the handler then abandons the bind.
	 */
	private void showShareDialogLoading(String message) {
		if (mShareLoadingDialog == null) {
			mShareLoadingDialog = new LoadingDialog(this, message);
		}
		isShareDialogShow = true;
		mShareLoadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean ret = false;
				if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
					if (mShareLoadingDialog != null) {
						hideShareDialogLoading();
						ret = true;
					}
				}
				return ret;
			}
		});
		mShareLoadingDialog.show();
	}

	/**
	 * The reference is dropped only if the dialog was showing, so the next show builds a fresh
	 * dialog.
	 */
	private void hideShareDialogLoading() {
		isShareDialogShow = false;
		if (mShareLoadingDialog != null && mShareLoadingDialog.isShowing()) {
			mShareLoadingDialog.dismiss();
			mShareLoadingDialog = null;
		}
	}

	private boolean isShareDialogShow = false;
	/**
	 * Created with the no-argument Handler constructor, so messages run on the looper of the
	 * thread that built the activity.
	 */
	private Handler mHandlerWeibo = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case BIND: {

				// The flag must be read before hiding, because hiding resets it. False means the
				// user backed out while the token was being fetched, so nothing is launched.
				boolean dialog = isShareDialogShow;
				hideShareDialogLoading();
				if (dialog) {
					mWebsiteMgr = WebsiteManager.getInstance();
					// A null or empty token URL counts as a failed login. The current website is
					// then deselected unless it was already authorized.
					if (requestUrl != null && !requestUrl.equals("")) {
						Log.d("TAG", "------>");
						Intent it = new Intent(TingApplication.getAppContext(), OAuthCallBackActivity.class);
						it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						it.putExtra("requestUrl", requestUrl);
						startActivityForResult(it, REQUEST_CODE_BIND);
					} else {
						ToastUtils.showPopToast(TingApplication.getAppContext(), "登录失败");
						if (!WebsiteManager.getInstance().getCurrentWebsite().hasAuthorized()) {
							WebsiteManager.getInstance().getCurrentWebsite().setSelected(false);
						}
					}
				}
				break;
			}

			default:
				break;
			}

		}
	};

	/**
	 * Marks the current website as bound and selected first, so ShareActivity opens with it
	 * active, then forwards the saved share values.
	 */
	private void startShareActivity() {
		WebsiteManager wm = WebsiteManager.getInstance();
		String name = wm.getCurrentWebsite().getName();
		wm.bindWebsite(name);
		wm.getCurrentWebsite().setSelected(true);
		Intent it_share;
		it_share = new Intent(this, ShareActivity.class);
		it_share.putExtra("websit_index", mShareWebsiteIndex);
		it_share.putExtra("share_type", mShareType);
		it_share.putExtra("share_link_url", mShareUrl);
		it_share.putExtra("share_image_save_name", mImageSavepath);
		it_share.putExtra("content_template", mDes);
		startActivity(it_share);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtil.d("TAG", "onActivityResult request_code=" + requestCode + " result_code=" + resultCode);

		// application login
		switch (requestCode) {
		case REQUEST_CODE_BIND:
			// Any other result, such as a cancel, does nothing, and the saved share values stay in
			// place.
			if (resultCode == Activity.RESULT_OK) {
				ToastUtils.showShortToast(this, "登录成功！！");
				startShareActivity();
			}
			break;
		default:
			break;
		}
	}
}
