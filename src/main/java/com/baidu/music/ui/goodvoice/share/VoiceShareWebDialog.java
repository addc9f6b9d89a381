/*
 * Share dialog listing four targets, built the first time getAlertDialogInstance is called, which
 * is also when the context is captured. Callers supply the content through setData and may
 * register a FinishCallback. A click on an item checks the network and a debug flag, calls doShare
 * with the list position, then dismisses and cancels the dialog. Position 0 opens SsoActivity, 2
 * and 3 share to WeChat, and any other position goes through WebsiteManager, either opening
 * ShareActivity or broadcasting a bind request.
 */
package com.baidu.music.ui.goodvoice.share;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.music.common.config.Config;
import com.baidu.music.common.share.Website;
import com.baidu.music.common.share.WebsiteManager;
import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.ItemData;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.LoadingDialog;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.ui.share.ShareActivity;
import com.baidu.music.ui.share.SsoActivity;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;
import com.ixderex.mp3.oemc.android.wxapi.WXObj;
import com.ixderex.mp3.oemc.android.wxapi.WXUtil;

import java.util.ArrayList;

/**
 * 分享的Dialog
 * 
 */
public class VoiceShareWebDialog {

    private static final String TAG = "ShareWebsiteDialog";
    private Context mContext;
    private static final int SHARE_TYPR_INVITE_FRINEDS = 0;
    private static final int SHARE_TYPR_SHOW_SCORE = 1;

    private Dialog dialog;
    LoadingDialog mLoadingDialog;
    public int mType;
    public int mImageSource;
    public static String ACTION_REQUIRE_BIND = "com.baidu.music.ACTION_REQUIRE_BIND";

    String url = "";
    /**
     * Receives the same text as mShareText in setData; it is sent as content_template to the SSO,
     * share and bind paths.
     */
    private String mDes;
    FinishCallback finishCallback;
    /**
     * Defaults to the list page, so share_type is 1 unless setData passes another detail type.
     */
    String mShareDetailType = "goodvoice_list";
    private String mShareText = "";
    private String shareLinkUrl;
    String mImageSavepath;
    private String mTitle = "";

    /**
     * 创建当前的AlertDialog
     */
    private void createDialog() {
        // The order of these four entries fixes the positions handed to doShare: 0 Sina, 1 Renren,
        // 2 WeChat, 3 friends. Reordering them changes which target each row triggers.
        ArrayList<ItemData> arrayList = new ArrayList<ItemData>();
        ItemData itemdata = new ItemData();
        itemdata.mType = 10;
        itemdata.mTitle = mContext.getString(R.string.share_sina_dialog_title);
        arrayList.add(itemdata);
        itemdata = new ItemData();
        itemdata.mType = 10;
        itemdata.mTitle = mContext.getString(R.string.share_renren_dialog_title);
        arrayList.add(itemdata);
        itemdata = new ItemData();
        itemdata.mType = 10;
        itemdata.mTitle = mContext.getString(R.string.share_wx_dialog_title);
        arrayList.add(itemdata);
        itemdata = new ItemData();
        itemdata.mType = 10;
        itemdata.mTitle = mContext.getString(R.string.share_friends_dialog_title);
        arrayList.add(itemdata);

        // The item listener drives sharing and the cancel listener closes the dialog; both read
        // the dialog field, which is assigned here.
        dialog = DialogUtils.getListDialog(mContext, "分享",
                arrayList, mItemListener, mCancelListener);
        // onKey receives both the down and up events of a key, so gotoFinish runs only on the up
        // event of a back press. Returning false lets the dialog still handle back itself.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (finishCallback != null) {
                    	finishCallback.gotoFinish();
                    }
                }
                return false;
            }
        });
    }

  

    /**
     * Used when the chosen site is not authorized. The dialog's finish callback is not called on
     * this path, so the host is left open while binding.
     */
    private void sendRequestBindBroadcast(final int position) {
        Intent sinaBind = new Intent(
                "com.ixderex.action.bind_sina");
        if ("goodvoice_list".equals(mShareDetailType)) {
            sinaBind.putExtra("share_type",
                    1);
        }
        if ("goodvoice_result".equals(mShareDetailType)) {
            sinaBind.putExtra("share_type",
                    2);
        }
        sinaBind.putExtra("share_link_url", shareLinkUrl);
        sinaBind.putExtra("share_image_save_name",
                mImageSavepath);
        sinaBind.putExtra("content_template", mDes);
        sinaBind.putExtra("websit_index", position);
        mContext.sendBroadcast(sinaBind);

    }

    /**
     * Used for an authorized site, after doShare has marked that site as selected.
     */
    private void startShareActivity(final int position) {
        Intent it = new Intent(mContext,
                ShareActivity.class);
        it.putExtra("websit_index",
                position);
        if ("goodvoice_list".equals(mShareDetailType)) {
            it.putExtra("share_type",
                    1);
        }
        if ("goodvoice_result".equals(mShareDetailType)) {
            it.putExtra("share_type",
                    2);
        }
        it.putExtra("share_link_url", shareLinkUrl);
        it.putExtra("share_image_save_name",
                mImageSavepath);
        it.putExtra("content_template", mDes);
        it.putExtra("websit_index", position);
        mContext.startActivity(it);
    }

    /**
     * 分享操作
     * 
     * @param position
     */
    public void doShare(int position) {
        // WeChat chat share; 0 is the target argument for shareToWx. The dialog is closed and the
        // host notified right after handing off.
        if (position == 2) {
            LogController mlog = LogController.createInstance(TingApplication
                    .getAppContext());
            mlog.pvListClicked("wechat");
            shareToWx(0, mTitle, mShareText, shareLinkUrl,
                    mShareDetailType, mImageSavepath);
            if (dialog != null) {
                dialog.dismiss();
            }
            if (finishCallback != null) {
                finishCallback.gotoFinish();
            }

        } else if (position == 3) {
            // Same as the WeChat branch, but target 1 sends the share to WeChat friends.
            LogController mlog = LogController.createInstance(TingApplication
                    .getAppContext());
            mlog.pvListClicked("friends");
            shareToWx(1, mTitle, mShareText, shareLinkUrl,
                    mShareDetailType, mImageSavepath);
            if (dialog != null) {
                dialog.dismiss();
            }
            if (finishCallback != null) {
                finishCallback.gotoFinish();
            }
        } else if (position == 0) {
        	// Sina always goes through SsoActivity here, with no authorization check, then closes
        	// the dialog and notifies the host.
        	Intent intent = new Intent(mContext,
                    SsoActivity.class);
            intent.putExtra("websit_index",
                    position);
            if ("goodvoice_list".equals(mShareDetailType)) {
                intent.putExtra("share_type",
                        1);
            }
            if ("goodvoice_result".equals(mShareDetailType)) {
                intent.putExtra("share_type",
                        2);
            }
            intent.putExtra("share_link_url", shareLinkUrl);
            intent.putExtra("share_image_save_name",
                    mImageSavepath);
            intent.putExtra("content_template", mDes);
            intent.putExtra("websit_index", position);
            mContext.startActivity(intent);
            if (dialog != null) {
                dialog.dismiss();
            }
            if (finishCallback != null) {
                finishCallback.gotoFinish();
            }
        }
        else {
            // Any remaining position, in practice 1, is resolved through WebsiteManager.
            // gotoFinish runs only when the share activity is started, not when a bind request is
            // sent.
            Website website = WebsiteManager.getInstance().getWebsite(position);
            if (website != null && website.hasAuthorized()) {
                website.setSelected(true);
                startShareActivity(position);
                if (finishCallback != null) {
                    finishCallback.gotoFinish();
                }
            } else {
                // 需要认证
                sendRequestBindBroadcast(position);
            }
        }
    }

    /**
     * 获取当前的已经初始化好的dialog,如果没有创建，就创建
     * 
     * @param context
     * @return
     */
    public Dialog getAlertDialogInstance(Context context) {
        // Built once; later calls return the cached dialog and ignore their context argument.
        if (dialog == null) {
            this.mContext = context;
            createDialog();
        }
        return dialog;
    }

    /**
     * When offline, a toast is shown and the dialog stays open. The debug flag also skips the
     * share, again leaving the dialog open. After doShare, the dialog is dismissed and cancelled
     * on every path, the bind path included.
     */
    private AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                long id) {
            // 获取当前网络状态
            if (!NetworkHelpers.isNetworkAvailable(mContext)) {
                ToastUtils.showLongToast(
                        mContext,
                        mContext.getString(R.string.online_network_connect_error));
                return;
            }
            if (Config.DEBUG_FOR_MONKEY_ONLINE_ONLY) {
                return;
            }
            doShare(position);
            dialog.dismiss();
            dialog.cancel();
        }
    };
    /**
     * Cancel closes the dialog and then tells the host to finish.
     */
    private View.OnClickListener mCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog.cancel();
            if (finishCallback != null) {
                finishCallback.gotoFinish();
            }
        }
    };

    private void shareToWx(int shareType, String title, String des,
            String url, String shareDetailType, String imagepath) {
        WXObj obj = new WXObj();
        obj.shareType = shareDetailType;
        obj.title = title;
        obj.des = des;
        obj.picurl = imagepath;
        obj.id = "goodvoice";
        obj.directurl = url;
        WXUtil.ins(mContext).shareToWX(obj, 1,
                shareType);
    }

    /**
     * 设置分享的数据
     * 
     * @param title
     * @param des
     * @param url
     * @param shareDetailType
     * @param imagepath
     */
    public void setData(String title, String des, String url,
            String shareDetailType, String imagepath) {
        // The same des fills both mShareText, the WeChat description, and mDes, the content
        // template. Call this before any share: otherwise the title and text stay empty strings
        // and the link, image path and template stay null.
        this.mTitle = title;
        this.mShareText = des;
        this.mDes = des;
        this.shareLinkUrl = url;
        this.mShareDetailType = shareDetailType;
        this.mImageSavepath = imagepath;
    }

    /**
     * Passing null is allowed, since every use checks for it.
     */
    public void setFinishCallback(FinishCallback finishCallback) {
        this.finishCallback = finishCallback;
    }

    /**
     * Called on back-key release, on cancel, and after a share is started on the WeChat, Sina or
     * authorized-site paths.
     */
    public interface FinishCallback {
        public void gotoFinish();
    }

}
