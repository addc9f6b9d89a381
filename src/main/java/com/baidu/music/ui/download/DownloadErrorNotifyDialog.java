/*
 * Shows a pay-related download error dialog whose message and detail URL come from the launch
 * bundle. The confirm button opens that URL with an ACTION_VIEW intent and closes the dialog, and
 * the cancel button only closes it. The title and both button labels are fixed string resources.
 */
package com.baidu.music.ui.download;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.widget.MusicActivityDialog;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

public class DownloadErrorNotifyDialog extends MusicActivityDialog {
    public static final String ERROR_TYPE = "error_type";
    public static final String HTTP = "http://";
    public static final int ERRORCODE_NOT_PAY_USER = 0;
    public static final int ERRORCODE_LIMIT_PAY = 1;
    int mType = ERRORCODE_NOT_PAY_USER;

    private String mMesg = "";
    private String mUrl = "";

    @Override
    protected void handleExtraBundle(Bundle data) {
        // Message and URL are read only when the bundle carries the error_type key; that key's
        // value is never read here. Without the key, both fields keep their empty-string defaults
        // and nothing calls finish.
        if (data != null && data.containsKey(ERROR_TYPE)) {
            mMesg = data.getString("error_notify_messgae");
            mUrl = data.getString("error_url_detail");
            if (!StringUtils.isEmpty(mUrl) && !mUrl.startsWith("http")) {
                mUrl = HTTP + mUrl;
            }
            // The check runs after prefixing, so the dialog closes itself when either the message
            // or the URL is missing or empty.
            if (StringUtils.isEmpty(mMesg) || StringUtils.isEmpty(mUrl)) {
                finish();
            }
        }
    }

    @Override
    protected void setViewText() {
        // The content text is the bundle message. The delete-file checkbox row from the base
        // layout is hidden because this dialog offers no such choice.
        mTitleTextView.setText(TingApplication.getAppContext().getString(R.string.pay_strategy_title));
        mContentTextView.setText(mMesg);
        mCommitTextView.setText(TingApplication.getAppContext().getString(R.string.pay_strategy_detail));
        mCancelTextView.setText(TingApplication.getAppContext().getString(R.string.pay_strategy_cancel));
        deletefilecheckLayout.setVisibility(View.GONE);
    }

    @Override
    protected void setClickListener() {
        // 详情
        mCommitTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW is fired with the possibly prefixed URL, and finish then closes the
                // dialog whatever activity handles it.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(mUrl));
                startActivity(intent);
                finish();
            }
        });
        // 取消
        mCancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
