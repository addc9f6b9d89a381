/*
 * Shows a download error prompt whose message and detail URL come from the launching intent's
 * extras. Confirming hands the URL to an ACTION_VIEW intent and closes the dialog, while
 * cancelling only closes it.
 */
package com.baidu.music.logic.download;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.widget.MusicActivityDialog;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

/**
 * 下载错误提示
 */
public class DownloadErrorNotifyDialog extends MusicActivityDialog {

    int mType = 0;
    public static final String ERROR_TYPE = "error_type";
    public static final int ERRORCODE_NOT_PAY_USER = 0;
    public static final int ERRORCODE_LIMIT_PAY = 1;
    private String mMesg = "";
    public static final String HTTP = "http://";
    private String mUrl = "";

    @Override
    protected void handleExtraBundle(Bundle extras) {
        // Extras are read only when ERROR_TYPE is present; otherwise mMesg and mUrl keep their
        // empty-string defaults.
        if (extras != null && extras.containsKey(ERROR_TYPE)) {
            mMesg = extras.getString("error_notify_messgae");
            mUrl = extras.getString("error_url_detail");
            if (mUrl != null && !mUrl.startsWith("http")) {
                mUrl = HTTP + mUrl;
            }

            // The dialog closes itself when either the message or the URL is empty after
            // prefixing.
            if (StringUtils.isEmpty(mMesg) || StringUtils.isEmpty(mUrl)) {
                finish();
            }
        }

    }

    @Override
    protected void setViewText() {
        mTitleTextView.setText(TingApplication.getAppContext().getString(
                R.string.pay_strategy_title));
        mContentTextView.setText(mMesg);
        mCommitTextView.setText(TingApplication.getAppContext().getString(
                R.string.pay_strategy_detail));
        mCancelTextView.setText(TingApplication.getAppContext().getString(
                R.string.pay_strategy_cancel));
        // The delete-file checkbox row of the shared dialog layout is not used here.
        deletefilecheckLayout.setVisibility(View.GONE);
    }

    @Override
    protected void setClickListener() {
        mCommitTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // 跳转
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(mUrl));
                // finish() then closes the dialog once the view activity has been started.
                startActivity(intent); // 启动浏览器

                finish();
            }
        });

        mCancelTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                finish();
            }
        });

    }

}
