/*
 * Collects feedback text and a contact email, keeps a live character count against a 140-character
 * limit, and posts the feedback online. Each edit to the content field triggers afterTextChanged,
 * which recomputes the counter, colors, background and send-button state. Pressing send may first
 * show a Wi-Fi-only warning dialog. send then checks connectivity and non-empty content and
 * submits a Job that posts the feedback, and checkResult shows a toast and closes the screen on
 * success. The send button stays disabled from creation until content is typed, and again while a
 * post is in flight.
 */
package com.baidu.music.ui.setting;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.music.common.imagemanager.DataRequestThreadPool;
import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.NetworkUtil;
import com.baidu.music.common.utils.TextUtil;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.logic.model.BaseObject;
import com.baidu.music.logic.online.OnlineDataHelper;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.logic.qatest.TestEnvironmentUtil;
import com.baidu.music.ui.BaseMusicActicity;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

public class FeedbackActivity extends BaseMusicActicity implements TextWatcher,
        View.OnClickListener {
    /** 标题栏 */
    private TextView mTitleView;
    private ViewGroup mBackLayout;

    /**
     * Content limit counted with String.length(), so each UTF-16 unit counts; for example, 141
     * units gives an over-limit message of 1.
     */
    private final int MAX_INPUT_SIZE = 140;// 最大输入字数

    private EditText mEdtTxtContent;
    private EditText mEdtTxtEmail;

    private TextView mBtnSend;
    private TextView mTxtContentCount;

    /**
     * Edit-text padding values read from dimensions in onCreate and reapplied after every
     * background change in validateContentLength.
     */
    private int mPadding = 0;
    private int mPaddingBottom = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.feedback);

        mPadding = (int) getResources().getDimension(R.dimen.feedback_edittext_padding);
        mPaddingBottom = (int) getResources().getDimension(R.dimen.feedback_edittext_padding_bottom);

        setupTitleViews();

        initViews();

        // 初始时屏蔽发送按钮
        mBtnSend.setEnabled(false);
        // Grey text matches the color validateContentLength uses for empty or over-limit content.
        mBtnSend.setTextColor(getResources().getColor(
                R.color.seq_no_color_other));

    }
    
    @Override
    public void onResume() {
        super.onResume();

    }
    
    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * 设置标题栏跟标题
     */
    private void setupTitleViews() {
        mTitleView = (TextView) this.findViewById(R.id.title_bar_title);
        mTitleView.setText(R.string.feedback);
        mBackLayout = (ViewGroup) this.findViewById(R.id.title_bar);
        mBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the current email field text to TestEnvironmentUtil before closing the
                // screen.
                TestEnvironmentUtil.unLockTestLock(mEdtTxtEmail
                        .getEditableText().toString());
                FeedbackActivity.this.finish();
            }
        });
    }

    private void initViews() {
        mBtnSend = (TextView) findViewById(R.id.dialog_text_sure);
        mEdtTxtContent = (EditText) findViewById(R.id.edttxt_content);
        mEdtTxtEmail = (EditText) findViewById(R.id.edttxt_email);
        mTxtContentCount = (TextView) findViewById(R.id.txt_content_count);

        // 注册监听事件
        mEdtTxtContent.addTextChangedListener(this);

        mBtnSend.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_text_sure:
                // 仅限wifi且正在使用移动网络时，先提示用户
                PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
                if (pc.getOnlyUseWifi() && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())){
                    OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(this);
                    // Continuing sends despite the mobile network; cancelling leaves the form
                    // unchanged so the user can try again.
                    connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener(){

                        @Override
                        public void onContinue() {
                            send();
                        }

                        @Override
                        public void onCancel(){ }
                    });
                    connectInWifiDialog.show();
                }else{
                    send();
                }
                break;
            case R.id.dialog_text_cancel:
            case R.id.title_bar_left:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable text) {
        // 校验输入的字数
        validateContentLength();
    }

    /**
     * Returns the content length in chars, or 0 when the editable is null or empty.
     */
    private int getTextLength() {

        int nLength = 0;
        Editable text = mEdtTxtContent.getText();
        if (text != null) {
            String content = text.toString();
            if (!TextUtil.isEmpty(content)) {
                nLength = content.length();
            }
        }
        return nLength;
    }

    /**
     * Recomputes the counter text, colors, edit-text background and send state; with the 140
     * limit, 50 chars shows count 50 and enables send, 150 chars shows an exceeded message with
     * 10, pink text and the error background and disables send, and 0 chars shows count 0 but the
     * later check greys and disables send.
     */
    private void validateContentLength() {
        int length = getTextLength();

        int sendColorId = R.color.text_color_dialog_confirm_cancel;
        int colorId = R.color.list_item_title_color;
        int bgDrawableId = R.drawable.bg_edittext;
        String text = "";

        if (length >= 0 && length <= MAX_INPUT_SIZE) {
            text = getResources().getString(R.string.feedback_text_count,
                    length);
            colorId = R.color.list_item_title_color;
            mBtnSend.setEnabled(true);
        } else if (length > MAX_INPUT_SIZE) {
            text = getResources().getString(R.string.feedback_text_exceeded,
                    length - MAX_INPUT_SIZE);

            colorId = R.color.pink;
            bgDrawableId = R.drawable.bg_input_error;
            sendColorId = R.color.seq_no_color_other;
            mBtnSend.setEnabled(false);
        }
        // Runs after the range branches so empty content overrides the enabled state set by the
        // first branch.
        if (0 == length) {
            sendColorId = R.color.seq_no_color_other;
            mBtnSend.setEnabled(false);
        }

        mBtnSend.setTextColor(getResources().getColor(sendColorId));

        mTxtContentCount.setText(text);
        mTxtContentCount.setTextColor(getResources().getColor(colorId));
        // Setting a background resource can replace the view's padding with the drawable's own, so
        // the stored dimensions are reapplied right after.
        mEdtTxtContent.setBackgroundResource(bgDrawableId);
        mEdtTxtContent.setPadding(mPadding, mPadding, mPadding, mPaddingBottom);
    }

    private void send() {
        // Both fields are read at click time into finals so the Job can use them.
        final String content = mEdtTxtContent.getEditableText().toString();
        final String email = mEdtTxtEmail.getEditableText().toString();

        if (validate(content, email)) {
            // Disabled while posting to block repeat submissions; onPostRun re-enables it whether
            // or not the post worked.
            mBtnSend.setEnabled(false);

            Job job = new Job() {
                BaseObject obj = null;

                @Override
                protected void run() {
                    // The server response is kept in the Job's field for onPostRun.
                    obj = OnlineDataHelper.postFeedback(content, email);
                }

                @Override
                protected void onPostRun() {
                    mBtnSend.setEnabled(true);
                    checkResult(obj);
                }
            };

            DataRequestThreadPool.submit(job);
        }
    }

    /**
     * Success is judged by BaseObject.isAvailable: on success a toast is shown and the screen
     * closes, on failure only a fail toast appears and the input stays for another try.
     */
    private void checkResult(BaseObject obj) {
        int resId = R.string.feedback_send_fail;
        if (true == BaseObject.isAvailable(obj)) {
            resId = R.string.feedback_send_ok;
        } else {
            resId = R.string.feedback_send_fail;
        }
        ToastUtils.showShortToast(this, resId);

        if (true == BaseObject.isAvailable(obj)) {
            finish();
        }
    }

    /**
     * Checks connectivity first, then non-empty content, showing a toast for the first check that
     * fails; the email is not checked and may be empty.
     */
    private boolean validate(String content, String email) {
        boolean ret = false;
        if (!NetworkUtil.isNetworkConnected(getApplication())) {
            ToastUtils.showShortToast(this, R.string.feedback_net_fail);
        } else if (TextUtil.isEmpty(content)) {
            ToastUtils.showShortToast(this, R.string.feedback_empty_tip);
        } else {
            ret = true;
        }

        return ret;
    }
}
