/*
 * Registration screen: createForm builds the error line, the two fields and the button, and
 * TitleActivity puts its title bar above them. The button runs regist, which starts a SapiHelper
 * request with a fresh RegistCallBack. The callback's answer travels through mHandler to
 * handleRegistCallBack on the UI thread, which either finishes with the account data or shows an
 * error. mIsRegisting and mRegistCallBack are shared by these steps: the first locks the form and
 * lets Back cancel, the second decides which answer counts. createForm must run before setupViews.
 */
package com.baidu.music.ui.sapi;

import android.content.Intent;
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
 * 注册页面: a username and a password make a new account, which is signed in at once. On success
 * the caller gets RESULT_OK with the LoginActivity keys username, password, bduss, ptoken and
 * stoken.
 */
public class RegistActivity extends TitleActivity {
    /**
     * The handler's only message; arg2 carries the result code and obj the response.
     */
    private static final int MSG_REGIST_CALL_BACK = 1;

    private EditText mUsernameTxt = null;
    private EditText mPasswordTxt = null;
    private TextView mErrorText = null;
    private Button mRegistBtn = null;

    /**
     * The callback of the newest request; RegistCallBack compares itself with this field, so
     * replacing it silences every older callback.
     */
    private RegistCallBack mRegistCallBack = null;
    /**
     * True while a request is out; the form is disabled then and Back cancels instead of leaving.
     */
    private boolean mIsRegisting = false;

    /**
     * Built with the activity, so its messages run on the thread that built it, the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REGIST_CALL_BACK) {
                handleRegistCallBack(msg.arg2, msg.obj);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupViews sets a listener on mRegistBtn, so createForm must build the form first; this
        // setContentView is TitleActivity's, which adds the title bar.
        setContentView(createForm());
        setupViews();
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        setBtnText(R.string.sapi_back, R.string.sapi_regist);
        // Only the left (back) button of the bar is shown; the right one keeps its space but is
        // hidden.
        setBtnVisibility(View.VISIBLE, View.INVISIBLE);
        setTitleText(R.string.sapi_regist);
        mRegistBtn.setOnClickListener(this);
        // The form starts enabled and no request is counted as running.
        setupRegisting(false);
    }

    private View createForm() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, truncated: density 1.5 gives 24, density 2.75 gives 44.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        form.setPadding(padding, padding, padding, padding);

        mErrorText = new TextView(this);
        mErrorText.setTextColor(Color.RED);
        mErrorText.setVisibility(View.GONE);
        form.addView(mErrorText);

        mUsernameTxt = new EditText(this);
        mUsernameTxt.setHint("用户名");
        mUsernameTxt.setSingleLine(true);
        form.addView(mUsernameTxt, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mPasswordTxt = new EditText(this);
        mPasswordTxt.setHint("密码");
        mPasswordTxt.setSingleLine(true);
        mPasswordTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(mPasswordTxt, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mRegistBtn = new Button(this);
        mRegistBtn.setText(R.string.sapi_regist);
        form.addView(mRegistBtn, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return form;
    }

    @Override
    public void onClick(View v) {
        // The base class routes the title bar buttons, so the left button reaches onLeftBtnClick.
        super.onClick(v);
        if (v == mRegistBtn) {
            regist();
        }
    }

    @Override
    protected void onLeftBtnClick() {
        super.onLeftBtnClick();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Back during a request cancels it and keeps the screen open.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mIsRegisting) {
            SapiHelper.getInstance().cancelRequest();
            setupRegisting(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void regist() {
        // The username is trimmed; the password is taken exactly as typed.
        String username = mUsernameTxt.getText().toString().trim();
        String password = mPasswordTxt.getText().toString();
        if (mIsRegisting) {
            SapiHelper.getInstance().cancelRequest();
        }
        // A new callback is installed before the request, so a late answer from the earlier
        // request is dropped.
        mRegistCallBack = new RegistCallBack();
        // If regist returns false, nothing changes on screen: no error appears and the form stays
        // enabled.
        if (SapiHelper.getInstance().regist(mRegistCallBack, username, password)) {
            setupError(0);
            setupRegisting(true);
        }
    }

    private void handleRegistCallBack(int resultCode, Object obj) {
        // Every answer unlocks the form first, so the user can correct the input and try again.
        setupRegisting(false);
        switch (resultCode) {
        case 0:
            LoginResponse response = (LoginResponse) obj;
            // A success without a response does nothing more: the form stays open and shows no
            // error.
            if (response != null) {
                // A new account is signed in as after a login.
                LoginHelper.getInstance(this).handleLoginInfo(response);
                Intent data = new Intent();
                Bundle b = new Bundle();
                b.putString(LoginActivity.KEY_USERNAME, response.mUsername);
                // The password is read from the field again, untrimmed, while the username comes
                // from the response.
                b.putString(LoginActivity.KEY_PASSWORD, mPasswordTxt.getText().toString());
                b.putString(LoginActivity.KEY_BDUSS, response.mBduss);
                b.putString(LoginActivity.KEY_PTOKEN, response.mPtoken);
                b.putString(LoginActivity.KEY_STOKEN, response.mStoken);
                data.putExtras(b);
                setResult(RESULT_OK, data);
                finish();
            }
            break;
        // Each known error code shows its message and puts focus on the field at fault; -200
        // focuses nothing, and any other code shows the unknown-error text.
        case 1:
            setupError(R.string.sapi_username_format_error);
            mUsernameTxt.requestFocus();
            break;
        case 160105:
            setupError(R.string.sapi_username_exist);
            mUsernameTxt.requestFocus();
            break;
        case 160110:
            setupError(R.string.sapi_username_limit);
            mUsernameTxt.requestFocus();
            break;
        case 120013:
            setupError(R.string.sapi_password_format_error);
            mPasswordTxt.requestFocus();
            break;
        case -200:
            setupError(R.string.sapi_network_fail);
            break;
        default:
            setupError(R.string.sapi_unknown_error);
            break;
        }
    }

    /**
     * 0 hides the error line.
     */
    private void setupError(int resId) {
        if (resId == 0) {
            mErrorText.setVisibility(View.GONE);
            mErrorText.setText(null);
        } else {
            mErrorText.setVisibility(View.VISIBLE);
            mErrorText.setText(resId);
        }
    }

    private void setupRegisting(boolean isRegisting) {
        // This is the only place that sets mIsRegisting, so the flag and the enabled state of the
        // form always change together.
        mIsRegisting = isRegisting;
        mUsernameTxt.setEnabled(!isRegisting);
        mPasswordTxt.setEnabled(!isRegisting);
        mRegistBtn.setEnabled(!isRegisting);
    }

    private class RegistCallBack implements SapiCallBack {
        @Override
        public void onEvent(int resultCode, Object obj) {
            // Only the newest request answers; the handler moves it to the UI thread.
            if (this == mRegistCallBack) {
                // arg1 is unused (0); the result code goes in arg2, which handleMessage reads.
                mHandler.sendMessage(mHandler.obtainMessage(MSG_REGIST_CALL_BACK, 0, resultCode, obj));
            }
        }
    }
}
