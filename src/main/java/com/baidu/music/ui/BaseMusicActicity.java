package com.baidu.music.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.baidu.music.common.share.OAuthCallBackActivity;
import com.baidu.music.common.share.Website;
import com.baidu.music.common.share.WebsiteManager;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.LoadingDialog;
import com.baidu.music.logic.log.UserBehaviorLogHelper;
import com.baidu.music.ui.share.ShareActivity;

/**
 * Base of the main screen and the program's own screens (settings, scan, search, dialogs...). It
 * hosts support fragments and records each screen the user comes to in the behaviour log.
 *
 * While in front it binds a share site that the share dialog asks for (the ordered broadcast
 * com.ixderex.action.bind_sina) and then opens the share screen. Pages with a receiver of their
 * own get the broadcast first and end it, so each tap is handled once.
 */
public class BaseMusicActicity extends FragmentActivity {

    /* request bind */
    public static final int REQUEST_CODE_BIND = 1;

    private Intent mShareIntent;
    private String mRequestUrl;
    private LoadingDialog mBindLoadingDialog;

    private BroadcastReceiver mBindListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mShareIntent = intent;
            final int index = intent.getIntExtra("websit_index", 0);
            final Website website = WebsiteManager.getInstance().getWebsite(index);
            mBindLoadingDialog = new LoadingDialog(BaseMusicActicity.this, "载入中，请稍候...");
            mBindLoadingDialog.show();
            new Thread() {
                @Override
                public void run() {
                    WebsiteManager.getInstance().setCurrentWebsite(index);
                    mRequestUrl = website.requestRequestToken();
                    mBindHandler.sendEmptyMessage(REQUEST_CODE_BIND);
                }
            }.start();
        }
    };

    private Handler mBindHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Back closes the loading dialog and gives the binding up.
            if (!mBindLoadingDialog.isShowing()) {
                return;
            }
            mBindLoadingDialog.dismiss();
            if (mRequestUrl != null && !mRequestUrl.equals("")) {
                Intent it = new Intent(BaseMusicActicity.this, OAuthCallBackActivity.class);
                it.putExtra("requestUrl", mRequestUrl);
                startActivityForResult(it, REQUEST_CODE_BIND);
            } else {
                ToastUtils.showPopToast(getApplicationContext(), "登录失败");
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        UserBehaviorLogHelper.onViewStart(getClass().getSimpleName());
        IntentFilter filter = new IntentFilter("com.ixderex.action.bind_sina");
        filter.setPriority(-1);
        registerReceiver(mBindListener, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mBindListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_BIND && mShareIntent != null) {
            if (resultCode == RESULT_OK) {
                WebsiteManager wm = WebsiteManager.getInstance();
                wm.bindWebsite(wm.getCurrentWebsite().getName());
                wm.getCurrentWebsite().setSelected(true);
                startActivity(new Intent(this, ShareActivity.class).putExtras(mShareIntent));
            }
            mShareIntent = null;
        }
    }
}
