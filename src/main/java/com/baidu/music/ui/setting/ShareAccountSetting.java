/*
 * Shows a two-row list of share accounts, each with a button that binds or unbinds it. Row 0 uses
 * the Weibo SDK's SSO login through ThirdPlatformManager and reports back through onActivityResult
 * and the SsoLoginCallBack methods. Other rows fetch a request URL on a worker thread and pass it
 * to mHandlerWeibo, which opens OAuthCallBackActivity for a result. WebsiteManager's current
 * website is shared state: click handlers set it before a bind starts, and onActivityResult reads
 * it to decide which account a result belongs to. isShareDialogShow is true while the waiting
 * dialog is up and decides whether a finished token request still opens the login page.
 */
package com.baidu.music.ui.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.music.common.config.Config;
import com.baidu.music.common.share.OAuthCallBackActivity;
import com.baidu.music.common.share.Website;
import com.baidu.music.common.share.WebsiteManager;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.logic.user.ThirdPlatformManager;
import com.baidu.music.ui.BaseMusicActicity;
import com.ixderex.mp3.oemc.android.R;
import com.weibo.sdk.android.Oauth2AccessToken;

import java.util.ArrayList;
import java.util.List;

public class ShareAccountSetting extends BaseMusicActicity implements ThirdPlatformManager.SsoLoginCallBack {
    /**
     * BIND is both the handler message code and the request code passed to startActivityForResult.
     * A SHARE message is accepted but does nothing.
     */
    final static int BIND = 1;
    final static int SHARE = 2;
    private ListView listview;
    private BaseAdapter mAdapter;
    private ViewGroup mBackLayout;
    TextView mTitleView;
    private List<String> blogNames = new ArrayList<String>();
    /**
     * Holds one icon per row, index-aligned with blogNames; the adapter skips any row past its
     * length.
     */
    private int[] iconRes = new int[2];
    private ProgressDialog mProgressDialog;
    private WebsiteManager mWebsiteMgr;
    /**
     * Written by the bind worker thread and read on the main thread when the BIND message arrives.
     */
    private String requestUrl;
    /**
     * Built during field initialisation, so it is tied to the looper of the thread that creates
     * the activity, the main thread, and handleMessage may touch views and start activities.
     */
    private Handler mHandlerWeibo = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BIND:
                    // The flag is read before dismissWaitingDialog clears it. If the user
                    // cancelled the dialog with back, the flag is already false, and the fetched
                    // URL is dropped without opening the login page.
                    boolean isShow = isShareDialogShow;
                    dismissWaitingDialog();
                    if (isShow) {
                        mWebsiteMgr = WebsiteManager.getInstance();
                        // A null or empty URL counts as failure: a toast is shown and the current
                        // website is deselected unless it is already authorized.
                        if (requestUrl != null && !requestUrl.equals("")) {
                            Intent intent = new Intent(ShareAccountSetting.this,
                                    OAuthCallBackActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("requestUrl", requestUrl);
                            // The outcome comes back to onActivityResult with request code BIND.
                            startActivityForResult(intent, BIND);
                        } else {
                            ToastUtils.showLongToast(ShareAccountSetting.this, "登录失败");
                            if (!WebsiteManager.getInstance().getCurrentWebsite().hasAuthorized()) {
                                WebsiteManager.getInstance().getCurrentWebsite().setSelected(false);
                            }
                        }
                    }
                    break;
                case SHARE:

                    break;
            }

        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.account_setting);

        // The insertion order fixes row positions. Row 0 is the Weibo entry, which the click
        // listener picks out by index and the adapter by name, so the two must stay in line.
        if (blogNames != null) {
            blogNames.add("分享到新浪微博");
            blogNames.add("分享到人人网");
        }
        if (iconRes != null) {
            iconRes[0] = R.drawable.sina_btn;
            iconRes[1] = R.drawable.renren_btn;
        }
        setupTitleViews();
        listview = (ListView) findViewById(R.id.account_list);
        mAdapter = new AccountItemAdapter(this, R.layout.share_account_item, iconRes, blogNames);
        listview.setAdapter(mAdapter);
    }

    @Override
    protected void onDestroy() {
        dismissWaitingDialog();
        // Drops any BIND message still queued, so a token request finished just before destroy
        // does not start the login activity.
        mHandlerWeibo.removeMessages(BIND);
        super.onDestroy();
    }

    private void setupTitleViews() {
        mTitleView = (TextView) findViewById(R.id.title_bar_title);
        mTitleView.setText(R.string.share_bind_setting_lable);

        mBackLayout = (ViewGroup) findViewById(R.id.title_bar);
        mBackLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });
    }

    private boolean isShareDialogShow = false;

    private class BlogItemHolder {
        ImageView icon;
        TextView name;
        Button select;
    }

    /**
     * Unbinds by display name. On the Weibo path it clears the stored SDK token, unbinds the site
     * and removes all WebView cookies, where a cookie error is only printed. On the other path it
     * unbinds the site, deselects it and resets MusicUtils.mCurrentWeiboName.
     */
    private void OnLogout(String blogName) {
        if (blogName.contains("新浪")) {
            ThirdPlatformManager mManager = ThirdPlatformManager.getInstance(this);
            ThirdPlatformManager.SinaWeiboAccount sinaAccount = mManager.getWeiboAccount();
            sinaAccount.clearSinaWeiboToken();
            WebsiteManager.getInstance().unbindWebsite(blogName);
            try {
                CookieManager.getInstance().removeAllCookie();
            } catch (Exception e) {
                e.printStackTrace();
            }
            ToastUtils.showShortToast(this, "新浪微博解除绑定成功");
        } else {
            WebsiteManager.getInstance().unbindWebsite(blogName);
            Website site = WebsiteManager.getInstance().getWebsite(blogName);
            site.setSelected(false);
            ToastUtils.showShortToast(this, site.getName() + "解除绑定成功");

            MusicUtils.mCurrentWeiboName = null;
        }
    }

    /**
     * Can be called more than once. It also nulls the dialog, so the next showWaitingDialog builds
     * a fresh one.
     */
    public void dismissWaitingDialog() {
        isShareDialogShow = false;
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Reuses an existing dialog if there is one. A back-key press clears isShareDialogShow, so a
     * token request still running is then ignored by the handler.
     */
    public void showWaitingDialog(Context context, String aMessage) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        isShareDialogShow = true;
        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Consumes only the ACTION_DOWN of back while the dialog is showing; returning
                // false lets every other key take its default handling.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && mProgressDialog != null && mProgressDialog.isShowing()) {
                    isShareDialogShow = false;
                    dismissWaitingDialog();
                    return true;
                } else {
                    return false;
                }

            }
        });

        mProgressDialog.setMessage("载入中，请稍候...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setIcon(0);

        mProgressDialog.show();
    }

    /**
     * Uses the view-holder pattern. Each getView reads the live binding state, so
     * notifyDataSetChanged after a login or unbind is enough to refresh the button labels.
     */
    private class AccountItemAdapter extends ArrayAdapter<String> {
        private Context mContext;
        int mLayoutID;
        private int[] icons;
        LayoutInflater inflater;
        private List<String> names;
        public static final String UNKNOWN_STRING = "<unknown>";

        public AccountItemAdapter(Context context, int resource, int[] res, List<String> objects) {
            super(context, resource, objects);
            mContext = context;
            names = objects;
            icons = res;
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BlogItemHolder itemHolder;
            if (convertView == null) {
                itemHolder = new BlogItemHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.share_account_item,
                        null);
                itemHolder.name = (TextView) convertView.findViewById(R.id.textViewName);
                itemHolder.icon = (ImageView) convertView.findViewById(R.id.imageViewBlog);
                itemHolder.select = (Button) convertView.findViewById(R.id.checkBoxBlog);

                convertView.setTag(itemHolder);
            } else {
                itemHolder = (BlogItemHolder) convertView.getTag();
            }
            if (icons != null && (position < icons.length)) {
                itemHolder.icon.setImageResource(icons[position]);
            }
            itemHolder.name.setText(names.get(position));
            // The Weibo row is judged by whether the SDK token has a valid session. Other rows
            // look up WebsiteManager.getWebsite(position), so list positions must match
            // WebsiteManager's ordering.
            if (names.get(position).contains("新浪")) {
                ThirdPlatformManager mManager = ThirdPlatformManager.getInstance(ShareAccountSetting.this);
                ThirdPlatformManager.SinaWeiboAccount sinaAccount = mManager.getWeiboAccount();

                Oauth2AccessToken accessToken = sinaAccount.getOath2();
                if (accessToken == null || !accessToken.isSessionValid()) {
                    itemHolder.select.setText("绑定");
                } else {
                    itemHolder.select.setText("解除绑定");
                }
            } else {
                Website item = WebsiteManager.getInstance().getWebsite(position);
                if (item.hasAuthorized()) {
                    itemHolder.select.setText("解除绑定");
                } else {
                    itemHolder.select.setText("绑定");
                }
            }
            final BlogItemHolder blogViewHolder = itemHolder;
            final int index = position;
            // A new listener is attached on every call, because a recycled view may now show a
            // different position than when it was first inflated.
            BindClickListener listener = new BindClickListener(blogViewHolder, index);
            itemHolder.select.setOnClickListener(listener);
            return convertView;
        }
    }

    /**
     * Holds the row's holder so the button label can be flipped to the unbound text right after a
     * synchronous unbind.
     */
    private class BindClickListener implements View.OnClickListener {
        BlogItemHolder itemHolder;
        int index;

        BindClickListener(BlogItemHolder holder, int position) {
            itemHolder = holder;
            index = position;

        }

        @Override
        public void onClick(View v) {
            // When the monkey-debug config flag is set, clicks do nothing, so no login flows are
            // started.
            if (!Config.DEBUG_FOR_MONKEY) {
                if (!NetworkHelpers.isNetworkAvailable(ShareAccountSetting.this)) {
                    ToastUtils
                            .showLongToast(
                                    ShareAccountSetting.this,
                                    ShareAccountSetting.this
                                            .getString(R.string.online_network_connect_error));
                } else {
                    // For row 0 with no valid token, the current website is set to index 0 before
                    // SSO starts, so the result in onActivityResult is matched to Weibo. With a
                    // valid token it logs out at once.
                    if (index == 0) {
                        ThirdPlatformManager mManager = ThirdPlatformManager
                                .getInstance(ShareAccountSetting.this);
                        ThirdPlatformManager.SinaWeiboAccount sinaAccount = mManager.getWeiboAccount();
                        Oauth2AccessToken accessToken = sinaAccount.getOath2();
                        if (accessToken == null || !accessToken.isSessionValid()) {

                            mWebsiteMgr = WebsiteManager.getInstance();
                            mWebsiteMgr.setCurrentWebsite(index);

                            sinaAccount.loginSSO(ShareAccountSetting.this, ShareAccountSetting.this);
                        } else {
                            OnLogout("新浪微博");
                            itemHolder.select.setText("绑定");
                        }
                    } else {
                        // A bound site is unbound on the spot. An unbound one goes through
                        // requestBind asynchronously, and its label changes only once
                        // onActivityResult refreshes the adapter.
                        Website website = WebsiteManager.getInstance().getWebsite(index);
                        boolean isBound = website.hasAuthorized();
                        if (isBound) {
                            Website item = WebsiteManager.getInstance().getWebsite(index);
                            OnLogout(item.getName());
                            itemHolder.select.setText("绑定");
                        } else {
                            requestBind(website, index);
                        }
                        // Sets the current website again, by name, after either branch, so later
                        // results and lookups refer to the row just clicked.
                        Website item = WebsiteManager.getInstance().getWebsite(index);

                        WebsiteManager siteManager = WebsiteManager.getInstance();
                        if (siteManager != null && item != null) {
                            siteManager.setCurrentWebsite(item.getName());
                            Website site = siteManager.getCurrentWebsite();
                            if (site != null) {
                                site.hasAuthorized();
                            }
                        }
                    }

                }
            }
        }

    }

    /**
     * Runs only when a current website exists. RESULT_OK is forwarded once to the Weibo SSO
     * handler, or binds and selects a non-Weibo site, then toasts and refreshes the list. Any
     * other result, for a site still unauthorized, toasts when the action is "bind_failed",
     * deselects the site and refreshes the list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (WebsiteManager.getInstance().getCurrentWebsite() != null) {
            // The Sina SSO handler gets the result once and is then cleared, so a later result is
            // not forwarded to it again.
            if (resultCode == RESULT_OK) {
                Website site = WebsiteManager.getInstance().getCurrentWebsite();
                String name = site.getName();
                if (name.contains("新浪")) {
                    if (ThirdPlatformManager.getInstance(ShareAccountSetting.this)
                            .getWeiboAccount().ssoHandler != null) {
                        ThirdPlatformManager.getInstance(ShareAccountSetting.this)
                                .getWeiboAccount().ssoHandler.authorizeCallBack(requestCode,
                                        resultCode, data);
                        ThirdPlatformManager.getInstance(ShareAccountSetting.this)
                                .getWeiboAccount().ssoHandler = null;
                    }
                } else {
                    WebsiteManager.getInstance().bindWebsite(name);
                    site.setSelected(true);
                }

                Toast.makeText(this, name + "绑定成功", Toast.LENGTH_LONG).show();
                ((BaseAdapter) listview.getAdapter()).notifyDataSetChanged();
            } else {
                if (!WebsiteManager.getInstance().getCurrentWebsite().hasAuthorized()) {
                    if ((data != null) && (data.getAction().equals("bind_failed"))) {
                        ToastUtils.showShortToast(this, "绑定失败");
                    }

                    if (data != null) {
                        data.getAction().equals("actiont_without_login");
                    }
                    if (WebsiteManager.getInstance().getCurrentWebsite() != null) {
                        WebsiteManager.getInstance().getCurrentWebsite().setSelected(false);
                    }

                    ((BaseAdapter) listview.getAdapter()).notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Example: tapping row 1 when it is unbound shows the dialog. The worker sets current website
     * 1 and calls requestRequestToken. The URL it returns is posted as BIND, and if the dialog was
     * not cancelled, the handler opens OAuthCallBackActivity with it.
     */
    public void requestBind(final Website website, final int index) {
        showWaitingDialog(this, "");
        Thread bindThread = new Thread() {

            @Override
            public void run() {
                mWebsiteMgr = WebsiteManager.getInstance();
                mWebsiteMgr.setCurrentWebsite(index);
                requestUrl = website.requestRequestToken();
                Message msg = new Message();
                msg.obj = requestUrl;
                msg.what = BIND;
                mHandlerWeibo.sendMessage(msg);
            }

        };

        bindThread.start();
    }

    @Override
    public void onLoginSuccess() {
        // The adapter refresh is posted to the UI thread, because list views may only be changed
        // there.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ((BaseAdapter) listview.getAdapter()).notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onLoginFailure(String erroInfo) {

    }

    @Override
    public void onCancel() {

    }
}
