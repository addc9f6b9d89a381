/*
 * Lets a signed-in account that lacks a username pick one, and hands the new tokens back to the
 * caller. onCreate reads the email and phone extras, setupViews wires the views, and onResume
 * loads the stored tokens and labels the account asynchronously. Typing goes through
 * afterTextChanged, which strips spaces and decides whether the done button is usable. Pressing
 * done calls fillUname, which starts a SapiHelper request with a fresh FillUnameCallBack. That
 * callback posts its result to mHandler, so handleFillUnameCallBack runs on the thread that
 * created the activity, where the busy state is reset before success or an error message is shown.
 */
package com.baidu.music.ui.sapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.sapi2.BDAccountManager;
import com.baidu.sapi2.ITokenCallback;
import com.baidu.sapi2.SapiCallBack;
import com.baidu.sapi2.SapiHelper;
import com.baidu.sapi2.Utils;
import com.baidu.sapi2.model.FillUnameResponse;
import com.ixderex.mp3.oemc.android.R;

/**
 * 补填用户名页面
 *
 */
public class FillUnameActivity extends TitleActivity implements TextWatcher, View.OnFocusChangeListener {
    /**
     * Message what sent by FillUnameCallBack and matched in mHandler; the result code travels in
     * arg2.
     */
    private static final int MSG_FILL_UNAME_CALL_BACK = 1;

    /**
     * KEY_BDUSS, KEY_PTOKEN, KEY_STOKEN and KEY_USERNAME name the extras returned on success;
     * KEY_EMAIL and KEY_PHONE_NUM are read from the starting intent.
     */
    public static final String KEY_BDUSS = "bduss";
    public static final String KEY_PTOKEN = "ptoken";
    public static final String KEY_STOKEN = "stoken";
    public static final String KEY_DISPALYNAME = "display_name";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PHONE_NUM = "phone_num";
    public static final String KEY_EMAIL = "email";

    /**
     * ptoken and stoken are read in onResume, while bduss stays null until the token callback
     * there runs.
     */
    private String mBduss = null;
    private String mPtoken = null;
    private String mStoken = null;
    private String mEmail = null;
    private String mPhoneNum = null;
    private String mDisplayname = null;

    private TextView mAccountTipText = null;
    private TextView mAccountText = null;

    private EditText mUsernameTxt = null;
    private Button mClearBtn = null;

    private RelativeLayout mDoneBtn = null;
    private TextView mDoneText = null;

    private ImageView mLoading = null;
    private AnimationDrawable mLoadingDrawable = null;

    private LinearLayout mErrorTipLayout = null;
    private LinearLayout mWorkLayout = null;
    private TextView mErrorText = null;

    private LinearLayout mNormalTipLayout = null;

    /**
     * Latest callback handed to SapiHelper; fillUname replaces it on every request so
     * FillUnameCallBack can tell stale answers apart.
     */
    private FillUnameCallBack mFillUnameCallBack = null;

    /**
     * True from a request starting until its result is handled; while set, back cancels the
     * request instead of leaving.
     */
    private boolean mIsFilling = false;

    /**
     * Created on the thread that builds the activity, so callback results are handled there and
     * may touch views.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FILL_UNAME_CALL_BACK:
                    // arg2 holds the result code; arg1 is always 0 when sent from
                    // FillUnameCallBack.
                    handleFillUnameCallBack(msg.arg2, msg.obj);
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_sapi_filluname);
        // Email and phone come only from the intent; onResume prefers them over the display name
        // as the account label.
        mEmail = getIntent().getStringExtra(KEY_EMAIL);
        mPhoneNum = getIntent().getStringExtra(KEY_PHONE_NUM);
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When no one is logged in nothing is loaded and the account label keeps its layout text.
        if (BDAccountManager.getInstance().isLogin()) {

            mDisplayname = BDAccountManager.getInstance().getUserData("displayname");
            mPtoken = BDAccountManager.getInstance().getUserData("ptoken");
            mStoken = BDAccountManager.getInstance().getUserData("stoken");
            // The bduss arrives asynchronously, so the label can only be chosen inside this
            // callback.
            BDAccountManager.getInstance().getAuthTokenAsync(new ITokenCallback() {
                @Override
                public void onResult(String bduss) {
                    mBduss = bduss;
                    // Once the token has come, the account label prefers email, then phone number,
                    // then display name, and each choice also needs valid bduss and ptoken values.
                    // If none qualifies, the page closes.
                    if (Utils.isValid(mBduss) && Utils.isValid(mPtoken) && Utils.isValid(mEmail)) {
                        mAccountTipText.setText(R.string.sapi_login_account_tip);
                        mAccountText.setText(mEmail);
                    } else if (Utils.isValid(mBduss) && Utils.isValid(mPtoken) && Utils.isValid(mPhoneNum)) {
                        mAccountTipText.setText(R.string.sapi_login_account_tip);
                        mAccountText.setText(mPhoneNum);
                    } else if (Utils.isValid(mBduss) && Utils.isValid(mPtoken) && Utils.isValid(mDisplayname)) {
                        mAccountTipText.setText(R.string.sapi_login_account_tip);
                        mAccountText.setText(mDisplayname);
                    } else {
                        finish();
                    }
                }
            }, this);

        }
    }

    /**
     * 初始化控件
     */
    @Override
    protected void setupViews() {
        super.setupViews();
        setBtnText(R.string.sapi_back, R.string.sapi_back);
        setBtnVisibility(View.VISIBLE, View.INVISIBLE);
        setTitleText(R.string.sapi_filluname);

        mAccountTipText = (TextView) findViewById(R.id.login_account_tip);
        mAccountText = (TextView) findViewById(R.id.login_account);

        mErrorTipLayout = (LinearLayout) findViewById(R.id.error_tip);
        mNormalTipLayout = (LinearLayout) findViewById(R.id.normal_tip);

        mUsernameTxt = (EditText) findViewById(R.id.username);
        mUsernameTxt.addTextChangedListener(this);
        mUsernameTxt.setOnFocusChangeListener(this);
        mClearBtn = (Button) findViewById(R.id.clear_username);
        // Both buttons report to onClick below, which tells them apart by view id.
        mClearBtn.setOnClickListener(this);

        mDoneBtn = (RelativeLayout) findViewById(R.id.done);
        mDoneText = (TextView) findViewById(R.id.done_text);
        mDoneBtn.setOnClickListener(this);

        mLoading = (ImageView) findViewById(R.id.loading);
        // The loading image's background must be an AnimationDrawable or this cast fails.
        mLoadingDrawable = (AnimationDrawable) mLoading.getBackground();

        mErrorText = (TextView) findViewById(R.id.error_text);
        mWorkLayout = (LinearLayout) findViewById(R.id.worklayout);

        // Start idle with the normal tip shown; checkBtnEnable runs last because
        // setupFilling(false) always enables the done button.
        setupFilling(false);
        setupErrorText(false, 0);
        checkBtnEnable();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onLeftBtnClick() {
        super.onLeftBtnClick();
        // Tells the caller that no username was filled.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a request is running, back cancels it and the event is consumed, so the page stays
        // open; otherwise the default handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && mIsFilling) {
            SapiHelper.getInstance().cancelRequest();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.done) {
            fillUname();
        } else if (v.getId() == R.id.clear_username) {
            // Clearing the text fires afterTextChanged, which hides the clear button and re-checks
            // the done button.
            mUsernameTxt.setText("");
        }
    }

    // 显示、关闭loading动画
    private void setupLoading(boolean isLoading) {
        if (isLoading) {
            mLoading.setVisibility(View.VISIBLE);
            mLoadingDrawable.start();
        } else {
            mLoading.setVisibility(View.INVISIBLE);
            mLoadingDrawable.stop();
        }
    }

    // 显示、关闭错误信息
    private void setupErrorText(boolean isShow, int error) {
        // error is a string resource id and is read only when isShow is true; the error tip and
        // the normal tip replace each other.
        if (isShow) {
            mErrorTipLayout.setVisibility(View.VISIBLE);
            mNormalTipLayout.setVisibility(View.GONE);
            mErrorText.setText(error);
        } else {
            mErrorTipLayout.setVisibility(View.GONE);
            mNormalTipLayout.setVisibility(View.VISIBLE);
            mErrorText.setText(null);
        }

        mErrorTipLayout.invalidate();
        mNormalTipLayout.invalidate();
        mWorkLayout.invalidate();
    }

    // 是否正在请求
    private void setupFilling(boolean isFilling) {
        // Stored first so onKeyDown and fillUname see the new state; while true the field and done
        // button are disabled, so the username cannot change before the result returns.
        mIsFilling = isFilling;
        if (isFilling) {
            mUsernameTxt.setEnabled(false);
            setupLoading(true);
            mDoneBtn.setEnabled(false);
            mDoneText.setText(R.string.sapi_filling);
        } else {
            mUsernameTxt.setEnabled(true);
            setupLoading(false);
            mDoneBtn.setEnabled(true);
            mDoneText.setText(R.string.sapi_done);
        }
    }

    // 处理填充用户名返回
    private void handleFillUnameCallBack(int resultCode, Object object) {
        // Every result ends the busy state first, which re-enables input for a retry.
        setupFilling(false);

        switch (resultCode) {
            // 0 is the only branch that returns to the caller; if its response is null the page
            // stays open with no message.
            case 0:
                FillUnameResponse response = (FillUnameResponse) object;
                if (response != null) {
                    Intent data = new Intent();
                    Bundle b = new Bundle();
                    b.putString(KEY_BDUSS, response.mBduss);
                    b.putString(KEY_PTOKEN, response.mPtoken);
                    b.putString(KEY_STOKEN, response.mStoken);
                    // The field was locked during the request, so this is the name that was sent.
                    b.putString(KEY_USERNAME, mUsernameTxt.getEditableText().toString());
                    data.putExtras(b);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
                break;
            // Codes tied to the entered name also move focus back to the field; the others only
            // show a message.
            case 160104:
                setupErrorText(true, R.string.sapi_user_has_username);
                mUsernameTxt.requestFocus();
                break;
            case 160111:
            case 160105:
                setupErrorText(true, R.string.sapi_username_exist);
                mUsernameTxt.requestFocus();
                break;
            case 160110:
                setupErrorText(true, R.string.sapi_username_limit);
                mUsernameTxt.requestFocus();
                break;
            case 160106:
                setupErrorText(true, R.string.sapi_force_offline_failed);
                break;
            case 160107:
                setupErrorText(true, R.string.sapi_relogin_failed);
                break;
            // -200 shows the network failure message, and any code not listed shows the unknown
            // error.
            case -200:
                setupErrorText(true, R.string.sapi_network_fail);
                break;
            default:
                setupErrorText(true, R.string.sapi_unknown_error);
                break;
        }
    }

    private void fillUname() {
        String bduss = mBduss;
        String ptoken = mPtoken;
        String stoken = mStoken;
        String username = mUsernameTxt.getEditableText().toString();
        // A running request is cancelled before a new one replaces it.
        if (mIsFilling) {
            SapiHelper.getInstance().cancelRequest();
        }

        // A new callback instance makes any answer to the earlier request fail the identity check
        // in FillUnameCallBack.
        mFillUnameCallBack = new FillUnameCallBack();
        boolean ret = SapiHelper.getInstance().fillUname(mFillUnameCallBack, bduss, ptoken, username);
        // If fillUname returns false the busy state is not entered and the page stays editable.
        if (ret) {
            setupFilling(true);
            // Dropping focus hides the clear button through onFocusChange.
            mUsernameTxt.clearFocus();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.username) {
            // On gaining focus the clear button appears only when there is text, e.g. "ab" shows
            // it and an empty field hides it; losing focus always hides it.
            if (hasFocus) {
                Editable text = mUsernameTxt.getEditableText();
                String str = text != null ? text.toString() : "";
                mClearBtn.setVisibility(str.length() > 0 ? View.VISIBLE : View.GONE);
            } else {
                mClearBtn.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Reacts only to edits of the username field's current Editable.
        if (s == mUsernameTxt.getEditableText()) {
            // Removing spaces calls setText, which re-enters this method with the new text; that
            // pass finds no spaces and stops, e.g. "a b" becomes "ab".
            kickWhiteSpace(mUsernameTxt, s);
            String str = s != null ? s.toString() : "";
            // The clear button needs both focus and non-blank text.
            mClearBtn.setVisibility(mUsernameTxt.isFocused() && str.trim().length() > 0 ? View.VISIBLE : View.GONE);
            checkBtnEnable();
        }
    }

    /**
     * 剔除editText的空字符
     *
     * @param editText editText
     * @param s        editText的内容
     */
    private void kickWhiteSpace(EditText editText, Editable s) {
        String str = s != null ? s.toString() : "";
        // Only the plain space character is removed; tabs and other whitespace are kept.
        if (str.contains(" ")) {
            str = str.replace(" ", "");
            editText.setText(str);
        }
    }

    private void checkBtnEnable() {
        String accountStr = mUsernameTxt.getEditableText().toString();

        // The done button follows Utils.isValidUsername; setupFilling(true) still disables it
        // during a request.
        if (Utils.isValidUsername(accountStr)) {
            mDoneBtn.setEnabled(true);
        } else {
            mDoneBtn.setEnabled(false);
        }
    }

    private class FillUnameCallBack implements SapiCallBack {
        @Override
        public void onEvent(int resultCode, Object object) {
            // Results from a callback that has since been replaced are dropped.
            if (this == mFillUnameCallBack) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_FILL_UNAME_CALL_BACK, 0, resultCode, object));
            }
        }
    }
}
