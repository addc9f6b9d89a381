/*
 * Drives the two-step SMS sign-in form. Each button click goes through start, which sends one
 * SapiHelper request with its own callback. The callback posts the result code to mHandler, which
 * unlocks the form and hands the code to handleGetCodeCallBack or handleLoginCallBack. Those turn
 * the code into a tip line and move focus to the field at fault. mIsRequesting and the enabled
 * state of the four controls change together in setupRequesting, so the form is locked while a
 * request is awaited.
 */
package com.baidu.music.ui.sapi;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.music.common.sapi.LoginHelper;
import com.baidu.sapi2.SapiCallBack;
import com.baidu.sapi2.SapiHelper;
import com.baidu.sapi2.model.LoginResponse;
import com.ixderex.mp3.oemc.android.R;

/**
 * 短信验证码登录: a code is sent to the phone number (the "phone" extra fills it in), and the
 * number signs in with that code. On success the login is handled like a password login and the
 * screen closes; the login screen below then closes as well.
 */
public class DynamicLoginActivity extends TitleActivity {
    public static final String KEY_PHONE = "phone";

    private static final int MSG_GET_CODE_CALL_BACK = 1;
    private static final int MSG_LOGIN_CALL_BACK = 2;

    private EditText mPhoneTxt = null;
    private EditText mCodeTxt = null;
    private TextView mTipText = null;
    private Button mGetCodeBtn = null;
    private Button mLoginBtn = null;

    /** The request whose answer is awaited; answers of older ones are dropped. */
    private SapiCallBack mCallBack = null;
    /**
     * True from a started request until its answer arrives or Back cancels it; start and onKeyDown
     * call SapiHelper's cancelRequest only while it is set.
     */
    private boolean mIsRequesting = false;

    /**
     * Created with the activity, so it handles answers on the thread that built the activity; arg2
     * carries the result code and obj the response.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Unlocks the form before dispatching, so every answer, whether success or failure,
            // leaves the fields usable again.
            setupRequesting(false);
            if (msg.what == MSG_GET_CODE_CALL_BACK) {
                handleGetCodeCallBack(msg.arg2);
            } else if (msg.what == MSG_LOGIN_CALL_BACK) {
                handleLoginCallBack(msg.arg2, msg.obj);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // createForm must run before setupViews, which wires listeners onto the buttons createForm
        // creates.
        setContentView(createForm());
        setupViews();
        String phone = getIntent().getStringExtra(KEY_PHONE);
        if (phone != null) {
            mPhoneTxt.setText(phone);
            // Puts the cursor after the prefilled number.
            mPhoneTxt.setSelection(phone.length());
        }
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        setBtnText(R.string.sapi_back, R.string.sapi_login);
        // The title bar's right button stays hidden; signing in goes through the form's own login
        // button.
        setBtnVisibility(View.VISIBLE, View.INVISIBLE);
        setTitleText("短信验证码登录");
        mGetCodeBtn.setOnClickListener(this);
        mLoginBtn.setOnClickListener(this);
        setupRequesting(false);
    }

    private View createForm() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels, e.g. 32 px at a density of 2.0.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        form.setPadding(padding, padding, padding, padding);

        mTipText = new TextView(this);
        mTipText.setVisibility(View.GONE);
        form.addView(mTipText);

        mPhoneTxt = new EditText(this);
        mPhoneTxt.setHint("手机号");
        mPhoneTxt.setSingleLine(true);
        mPhoneTxt.setInputType(InputType.TYPE_CLASS_PHONE);
        form.addView(mPhoneTxt, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mGetCodeBtn = new Button(this);
        mGetCodeBtn.setText("获取验证码");
        form.addView(mGetCodeBtn, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mCodeTxt = new EditText(this);
        mCodeTxt.setHint("验证码");
        mCodeTxt.setSingleLine(true);
        mCodeTxt.setInputType(InputType.TYPE_CLASS_NUMBER);
        form.addView(mCodeTxt, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mLoginBtn = new Button(this);
        mLoginBtn.setText(R.string.sapi_login);
        form.addView(mLoginBtn, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return form;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == mGetCodeBtn) {
            // The message id doubles as the request kind: it picks the SapiHelper call here and
            // routes the answer in mHandler.
            start(MSG_GET_CODE_CALL_BACK);
        } else if (v == mLoginBtn) {
            start(MSG_LOGIN_CALL_BACK);
        }
    }

    @Override
    protected void onLeftBtnClick() {
        super.onLeftBtnClick();
        finish();
    }

    /**
     * Back during a request cancels it and keeps the screen open.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mIsRequesting) {
            SapiHelper.getInstance().cancelRequest();
            setupRequesting(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void start(final int what) {
        String phone = mPhoneTxt.getText().toString().trim();
        // A request still awaited is cancelled before the new one is sent.
        if (mIsRequesting) {
            SapiHelper.getInstance().cancelRequest();
        }
        SapiCallBack callBack = new SapiCallBack() {
            @Override
            public void onEvent(int resultCode, Object obj) {
                // Only the latest callback posts, so an answer that arrives for a replaced request
                // is dropped.
                if (this == mCallBack) {
                    mHandler.sendMessage(mHandler.obtainMessage(what, 0, resultCode, obj));
                }
            }
        };
        // Set before the request is issued, so even an answer delivered during the call itself
        // passes the identity check.
        mCallBack = callBack;
        boolean started = what == MSG_GET_CODE_CALL_BACK
                ? SapiHelper.getInstance().getDynamicPwd(callBack, phone)
                : SapiHelper.getInstance().dynamicLogin(callBack, phone, mCodeTxt.getText().toString().trim());
        // When the helper does not start the request, the form stays unlocked and the previous tip
        // stays shown.
        if (started) {
            setupTip(false, null);
            setupRequesting(true);
        }
    }

    private void handleGetCodeCallBack(int resultCode) {
        switch (resultCode) {
        // Code 0 means the SMS was sent, and focus moves to the code field for entry.
        case 0:
            setupTip(false, "验证码已发送");
            mCodeTxt.requestFocus();
            break;
        case 1:
            setupTip(true, getString(R.string.sapi_phone_format_error));
            mPhoneTxt.requestFocus();
            break;
        // -200 is shown as a network failure; any code not listed gets the generic error text.
        case -200:
            setupTip(true, getString(R.string.sapi_network_fail));
            break;
        default:
            setupTip(true, getString(R.string.sapi_unknown_error));
            break;
        }
    }

    private void handleLoginCallBack(int resultCode, Object obj) {
        switch (resultCode) {
        case 0:
            LoginResponse response = (LoginResponse) obj;
            // A success that carries no response leaves the screen open with no tip.
            if (response != null) {
                LoginHelper.getInstance(this).handleLoginInfo(response);
                finish();
            }
            break;
        case 1:
            setupTip(true, getString(R.string.sapi_phone_format_error));
            mPhoneTxt.requestFocus();
            break;
        // In a login answer, 6 marks a wrong verification code, so focus goes to the code field.
        case 6:
            setupTip(true, getString(R.string.sapi_verifycode_input_error));
            mCodeTxt.requestFocus();
            break;
        case -200:
            setupTip(true, getString(R.string.sapi_network_fail));
            break;
        default:
            setupTip(true, getString(R.string.sapi_unknown_error));
            break;
        }
    }

    /**
     * Errors show in red; a null text hides the line.
     */
    private void setupTip(boolean isError, String text) {
        if (text == null) {
            mTipText.setVisibility(View.GONE);
            mTipText.setText(null);
        } else {
            mTipText.setVisibility(View.VISIBLE);
            mTipText.setTextColor(isError ? Color.RED : Color.DKGRAY);
            mTipText.setText(text);
        }
    }

    private void setupRequesting(boolean isRequesting) {
        mIsRequesting = isRequesting;
        // Both fields and both buttons follow the flag, so no second request can be started by a
        // click while one is awaited.
        mPhoneTxt.setEnabled(!isRequesting);
        mCodeTxt.setEnabled(!isRequesting);
        mGetCodeBtn.setEnabled(!isRequesting);
        mLoginBtn.setEnabled(!isRequesting);
    }
}
