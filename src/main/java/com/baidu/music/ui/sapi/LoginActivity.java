/*
 * Runs a login screen with two tabs, normal (username or email) and phone, and each tab has its
 * own fields, error banner, verify-code row, clear buttons and spinners. Login and verify-image
 * requests go to SapiHelper together with a callback object, and each callback posts a message to
 * mHandler. The handler routes the message to handleLoginCallBack or handleVerifyCodeCallBack,
 * with the tab in arg1 and the result code in arg2. A callback forwards its result only while it
 * is still the newest one, so answers to superseded requests are dropped. On success the account
 * fields go back to the caller through setResult, after a detour to FillUnameActivity when the
 * response has no valid username. Stored accounts are loaded into a drop-down list for each tab,
 * where a row can fill the fields or be deleted.
 */
package com.baidu.music.ui.sapi;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.music.common.sapi.LoginHelper;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.logic.log.LogController;
import com.baidu.sapi2.BDAccountManager;
import com.baidu.sapi2.SapiCallBack;
import com.baidu.sapi2.SapiHelper;
import com.baidu.sapi2.Utils;
import com.baidu.sapi2.account.AccountAPI;
import com.baidu.sapi2.account.AccountType;
import com.baidu.sapi2.account.DisplayAccount;
import com.baidu.sapi2.account.LocalAccountsListener;
import com.baidu.sapi2.model.LoginResponse;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.List;

/**
 * 登录Activity类
 *
 */
public class LoginActivity extends TitleActivity implements TextWatcher,
		View.OnFocusChangeListener {
	/**
	 * Request codes for startActivityForResult; onActivityResult branches on them to choose how it
	 * builds this screen's own result.
	 */
	private static final int REQUEST_REGIST = 1; // 跳转到注册Activity
	private static final int REQUEST_FILL_UNAME = 2; // 跳转到填写用户名Activity

	/**
	 * Tab ids, also carried as Message.arg1 and kept in the callbacks; the handler treats any arg1
	 * other than TAB_NORMAL as the phone tab.
	 */
	private static final int TAB_NORMAL = 1;
	private static final int TAB_PHONE = 2;

	private Button mNormalTabBtn = null;
	private Button mPhoneTabBtn = null;

	/**
	 * The two tab frames; setupTab shows one and sets the other to INVISIBLE rather than GONE.
	 */
	private ScrollView mPhoneFrame = null;
	private ScrollView mNormalFrame = null;

	/**
	 * Normal-tab views, bound in setupViews; they stay null until onCreate has set the content
	 * view, so no method using them may run before that.
	 */
	private LinearLayout mNormalTipLayout = null;
	private TextView mErrorText = null;
	private EditText mUsernameTxt = null;
	private EditText mPasswordTxt = null;
	private EditText mVerifyCodeTxt = null;
	private ImageView mVerifyCodeImg = null;
	private Button mClearBtn = null;
	private Button mClearUsernameBtn = null;
	private LinearLayout mPasswordLayout = null;
	private LinearLayout mVeridyCodeLayout = null;
	private LinearLayout mUsernameLayout = null;
	private Button mChangeBtn = null;
	private Button mForgetPasswordBtn = null;
	private TextView mLoginText = null;
	private RelativeLayout mLoginBtn = null;
	private ImageView mLoading = null;
	private AnimationDrawable mLoadingDrawable = null;
	private LinearLayout mWorkLayout = null;
	private ImageView mVerifyCodeLoading = null;
	private AnimationDrawable mVerifyCodeLoadingDrawable = null;

	/**
	 * Phone-tab counterparts of the normal-tab views, with the same roles.
	 */
	private ImageView mPhoneVerifyCodeLoading = null;
	private AnimationDrawable mPhoneVerifyCodeLoadingDrawable = null;
	private LinearLayout mPhoneTipLayout = null;
	private TextView mPhoneErrorText = null;
	private EditText mPhoneTxt = null;
	private EditText mPhonePasswordTxt = null;
	private EditText mPhoneVerifyCodeTxt = null;
	private ImageView mPhoneVerifyCodeImg = null;
	private Button mPhoneClearBtn = null;
	private Button mPhoneClearPhoneBtn = null;
	private LinearLayout mPhonePasswordLayout = null;
	private LinearLayout mPhoneVeridyCodeLayout = null;
	private LinearLayout mPhoneLayout = null;
	private Button mPhoneChangeBtn = null;
	private Button mPhoneForgetPasswordBtn = null;
	private TextView mPhoneLoginText = null;
	private RelativeLayout mPhoneLoginBtn = null;
	private ImageView mPhoneLoading = null;
	private AnimationDrawable mPhoneLoadingDrawable = null;
	private LinearLayout mPhoneWorkLayout = null;
	private TextView mPhoneDynamicLinkTxt = null;
	
	//展现历史帐号
	private LinearLayout mNormalDisplayAccount = null;
	/**
	 * Each account list holds one inflated row per stored account; its button toggles the list and
	 * shows a down arrow while the list is open and a left arrow while it is closed.
	 */
	private Button mNormalShowAccount = null;
	private LinearLayout mPhoneDisplayAccount = null;
	private Button mPhoneShowAccount = null;

	/**
	 * Decides which frame is visible, and later which tab's typed email, phone or password goes to
	 * FillUnameActivity and into the result bundle.
	 */
	private int mCurrentTab = TAB_NORMAL;

	/**
	 * One login flag shared by both tabs, written only by setupLogining; mIsGettingVerify is
	 * written only by setupVerifyCodeLoading. onKeyDown reads both flags to decide whether Back
	 * cancels a request.
	 */
	private boolean mIsLogining = false;
	private boolean mIsGettingVerify = false;

	/**
	 * The newest callbacks; each callback compares itself with these fields before posting, so
	 * assigning a new one silences any request still running.
	 */
	private LoginCallBack mLoginCallBack = null;
	private VerifyCodeCallBack mVerifyCodeCallBack = null;
	/**
	 * Server-issued verify-code tokens, set by result codes 6 and 257 and cleared when
	 * setupVerifyCode hides the row; a login sends a verify code only while its tab holds a token.
	 */
	private String mVcodeStr = null;
	private String mPhoneVcodeStr = null;
	
	/**
	 * The stored account last tapped in each list, passed as the last argument of
	 * SapiHelper.login; it is set only by a row tap and not reset afterwards.
	 */
	private DisplayAccount currentNormalDisplayAccount = null;
	private DisplayAccount currentPhoneDisplayAccount = null;

	/**
	 * Bundle keys used both for the result intent and for reading the extras returned by
	 * FillUnameActivity and RegistActivity.
	 */
	public static final String KEY_USERNAME = "username";
	public static final String KEY_UID = "uid";
	public static final String KEY_BDUSS = "bduss";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_PTOKEN = "ptoken";
	public static final String KEY_STOKEN = "stoken";
	public static final String KEY_AUTH = "auth";
	public static final String KEY_WEAKPASS = "weakpass";
	public static final String KEY_PASSWORD = "password";

	/**
	 * Message.what values that mHandler dispatches on.
	 */
	private static final int MSG_LOGIN_CALL_BACK = 1; // 登录方法回调Message标识
	private static final int MSG_VERIFYCODE_CALL_BACK = 2; // 获取验证码方法回调Message标识

	/**
	 * Set only when the response lacks a valid username, so onActivityResult can fill in uid,
	 * email, auth and tokens after FillUnameActivity returns.
	 */
	private LoginResponse mLoginResponse = null; // LoginResponse对象

	// 用于处理回调
	private Handler mHandler = new Handler() {
		// The Handler is created with the activity, so it processes messages on the main looper,
		// which lets SDK results touch views; arg1 holds the tab, arg2 the result code and obj the
		// payload.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOGIN_CALL_BACK:
				handleLoginCallBack(msg.arg1 == TAB_NORMAL, msg.arg2, msg.obj);
				break;
			case MSG_VERIFYCODE_CALL_BACK:
				handleVerifyCodeCallBack(msg.arg1 == TAB_NORMAL, msg.arg2,
						msg.obj);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any Throwable thrown while inflating, binding views or starting the account queries
		// closes the screen after TingApplication.gc(), so the user never sees a half-built
		// screen.
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.layout_sapi_login);
			setupViews();
			updateDisplayList();
		} catch (Throwable e) {
			TingApplication.gc();
			finish();
		}
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		
		// If an account is already logged in when the screen comes back to the front, the screen
		// closes itself.
		if (BDAccountManager.getInstance().isLogin()) {
			finish();
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Collapses both account lists, so they are closed when the screen is shown again.
		resetDisplayList();
	}

	private void refreshPushService() {
		LogUtil.v("jdoe", "refreshPushService : send broadcast");
	}

	private void handleLoginCallBack(boolean isNormal, int resultCode, Object obj) {
		// Result code 0 means success. Every other branch first calls setupLogining(false) to
		// re-enable the inputs, then sets the banner text, focus and red border. Example: code 4
		// on the phone tab shows sapi_password_wrong, focuses mPhonePasswordTxt, and gives
		// mPhonePasswordLayout the middle-wrong border if the verify row is visible, otherwise the
		// under-wrong border.
		switch (resultCode) {
		case 0:
			LogController.createInstance().sendUserInfo(2);
			LoginResponse loginResponse = (LoginResponse) obj;
			// On success the inputs are not re-enabled; the screen either finishes or moves on to
			// FillUnameActivity. A null response with code 0 changes nothing on screen.
			if (loginResponse != null) {
				// 登录成功
				Intent intent = new Intent();
				Bundle b = new Bundle();
				b.putString(KEY_USERNAME, loginResponse.mUsername);
				b.putString(KEY_UID, loginResponse.mUid);
				b.putString(KEY_BDUSS, loginResponse.mBduss);
				b.putString(KEY_EMAIL, loginResponse.mEmail);
				b.putString(KEY_PTOKEN, loginResponse.mPtoken);
				b.putString(KEY_STOKEN, loginResponse.mStoken);
				b.putString(KEY_AUTH, loginResponse.mAuth);
				b.putString(KEY_WEAKPASS,
						String.valueOf(loginResponse.mWeakPass));
				intent.putExtras(b);
				// The result is set before the username check, so finishing from either branch
				// returns these fields; onActivityResult replaces it when the FillUname detour
				// runs.
				setResult(RESULT_OK, intent);

				refreshPushService();
				LoginHelper.getInstance(LoginActivity.this)
						.handleLoginInfo(loginResponse);
				// 判断用户名
				if (!Utils.isValid(loginResponse.mUsername)) {
					Intent fillUname = new Intent(LoginActivity.this,
							FillUnameActivity.class);
					fillUname.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Bundle bundle = new Bundle();
					bundle.putString(KEY_BDUSS, loginResponse.mBduss);
					bundle.putString(KEY_PTOKEN, loginResponse.mPtoken);
					bundle.putString(KEY_STOKEN, loginResponse.mStoken);
					if (mCurrentTab == TAB_NORMAL) {
						// 普通用户
						bundle.putString(KEY_EMAIL, mUsernameTxt
								.getEditableText().toString());
					} else {
						// 手机用户
						bundle.putString("phone_num", mPhoneTxt
								.getEditableText().toString());
					}
					fillUname.putExtras(bundle);
					startActivityForResult(fillUname, REQUEST_FILL_UNAME);
					mLoginResponse = loginResponse;
				} else {
					finish();
				}
			}
			break;

		// 错误码
		case -200:
			// Result codes -200 and -105 both show the network-failure message and nothing else.
			setupLogining(isNormal, false);
			setupErrorText(isNormal, true, R.string.sapi_network_fail);
			break;

		case -105:
			setupLogining(isNormal, false);
			setupErrorText(isNormal, true, R.string.sapi_network_fail);
			break;

		case 110024:
			setupLogining(isNormal, false);
			setupErrorText(isNormal, true, R.string.sapi_account_not_activate);
			break;

		case 1:
			// Result code 1 is a format error of the username or phone; login() and phoneLogin()
			// also send it themselves when their '@' check fails.
			setupLogining(isNormal, false);
			setupErrorText(isNormal, true, isNormal ? R.string.sapi_username_format_error : R.string.sapi_phone_format_error);
			(isNormal ? mUsernameTxt : mPhoneTxt).requestFocus();
			locateWrong(isNormal, isNormal ? mUsernameLayout : mPhoneLayout);
			break;

		case 2:
			setupLogining(isNormal, false);
			setupErrorText(isNormal, true, isNormal ? R.string.sapi_username_not_exists : R.string.sapi_phone_not_exists);
			(isNormal ? mUsernameTxt : mPhoneTxt).requestFocus();
			locateWrong(isNormal, isNormal ? mUsernameLayout : mPhoneLayout);
			break;

		case 6:
			// Result code 6 is a wrong verify code. The response carries a fresh token, so a new
			// image is fetched and the token is stored for that tab, and the next login sends it.
			setupLogining(isNormal, false);
			setupErrorText(isNormal, true, R.string.sapi_verifycode_input_error);
			loginResponse = (LoginResponse) obj;
			if (loginResponse != null) {
				String vcodeStr = loginResponse.mVcodeStr;
				getVerifyCode(isNormal, vcodeStr);
				if (isNormal) {
					mVcodeStr = vcodeStr;
				} else {
					mPhoneVcodeStr = vcodeStr;
				}
			}
			(isNormal ? mVerifyCodeTxt : mPhoneVerifyCodeTxt).requestFocus();
			locateWrong(isNormal, isNormal ? mVeridyCodeLayout
					: mPhoneVeridyCodeLayout);
			break;

		case 110031:
			// Result code 110031 shows the same message as code 6 but fetches no new image, so the
			// current token and picture stay.
			setupLogining(isNormal, false);
			setupErrorText(isNormal, true, R.string.sapi_verifycode_input_error);
			(isNormal ? mVerifyCodeTxt : mPhoneVerifyCodeTxt).requestFocus();
			locateWrong(isNormal, isNormal ? mVeridyCodeLayout
					: mPhoneVeridyCodeLayout);
			break;

		case 257:
			// Result code 257 means the server wants a verify code: the row is shown and the
			// password row switches to the middle background before the image is requested with
			// the returned token.
			loginResponse = (LoginResponse) obj;
			setupErrorText(isNormal, true, R.string.sapi_verifycode_hint);
			setupLogining(isNormal, false);
			setupVerifyCode(isNormal, true);
			if (loginResponse != null) {
				String vcodeStr = loginResponse.mVcodeStr;
				getVerifyCode(isNormal, vcodeStr);
				if (isNormal) {
					mVcodeStr = vcodeStr;
				} else {
					mPhoneVcodeStr = vcodeStr;
				}
			}
			(isNormal ? mVerifyCodeTxt : mPhoneVerifyCodeTxt).requestFocus();
			break;

		case 4:
			setupLogining(isNormal, false);
			setupErrorText(isNormal, true, R.string.sapi_password_wrong);
			(isNormal ? mPasswordTxt : mPhonePasswordTxt).requestFocus();
			locateWrong(isNormal, isNormal ? mPasswordLayout
					: mPhonePasswordLayout);
			break;
		case 120013:
			// Result code 120013 is a password format error and is marked on the password row,
			// like code 4.
			setupLogining(isNormal, false);
			setupErrorText(isNormal, true, R.string.sapi_password_format_error);
			(isNormal ? mPasswordTxt : mPhonePasswordTxt).requestFocus();
			locateWrong(isNormal, isNormal ? mPasswordLayout
					: mPhonePasswordLayout);
			break;

		case 16:
			// 账号被封
			setupLogining(isNormal, false);
			setupErrorText(isNormal, true, R.string.sapi_cannot_login);
			break;

		default:
			// Any result code not listed falls back to the unknown-error message.
			setupLogining(isNormal, false);
			setupErrorText(isNormal, true, R.string.sapi_unknown_error);
			break;
		}
	}

	// 处理获取验证码的回调
	private void handleVerifyCodeCallBack(boolean isNormal, int resultCode,
			Object obj) {
		// The spinner stops and mIsGettingVerify clears for every result code before the switch.
		setupVerifyCodeLoading(isNormal, false);
		switch (resultCode) {
		case 0:
			if (obj != null) {
				// On success obj holds the encoded image bytes. If BitmapFactory cannot decode
				// them, the old picture is kept but the row is still shown and focused.
				byte[] b = (byte[]) obj;
				Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
				if (bitmap != null) {
					((isNormal) ? mVerifyCodeImg : mPhoneVerifyCodeImg)
							.setImageBitmap(bitmap);
				}
				setupVerifyCode(isNormal, true);
				setupVerifyCodeLoading(isNormal, false);
				if (isNormal) {
					mVerifyCodeTxt.requestFocus();
				} else {
					mPhoneVerifyCodeTxt.requestFocus();
				}
			}
			break;

		case -200:
			// Failure branches also call setupLogining(false), which clears mIsLogining; any
			// non-network failure shows the cannot-login text.
			setupLogining(isNormal, false);
			setupErrorText(isNormal, true, R.string.sapi_network_fail);
			break;

		default:
			setupLogining(isNormal, false);
			setupErrorText(isNormal, true, R.string.sapi_cannot_login);
			break;
		}
	}

	/**
	 * 定位错误的输入信息，输入框高亮边框提示错误
	 *
	 * @param isNormal
	 * @param located
	 */
	private void locateWrong(boolean isNormal, LinearLayout located) {
		// Borders depend on a row's place in the stacked input group. The username or phone row is
		// the top. The password row is the middle while the verify row is visible and the bottom
		// otherwise. The verify row is always the bottom. A layout outside the chosen tab's group
		// is ignored.
		if (isNormal) {
			if (located == mUsernameLayout) {
				mUsernameLayout.setBackgroundResource(R.drawable.sapi_input_top_wrong);
			} else if (located == mPasswordLayout) {
				if (mVeridyCodeLayout.getVisibility() == View.VISIBLE) {
					mPasswordLayout.setBackgroundResource(R.drawable.sapi_input_middle_wrong);
				} else {
					mPasswordLayout.setBackgroundResource(R.drawable.sapi_input_under_wrong);
				}
			} else if (located == mVeridyCodeLayout) {
				mVeridyCodeLayout.setBackgroundResource(R.drawable.sapi_input_under_wrong);
			}
		} else {
			if (located == mPhoneLayout) {
				mPhoneLayout.setBackgroundResource(R.drawable.sapi_input_top_wrong);
			} else if (located == mPhonePasswordLayout) {
				if (mPhoneVeridyCodeLayout.getVisibility() == View.VISIBLE) {
					mPhonePasswordLayout.setBackgroundResource(R.drawable.sapi_input_middle_wrong);
				} else {
					mPhonePasswordLayout.setBackgroundResource(R.drawable.sapi_input_under_wrong);
				}
			} else if (located == mPhoneVeridyCodeLayout) {
				mPhoneVeridyCodeLayout.setBackgroundResource(R.drawable.sapi_input_under_wrong);
			}
		}
	}

	/**
	 * 清除高亮边框
	 *
	 * @param isNormal
	 */
	private void clearLocate(boolean isNormal) {
		// Restores the plain borders using the same position rule as locateWrong and
		// setupVerifyCode; those three places must agree on which row is the bottom.
		if (isNormal) {
			mUsernameLayout.setBackgroundResource(R.drawable.sapi_input_top);
			if (mVeridyCodeLayout.getVisibility() == View.VISIBLE) {
				mPasswordLayout.setBackgroundResource(R.drawable.sapi_input_middle);
			} else {
				mPasswordLayout.setBackgroundResource(R.drawable.sapi_input_under);
			}
			mVeridyCodeLayout.setBackgroundResource(R.drawable.sapi_input_under);
		} else {
			mPhoneLayout.setBackgroundResource(R.drawable.sapi_input_top);
			if (mPhoneVeridyCodeLayout.getVisibility() == View.VISIBLE) {
				mPhonePasswordLayout.setBackgroundResource(R.drawable.sapi_input_middle);
			} else {
				mPhonePasswordLayout.setBackgroundResource(R.drawable.sapi_input_under);
			}
			mPhoneVeridyCodeLayout.setBackgroundResource(R.drawable.sapi_input_under);
		}
	}

	@Override
	protected void setupViews() {
		super.setupViews();
		// The title bar's left button goes back and its right button opens registration; see
		// onLeftBtnClick and onRightBtnClick.
		setBtnText(R.string.sapi_back, R.string.sapi_regist);
		setBtnVisibility(View.VISIBLE, View.VISIBLE);
		setTitleText(R.string.sapi_login_baidu_account);

		mNormalTabBtn = (Button) findViewById(R.id.normal_login_tab);
		mNormalTabBtn.setOnClickListener(this);
		mPhoneTabBtn = (Button) findViewById(R.id.phone_login_tab);
		mPhoneTabBtn.setOnClickListener(this);

		mPhoneFrame = (ScrollView) findViewById(R.id.phone_frame);
		mNormalFrame = (ScrollView) findViewById(R.id.normal_frame);

		mWorkLayout = (LinearLayout) findViewById(R.id.worklayout);
		mNormalTipLayout = (LinearLayout) findViewById(R.id.normal_tip);
		mErrorText = (TextView) findViewById(R.id.error_text);
		mUsernameTxt = (EditText) findViewById(R.id.username);
		// The activity is the TextWatcher for all six fields, and afterTextChanged tells them
		// apart by the identity of their Editable; the verify-code fields get no focus listener.
		mUsernameTxt.addTextChangedListener(this);
		mUsernameTxt.setOnFocusChangeListener(this);
		mPasswordTxt = (EditText) findViewById(R.id.password);
		// Only the normal-tab password field has long-click turned off.
		mPasswordTxt.setLongClickable(false);
		mPasswordTxt.addTextChangedListener(this);
		mPasswordTxt.setOnFocusChangeListener(this);
		mVerifyCodeTxt = (EditText) findViewById(R.id.verifycode);
		mVerifyCodeTxt.addTextChangedListener(this);
		mVerifyCodeImg = (ImageView) findViewById(R.id.verifycodeImg);
		mClearBtn = (Button) findViewById(R.id.clear_password);
		mClearBtn.setOnClickListener(this);
		mClearUsernameBtn = (Button) findViewById(R.id.clear_username);
		mClearUsernameBtn.setOnClickListener(this);
		mUsernameLayout = (LinearLayout) findViewById(R.id.username_layout);
		mPasswordLayout = (LinearLayout) findViewById(R.id.password_layout);
		mVeridyCodeLayout = (LinearLayout) findViewById(R.id.verifycode_layout);
		mChangeBtn = (Button) findViewById(R.id.change_verifycode);
		mChangeBtn.setOnClickListener(this);
		mForgetPasswordBtn = (Button) findViewById(R.id.forget_password);
		mForgetPasswordBtn.setOnClickListener(this);
		mLoginText = (TextView) findViewById(R.id.login_text);
		mLoginBtn = (RelativeLayout) findViewById(R.id.login);
		mLoginBtn.setOnClickListener(this);
		mLoading = (ImageView) findViewById(R.id.loading);
		// The spinners' backgrounds must be AnimationDrawables in the layout; otherwise this cast
		// throws, and onCreate's catch closes the screen.
		mLoadingDrawable = (AnimationDrawable) mLoading.getBackground();
		mVerifyCodeLoading = (ImageView) findViewById(R.id.verify_loading);
		mVerifyCodeLoadingDrawable = (AnimationDrawable) mVerifyCodeLoading
				.getBackground();

		mNormalDisplayAccount = (LinearLayout) findViewById(R.id.sapi_login_display_account_list_normal);
		mNormalShowAccount = (Button) findViewById(R.id.sapi_login_show_display_normal_account);
		mNormalShowAccount.setOnClickListener(this);
		mPhoneWorkLayout = (LinearLayout) findViewById(R.id.phone_worklayout);
		mPhoneTipLayout = (LinearLayout) findViewById(R.id.phone_tip);
		mPhoneErrorText = (TextView) findViewById(R.id.phone_error_text);
		mPhoneTxt = (EditText) findViewById(R.id.phone);
		mPhoneTxt.addTextChangedListener(this);
		mPhoneTxt.setOnFocusChangeListener(this);
		mPhonePasswordTxt = (EditText) findViewById(R.id.phone_password);
		mPhonePasswordTxt.addTextChangedListener(this);
		mPhonePasswordTxt.setOnFocusChangeListener(this);
		mPhoneVerifyCodeTxt = (EditText) findViewById(R.id.phone_verifycode);
		mPhoneVerifyCodeTxt.addTextChangedListener(this);
		mPhoneVerifyCodeImg = (ImageView) findViewById(R.id.phone_verifycodeImg);
		mPhoneClearBtn = (Button) findViewById(R.id.phone_clear_password);
		mPhoneClearBtn.setOnClickListener(this);
		mPhoneClearPhoneBtn = (Button) findViewById(R.id.clear_phone);
		mPhoneClearPhoneBtn.setOnClickListener(this);
		mPhoneLayout = (LinearLayout) findViewById(R.id.phone_layout);
		mPhonePasswordLayout = (LinearLayout) findViewById(R.id.phone_password_layout);
		mPhoneVeridyCodeLayout = (LinearLayout) findViewById(R.id.phone_verifycode_layout);
		mPhoneChangeBtn = (Button) findViewById(R.id.phone_change_verifycode);
		mPhoneChangeBtn.setOnClickListener(this);
		mPhoneForgetPasswordBtn = (Button) findViewById(R.id.phone_forget_password);
		mPhoneForgetPasswordBtn.setOnClickListener(this);
		mPhoneLoginText = (TextView) findViewById(R.id.phone_login_text);
		mPhoneLoginBtn = (RelativeLayout) findViewById(R.id.phone_login);
		mPhoneLoginBtn.setOnClickListener(this);
		mPhoneLoading = (ImageView) findViewById(R.id.phone_loading);
		mPhoneLoadingDrawable = (AnimationDrawable) mPhoneLoading
				.getBackground();
		mPhoneVerifyCodeLoading = (ImageView) findViewById(R.id.phone_verify_loading);
		mPhoneVerifyCodeLoadingDrawable = (AnimationDrawable) mPhoneVerifyCodeLoading
				.getBackground();
		mPhoneDisplayAccount = (LinearLayout) findViewById(R.id.sapi_login_display_account_list_phone);
		mPhoneShowAccount = (Button) findViewById(R.id.sapi_login_show_display_phone_account);
		mPhoneShowAccount.setOnClickListener(this);
		
		mPhoneDynamicLinkTxt = (TextView) findViewById(R.id.sapi_login_tv_dynamic_link);
		mPhoneDynamicLinkTxt.setOnClickListener(this);

		// 设置默认值
		setupTab();
		// 设置错误信息和验证按钮的默认值
		setupErrorText(true, false, 0);
		// Starting state for both tabs: no banner, no verify row (which also nulls both tokens)
		// and no spinners; the login buttons are enabled only if the fields already pass the
		// checks.
		setupErrorText(false, false, 0);
		setupVerifyCode(true, false);
		setupVerifyCode(false, false);
		setupLoading(true, false);
		setupLoading(false, false);
		// 设置登录按钮可用状态
		checkBtnEnable();
		checkPhoneBtnEnable();
		// 设置验证码加载
		setupVerifyCodeLoading(true, false);
		setupVerifyCodeLoading(false, false);

	}

	/**
	 * 设置Tab
	 */
	private void setupTab() {
		
		// Collapsing the lists first keeps a list from staying open on the tab being hidden;
		// switching tabs clears no fields or errors.
		resetDisplayList();
		
		if (mCurrentTab == TAB_NORMAL) {
			mNormalTabBtn.setSelected(true);
			mPhoneTabBtn.setSelected(false);
			mNormalFrame.setVisibility(View.VISIBLE);
			mPhoneFrame.setVisibility(View.INVISIBLE);
		} else {
			mNormalTabBtn.setSelected(false);
			mPhoneTabBtn.setSelected(true);
			mNormalFrame.setVisibility(View.INVISIBLE);
			mPhoneFrame.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 设置登录状态
	 *
	 * @param isLogining
	 */
	private void setupLogining(boolean isNormal, boolean isLogining) {
		// mIsLogining is shared, so while either tab logs in both tab buttons are disabled and the
		// user cannot switch tabs mid-request. Finishing re-enables the fields and buttons but
		// does not restore focus or re-run checkBtnEnable.
		mIsLogining = isLogining;
		if (isNormal) {
			if (isLogining) {
				mUsernameTxt.setEnabled(false);
				mPasswordTxt.setEnabled(false);
				mVerifyCodeTxt.setEnabled(false);
				setupLoading(true, true);
				mLoginBtn.setEnabled(false);
				mLoginText.setText(R.string.sapi_logining);
				mChangeBtn.setEnabled(false);
				mPhoneTabBtn.setEnabled(false);
				mNormalTabBtn.setEnabled(false);
				mPasswordTxt.clearFocus();
				mVerifyCodeTxt.clearFocus();
				mUsernameTxt.clearFocus();
			} else {
				mUsernameTxt.setEnabled(true);
				mPasswordTxt.setEnabled(true);
				mVerifyCodeTxt.setEnabled(true);
				setupLoading(true, false);
				mLoginBtn.setEnabled(true);
				mLoginText.setText(R.string.sapi_login);
				mChangeBtn.setEnabled(true);
				mPhoneTabBtn.setEnabled(true);
				mNormalTabBtn.setEnabled(true);
			}
		} else {
			if (isLogining) {
				mPhoneTxt.setEnabled(false);
				mPhonePasswordTxt.setEnabled(false);
				mPhoneVerifyCodeTxt.setEnabled(false);
				setupLoading(false, true);
				mPhoneLoginBtn.setEnabled(false);
				mPhoneLoginText.setText(R.string.sapi_logining);
				mPhoneChangeBtn.setEnabled(false);
				mPhoneTabBtn.setEnabled(false);
				mNormalTabBtn.setEnabled(false);
				mPhonePasswordTxt.clearFocus();
				mPhoneVerifyCodeTxt.clearFocus();
				mPhoneTxt.clearFocus();
			} else {
				mPhoneTxt.setEnabled(true);
				mPhonePasswordTxt.setEnabled(true);
				mPhoneVerifyCodeTxt.setEnabled(true);
				setupLoading(false, false);
				mPhoneLoginBtn.setEnabled(true);
				mPhoneLoginText.setText(R.string.sapi_login);
				mPhoneChangeBtn.setEnabled(true);
				mPhoneTabBtn.setEnabled(true);
				mNormalTabBtn.setEnabled(true);
			}
		}
	}

	/**
	 * 加载动画
	 *
	 * @param show
	 */
	private void setupLoading(boolean isNormal, boolean show) {
		// The hidden spinner is INVISIBLE, which keeps its place in the layout, and its animation
		// is stopped as well as hidden.
		if (isNormal) {
			if (show) {
				mLoading.setVisibility(View.VISIBLE);
				mLoadingDrawable.start();
			} else {
				mLoading.setVisibility(View.INVISIBLE);
				mLoadingDrawable.stop();
			}
		} else {
			if (show) {
				mPhoneLoading.setVisibility(View.VISIBLE);
				mPhoneLoadingDrawable.start();
			} else {
				mPhoneLoading.setVisibility(View.INVISIBLE);
				mPhoneLoadingDrawable.stop();
			}
		}
	}

	/*
	 * 设置错误信息
	 */
	private void setupErrorText(boolean isNormal, boolean show, int res) {
		// While the banner shows, the work layout's top margin is 0; when it hides, the margin
		// comes back from sapi_margin_top. Callers pass res 0 only with show false, where res is
		// not read. Any Throwable, including a failed LayoutParams cast, is printed and ignored.
		try {
			if (isNormal) {
				if (show) {
					mNormalTipLayout.setVisibility(View.VISIBLE);
					mErrorText.setText(res);
					LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) mWorkLayout
							.getLayoutParams();
					llp.topMargin = 0;
					mWorkLayout.setLayoutParams(llp);
				} else {
					mNormalTipLayout.setVisibility(View.GONE);
					mErrorText.setText(null);
					LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) mWorkLayout
							.getLayoutParams();
					llp.topMargin = (int) getResources().getDimension(
							R.dimen.sapi_margin_top);
					mWorkLayout.setLayoutParams(llp);
				}
				mNormalTipLayout.invalidate();
				mWorkLayout.invalidate();
			} else {
				if (show) {
					mPhoneTipLayout.setVisibility(View.VISIBLE);
					mPhoneErrorText.setText(res);
					LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) mPhoneWorkLayout
							.getLayoutParams();
					llp.topMargin = 0;
					mPhoneWorkLayout.setLayoutParams(llp);
				} else {
					mPhoneTipLayout.setVisibility(View.GONE);
					mPhoneErrorText.setText(null);
					LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) mPhoneWorkLayout
							.getLayoutParams();
					llp.topMargin = (int) getResources().getDimension(
							R.dimen.sapi_margin_top);
					mPhoneWorkLayout.setLayoutParams(llp);
				}
				mPhoneTipLayout.invalidate();
				mPhoneWorkLayout.invalidate();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置验证码输入框
	 *
	 * @param isNormal
	 * @param show
	 */
	private void setupVerifyCode(boolean isNormal, boolean show) {
		// Hiding the row also nulls that tab's token, so the next login sends no verify code;
		// showing it moves the password row's border from the bottom style to the middle style.
		if (isNormal) {
			if (show) {
				mVeridyCodeLayout.setVisibility(View.VISIBLE);
				mPasswordLayout
						.setBackgroundResource(R.drawable.sapi_input_middle);
			} else {
				mVcodeStr = null;
				mVeridyCodeLayout.setVisibility(View.GONE);
				mPasswordLayout
						.setBackgroundResource(R.drawable.sapi_input_under);
			}
		} else {
			if (show) {
				mPhoneVeridyCodeLayout.setVisibility(View.VISIBLE);
				mPhonePasswordLayout
						.setBackgroundResource(R.drawable.sapi_input_middle);
			} else {
				mPhoneVcodeStr = null;
				mPhoneVeridyCodeLayout.setVisibility(View.GONE);
				mPhonePasswordLayout
						.setBackgroundResource(R.drawable.sapi_input_under);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back while a login or image request is pending cancels the SDK request, resets the
			// current tab's login UI and consumes the key; otherwise the default handling runs.
			if (mIsLogining || mIsGettingVerify) {
				SapiHelper.getInstance().cancelRequest();
				setupLogining(mCurrentTab == TAB_NORMAL, false);
				handled = true;
			}
		}
		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Both banners are reset, for each tab, when the activity is destroyed.
		setupErrorText(true, false, 0);
		setupErrorText(false, false, 0);
	}

	@Override
	protected void onLeftBtnClick() {
		// 点击取消以后结束Activity
		super.onLeftBtnClick();
		finish();
	}

	@Override
	protected void onRightBtnClick() {
		super.onRightBtnClick();
		// 进入注册Activity
		Intent intent = new Intent(LoginActivity.this, RegistActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// RegistActivity runs for a result; on RESULT_OK onActivityResult forwards its account
		// fields and closes this screen.
		startActivityForResult(intent, REQUEST_REGIST);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		/* 正常登录 */
		if (v.getId() == R.id.normal_login_tab) {
			// Tab buttons only switch the visible frame; each tab keeps its own typed text, banner
			// and verify row.
			mCurrentTab = TAB_NORMAL;
			setupTab();
		} else if (v.getId() == R.id.phone_login_tab) {
			mCurrentTab = TAB_PHONE;
			setupTab();
		}
		/* 登录按钮 */
		else if (v.getId() == R.id.login) {
			login();
		}
		/* 手机登录 */
		else if (v.getId() == R.id.phone_login) {
			phoneLogin();
		}
		/* 清除密码按钮(正常) */
		else if (v.getId() == R.id.clear_password) {
			mPasswordTxt.setText("");
		}
		/* 清除密码按钮(手机) */
		else if (v.getId() == R.id.phone_clear_password) {
			mPhonePasswordTxt.setText("");
		}
		/* 清除用户名按钮(普通) */
		else if (v.getId() == R.id.clear_username) {
			mUsernameTxt.setText("");
		}
		/* 清除手机号码按钮(手机) */
		else if (v.getId() == R.id.clear_phone) {
			mPhoneTxt.setText("");
		}
		/* 更换验证码(普通) */
		else if (v.getId() == R.id.change_verifycode) {
			// "Change" requests a new image with the stored token exactly as held; it is null
			// until a result code 6 or 257 has set it.
			getVerifyCode(true, mVcodeStr);
		}
		/* 更换验证码(手机) */
		else if (v.getId() == R.id.phone_change_verifycode) {
			getVerifyCode(false, mPhoneVcodeStr);
		}
		/* 忘记密码 */
		else if (v.getId() == R.id.forget_password) {
			// Both forget-password buttons open ForgetPwdActivity with the same "url" extra.
			Intent intent = new Intent(LoginActivity.this,
					ForgetPwdActivity.class);
			intent.putExtra("url",
					"http://wappass.baidu.com/passport/getpass?adapter=apps");
			startActivity(intent);
		}
		/* 忘记密码(手机) */
		else if (v.getId() == R.id.phone_forget_password) {
			Intent intent = new Intent(LoginActivity.this,
					ForgetPwdActivity.class);
			intent.putExtra("url",
					"http://wappass.baidu.com/passport/getpass?adapter=apps");
			startActivity(intent);
		}
		/* 点击动态登录 */
		else if (v.getId() == R.id.sapi_login_tv_dynamic_link) {
			// The dynamic-login screen gets whatever is typed in the phone field under the "phone"
			// extra.
			Intent intent = new Intent(LoginActivity.this,
					DynamicLoginActivity.class);
			intent.putExtra("phone",
					mPhoneTxt.getText().toString());
			startActivity(intent);
		}
		/* 展示普通历史帐号 */
		else if (v.getId() == R.id.sapi_login_show_display_normal_account) {
			// Toggles the normal-tab list and swaps the arrow drawable to match.
			if (mNormalDisplayAccount.getVisibility() == View.VISIBLE) {
				mNormalDisplayAccount.setVisibility(View.GONE);
				mNormalShowAccount
						.setBackgroundResource(R.drawable.sapi_login_left_arrow);
			} else {
				mNormalDisplayAccount.setVisibility(View.VISIBLE);
				mNormalShowAccount
						.setBackgroundResource(R.drawable.sapi_login_down_arrow);
			}
		}
		/* 展示手机历史帐号 */
		else if (v.getId() == R.id.sapi_login_show_display_phone_account) {
			if (mPhoneDisplayAccount.getVisibility() == View.VISIBLE) {
				mPhoneDisplayAccount.setVisibility(View.GONE);
				mPhoneShowAccount
						.setBackgroundResource(R.drawable.sapi_login_left_arrow);
			} else {
				mPhoneDisplayAccount.setVisibility(View.VISIBLE);
				mPhoneShowAccount
						.setBackgroundResource(R.drawable.sapi_login_down_arrow);
			}
		}

	}

	/**
	 * 登录
	 */
	private void login() {
		// Collapses the lists, reads the fields and takes the token held for this tab.
		resetDisplayList();
		String username = mUsernameTxt.getEditableText().toString();
		String password = mPasswordTxt.getEditableText().toString();
		String verifyCode = mVerifyCodeTxt.getEditableText().toString();
		String vcodeStr = mVcodeStr;
		boolean isAvailableName = true;

		// Only a username that passes Utils.isValid and contains '@' is checked as an email.
		// Example: "a@b" failing Utils.isValidEmail gives result code 1 through the handler, the
		// same path as a server format error; "tom" skips the email check.
		isAvailableName = (Utils.isValid(username) && username.contains("@") && !Utils
				.isValidEmail(username)) ? false : true;

		if (!isAvailableName) { // 邮箱格式有误
			mHandler.sendMessage(mHandler.obtainMessage(MSG_LOGIN_CALL_BACK,
					TAB_NORMAL, 1, null));
		} else {

			// A pending request is cancelled, and the new callback replaces mLoginCallBack, so the
			// old request's result would be dropped anyway.
			if (mIsLogining) {
				SapiHelper.getInstance().cancelRequest();
			}
			mLoginCallBack = new LoginCallBack(true);
			// Differs from phoneLogin only in the second argument (false here, true there), the
			// fields read and the stored account passed. The verify code is sent only together
			// with a token; without one both are null even if the field has text.
			boolean success = SapiHelper.getInstance().login(
					mLoginCallBack,
					false,
					username,
					password,
					Utils.isValid(vcodeStr) ? vcodeStr : null,
					Utils.isValid(vcodeStr) ? verifyCode : null,
					false,
					currentNormalDisplayAccount
					);
			// The UI switches to the logging-in state only if SapiHelper accepted the request;
			// when it returns false the screen stays as it is.
			if (success) {
				setupErrorText(true, false, 0);
				clearLocate(true);
				setupLogining(true, true);
			}
		}
	}

	/**
	 * 手机登录
	 */
	private void phoneLogin() {
		resetDisplayList();
		String phone = mPhoneTxt.getEditableText().toString();
		String password = mPhonePasswordTxt.getEditableText().toString();
		String verifyCode = mPhoneVerifyCodeTxt.getEditableText().toString();
		String vcodeStr = mPhoneVcodeStr;
		boolean isValidPhone = true;

		// Same rule as login(): a phone entry is rejected locally only when it passes
		// Utils.isValid, contains '@' and fails Utils.isValidPhone; an entry without '@' goes to
		// the server unchecked.
		isValidPhone = (Utils.isValid(phone) && phone.contains("@") && !Utils
				.isValidPhone(phone)) ? false : true;

		if (!isValidPhone) { // 手机号格式有误
			// arg1 0 is not TAB_NORMAL, so the handler routes this format error to the phone tab.
			mHandler.sendMessage(mHandler.obtainMessage(MSG_LOGIN_CALL_BACK,
					0, 1, null));
		} else {

			if (mIsLogining) {
				SapiHelper.getInstance().cancelRequest();
			}
			mLoginCallBack = new LoginCallBack(false);
			boolean success = SapiHelper.getInstance().login(
					mLoginCallBack,
					true,
					phone,
					password,
					Utils.isValid(vcodeStr) ? vcodeStr : null,
					Utils.isValid(vcodeStr) ? verifyCode : null,
					false,
					currentPhoneDisplayAccount
					);
			if (success) {
				setupErrorText(false, false, 0);
				clearLocate(false);
				setupLogining(false, true);
				mPhoneTxt.clearFocus();
				mPhonePasswordTxt.clearFocus();
				mPhoneVerifyCodeTxt.clearFocus();
			}
		}
	}

	/**
	 * 获取验证码
	 *
	 * @param isNormal
	 * @param vcodeStr
	 */
	private void getVerifyCode(boolean isNormal, String vcodeStr) {
		// Cancels a pending image request, makes a new callback that supersedes the old one, and
		// starts the spinner only if SapiHelper accepted the request.
		if (mIsGettingVerify) {
			SapiHelper.getInstance().cancelRequest();
		}
		mVerifyCodeCallBack = new VerifyCodeCallBack(isNormal);
		boolean success = SapiHelper.getInstance().getVerifyImg(
				mVerifyCodeCallBack, vcodeStr);
		if (success) {
			setupVerifyCodeLoading(isNormal, true);
		}

	}

	/**
	 * 设置验证码过程中的加载
	 *
	 * @param isNormal
	 * @param loading
	 */
	private void setupVerifyCodeLoading(boolean isNormal, boolean loading) {
		// mIsGettingVerify follows the last call for either tab; while loading, the picture is
		// GONE and the spinner takes its place.
		mIsGettingVerify = loading;
		if (isNormal) {
			if (loading) {
				mVerifyCodeLoading.setVisibility(View.VISIBLE);
				mVerifyCodeLoadingDrawable.start();
				mVerifyCodeImg.setVisibility(View.GONE);
			} else {
				mVerifyCodeLoading.setVisibility(View.GONE);
				mVerifyCodeLoadingDrawable.stop();
				mVerifyCodeImg.setVisibility(View.VISIBLE);
			}
		} else {

			if (loading) {
				mPhoneVerifyCodeLoading.setVisibility(View.VISIBLE);
				mPhoneVerifyCodeLoadingDrawable.start();
				mPhoneVerifyCodeImg.setVisibility(View.GONE);
			} else {
				mPhoneVerifyCodeLoading.setVisibility(View.GONE);
				mPhoneVerifyCodeLoadingDrawable.stop();
				mPhoneVerifyCodeImg.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	// 用于实时验证输入内容的合法性
	@Override
	public void afterTextChanged(Editable s) {
		// Finds the edited field by comparing Editables. It strips spaces, updates that field's
		// clear button and rechecks its tab's login button. setText inside kickWhiteSpace
		// re-enters this method with the cleaned text, and since that pass finds no space it
		// stops. Example: typing "ab c" leads to one nested pass that sees "abc". Any Throwable is
		// printed.
		try {
			String passwordText = "";
			String usernameText = "";
			String phoneText = "";
			if (s == mUsernameTxt.getEditableText()) {
				kickWhiteSpace(mUsernameTxt, s);
				usernameText = s != null ? s.toString() : "";
				// A clear button shows only while its field has focus and the trimmed text is not
				// empty.
				mClearUsernameBtn
						.setVisibility(mUsernameTxt.isFocused()
								&& usernameText.trim().length() > 0 ? View.VISIBLE
								: View.GONE);
				checkBtnEnable();
			} else if (s == mPasswordTxt.getEditableText()) {
				kickWhiteSpace(mPasswordTxt, s);
				// The outer call still holds the original Editable with spaces, so the password
				// text has them removed before its length is measured.
				passwordText = s != null ? s.toString().replace(" ", "") : "";
				mClearBtn.setVisibility(mPasswordTxt.isFocused()
						&& passwordText.trim().length() > 0 ? View.VISIBLE
						: View.GONE);
				checkBtnEnable();
			} else if (s == mVerifyCodeTxt.getEditableText()) {
				kickWhiteSpace(mVerifyCodeTxt, s);
				checkBtnEnable();
			} else if (s == mPhoneTxt.getEditableText()) {
				kickWhiteSpace(mPhoneTxt, s);
				phoneText = s != null ? s.toString() : "";
				mPhoneClearPhoneBtn
						.setVisibility(mPhoneTxt.isFocused()
								&& phoneText.trim().length() > 0 ? View.VISIBLE
								: View.GONE);
				checkPhoneBtnEnable();
			} else if (s == mPhonePasswordTxt.getEditableText()) {
				kickWhiteSpace(mPhonePasswordTxt, s);
				String phonePasswordText = s != null ? s.toString() : "";
				mPhoneClearBtn
						.setVisibility(mPhonePasswordTxt.isFocused()
								&& phonePasswordText.trim().length() > 0 ? View.VISIBLE
								: View.GONE);
				checkPhoneBtnEnable();
			} else if (s == mPhoneVerifyCodeTxt.getEditableText()) {
				kickWhiteSpace(mPhoneVerifyCodeTxt, s);
				checkPhoneBtnEnable();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 将光标移到文本末尾
	 *
	 * @param e
	 */
	private void moveToTail(EditText e) {
		if (e != null) {
			String text = e.getEditableText().toString();
			if (text.length() > 0) {
				e.setSelection(text.length());
			}
		}
	}

	/**
	 * 去除空格
	 *
	 * @param e
	 * @param s
	 */
	private void kickWhiteSpace(EditText e, Editable s) {
		// Removes every ASCII space character, but not tabs or other whitespace, then puts the
		// cursor back using its position from before removal.
		String text = s != null ? s.toString() : "";
		if (text.contains(" ")) {
			int pos = e.getSelectionStart();
			text = text.replace(" ", "");
			e.setText(text);
			// Example: "abcd" with a space typed at index 2 becomes "ab cd" with pos 3, is cleaned
			// to "abcd" (length 4), and the cursor goes to 2, right after "ab". A trailing space
			// gives pos past the new end, so the cursor goes to the end. For pos 0 or 1 the cursor
			// is left where setText puts it.
			if (pos > 1) {
				if (pos > text.length()) {
					e.setSelection(text.length());
				} else {
					e.setSelection(pos - 1);
				}
			}
		}
	}

	/**
	 * 设置登录按钮可用状态
	 */
	private void checkBtnEnable() {
		// The button is enabled when the username passes Utils.isValid, the password passes
		// Utils.isValidPassword, and either the verify row is GONE or the code passes
		// Utils.isValid. The test is for GONE, so only a row hidden by setupVerifyCode waives the
		// code.
		String username = mUsernameTxt.getEditableText().toString();
		String password = mPasswordTxt.getEditableText().toString();
		String verifyCode = mVerifyCodeTxt.getEditableText().toString();
		int verifyVisibility = mVeridyCodeLayout.getVisibility();
		if (Utils.isValid(username)
				&& Utils.isValidPassword(password)
				&& (verifyVisibility == View.GONE || Utils
						.isValid(verifyCode))) {
			mLoginBtn.setEnabled(true);
		} else {
			mLoginBtn.setEnabled(false);
		}
	}

	/**
	 * 设置手机登录按钮可用状态
	 */
	private void checkPhoneBtnEnable() {
		String phone = mPhoneTxt.getEditableText().toString();
		String password = mPhonePasswordTxt.getEditableText().toString();
		String verifyCode = mPhoneVerifyCodeTxt.getEditableText().toString();
		int verifyVisibility = mPhoneVeridyCodeLayout.getVisibility();
		if (Utils.isValid(phone)
				&& Utils.isValidPassword(password)
				&& (verifyVisibility == View.GONE || Utils
						.isValid(verifyCode))) {
			mPhoneLoginBtn.setEnabled(true);
		} else {
			mPhoneLoginBtn.setEnabled(false);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// 此处修改用的用户名和密码的删除按钮的显示与隐藏
		if (v.getId() == R.id.username) {
			if (hasFocus) {
				String username = mUsernameTxt.getEditableText() != null ? mUsernameTxt
						.getEditableText().toString() : "";
				mClearUsernameBtn.setVisibility(username.length() > 0 ? View.VISIBLE
						: View.GONE);
			} else {
				mClearUsernameBtn.setVisibility(View.GONE);
			}
		} else if (v.getId() == R.id.password) {
			if (hasFocus) {
				String password = mPasswordTxt.getEditableText() != null ? mPasswordTxt
						.getEditableText().toString() : "";
				mClearBtn.setVisibility(password.length() > 0 ? View.VISIBLE : View.GONE);
			} else {
				mClearBtn.setVisibility(View.GONE);
			}
		} else if (v.getId() == R.id.phone) {
			if (hasFocus) {
				String phone = mPhoneTxt.getEditableText() != null ? mPhoneTxt
						.getEditableText().toString() : "";
				mPhoneClearPhoneBtn.setVisibility(phone.length() > 0 ? View.VISIBLE
						: View.INVISIBLE);
			} else {
				mPhoneClearPhoneBtn.setVisibility(View.INVISIBLE);
			}
		} else if (v.getId() == R.id.phone_password) {
			if (hasFocus) {
				String phonePassword = mPhonePasswordTxt.getEditableText() != null ? mPhonePasswordTxt
						.getEditableText().toString() : "";
				mPhoneClearBtn.setVisibility(phonePassword.length() > 0 ? View.VISIBLE
						: View.INVISIBLE);
			} else {
				mPhoneClearBtn.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * 用于处理跳转过去的Activity的回调
	 *
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any exception, such as a null data intent, is printed and leaves the screen open.
		try {
			if (requestCode == REQUEST_FILL_UNAME) {
				switch (resultCode) {
				// FillUname OK: username and tokens come from the returned extras; uid, email,
				// auth and weakpass come from the stored response; the password comes from the
				// current tab's field. Nothing happens unless a response was kept.
				case RESULT_OK:
					if (mLoginResponse != null) {
						Bundle b = data.getExtras();
						// 处理回调信息
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString(KEY_USERNAME,
								b.getString(KEY_USERNAME));
						if (mCurrentTab == TAB_NORMAL) {
							bundle.putString(KEY_PASSWORD, mPasswordTxt
									.getEditableText().toString());
						} else {
							bundle.putString(KEY_PASSWORD, mPhonePasswordTxt
									.getEditableText().toString());
						}
						bundle.putString(KEY_UID, mLoginResponse.mUid);
						bundle.putString(KEY_BDUSS, b.getString(KEY_BDUSS));
						bundle.putString(KEY_EMAIL, mLoginResponse.mEmail);
						bundle.putString(KEY_PTOKEN, b.getString(KEY_PTOKEN));
						bundle.putString(KEY_STOKEN, b.getString(KEY_STOKEN));
						bundle.putString(KEY_AUTH, mLoginResponse.mAuth);
						bundle.putString(KEY_WEAKPASS,
								String.valueOf(mLoginResponse.mWeakPass));
						intent.putExtras(bundle);
						setResult(RESULT_OK, intent);
						LoginHelper.getInstance(LoginActivity.this)
								.handleLoginInfo(b.getString(KEY_BDUSS),
										b.getString(KEY_PTOKEN),
										b.getString(KEY_STOKEN),
										b.getString(KEY_USERNAME),
										mLoginResponse.mUid);
						finish();
					}
					break;

				// FillUname cancelled: the result is still RESULT_OK, built from the original
				// response's tokens, and LoginHelper gets an empty username.
				case RESULT_CANCELED:
					if (mLoginResponse != null) {
						// 处理回调信息
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						if (mCurrentTab == TAB_NORMAL) {
							bundle.putString(KEY_PASSWORD, mPasswordTxt
									.getEditableText().toString());
						} else {
							bundle.putString(KEY_PASSWORD, mPhonePasswordTxt
									.getEditableText().toString());
						}
						bundle.putString(KEY_UID, mLoginResponse.mUid);
						bundle.putString(KEY_BDUSS, mLoginResponse.mBduss);
						bundle.putString(KEY_EMAIL, mLoginResponse.mEmail);
						bundle.putString(KEY_PTOKEN, mLoginResponse.mPtoken);
						bundle.putString(KEY_STOKEN, mLoginResponse.mStoken);
						bundle.putString(KEY_AUTH, mLoginResponse.mAuth);
						bundle.putString(KEY_WEAKPASS,
								String.valueOf(mLoginResponse.mWeakPass));
						intent.putExtras(bundle);
						setResult(RESULT_OK, intent);
						LoginHelper.getInstance(LoginActivity.this)
								.handleLoginInfo(mLoginResponse.mBduss,
										mLoginResponse.mPtoken,
										mLoginResponse.mStoken, "",
										mLoginResponse.mUid);
						finish();
					}
					break;
				}
			} else if (requestCode == REQUEST_REGIST) {
				// Registration: a non-OK result keeps this screen open. OK forwards username,
				// password and the three tokens, with uid, email, auth and weakpass set to null,
				// and does not call LoginHelper.
				if (resultCode != RESULT_OK) {
					return;
				}
				Bundle b = data.getExtras();
				String username = b.getString(KEY_USERNAME);
				String password = b.getString(KEY_PASSWORD);
				String bduss = b.getString(KEY_BDUSS);
				String ptoken = b.getString(KEY_PTOKEN);
				String stoken = b.getString(KEY_STOKEN);
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString(KEY_USERNAME, username);
				bundle.putString(KEY_PASSWORD, password);
				bundle.putString(KEY_UID, null);
				bundle.putString(KEY_BDUSS, bduss);
				bundle.putString(KEY_EMAIL, null);
				bundle.putString(KEY_PTOKEN, ptoken);
				bundle.putString(KEY_STOKEN, stoken);
				bundle.putString(KEY_AUTH, null);
				bundle.putString(KEY_WEAKPASS, null);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only collapses both lists and resets their arrows; the rows stay in place.
	 */
	private void resetDisplayList() {
		mNormalShowAccount
			.setBackgroundResource(R.drawable.sapi_login_left_arrow);
		mNormalDisplayAccount.setVisibility(View.GONE);
		mPhoneShowAccount
			.setBackgroundResource(R.drawable.sapi_login_left_arrow);
		mPhoneDisplayAccount.setVisibility(View.GONE);	
	}
	
	/**
	 * Starts one asynchronous query per AccountType; each listener appends rows to its list
	 * without removing existing ones and leaves the list hidden. It is called only from onCreate.
	 */
	private void updateDisplayList() {
		
		resetDisplayList();
		
		AccountAPI.getInstance(LoginActivity.this).asyncGetAccounts(
				new LocalAccountsListener(){

					@Override
					public void getResult(List<DisplayAccount> accounts) {
						// The row index goes to createSingleAccountItem to alternate the row
						// shades; the result list is used without a null check.
						for (int i = 0; i < accounts.size(); i++) {
							mNormalDisplayAccount.addView(createSingleAccountItem(i, accounts.get(i)));
						}
						mNormalDisplayAccount.invalidate();
						mWorkLayout.invalidate();
						mNormalDisplayAccount.setVisibility(View.GONE);
					}

					@Override
					public void getResult(boolean isSuccess) {
					}
					
				},
				AccountType.NORMAL
		);
		AccountAPI.getInstance(LoginActivity.this).asyncGetAccounts(
				new LocalAccountsListener(){

					@Override
					public void getResult(List<DisplayAccount> accounts) {
						for (int i = 0; i < accounts.size(); i++) {
							mPhoneDisplayAccount.addView(createSingleAccountItem(i, accounts.get(i)));
						}
						mPhoneDisplayAccount.invalidate();
						mWorkLayout.invalidate();
						mPhoneDisplayAccount.setVisibility(View.GONE);
					}

					@Override
					public void getResult(boolean isSuccess) {
					}
					
				},
				AccountType.PHONE
		);
	}
	
	/**
	 * Inflates one row with no parent. The row's clear button opens the inherited tips dialog to
	 * confirm deletion, and tapping the row fills its tab's fields. Shades alternate by the index
	 * at creation, so after a deletion the remaining rows keep their original shades.
	 */
	private View createSingleAccountItem(final int loc, final DisplayAccount account) {
		final View view = getLayoutInflater().inflate(R.layout.layout_sapi_login_display_account_items, null);
		TextView accountNameText = (TextView)view.findViewById(R.id.sapi_login_display_account_item_text);
		accountNameText.setText(account.getAccountName());
		ImageButton accountClearIB = 
				(ImageButton)view.findViewById(R.id.sapi_login_display_account_item_clear);
		accountClearIB.setOnClickListener(
			new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					
					// The dialog's two buttons get new listeners each time, so they always act on
					// the row that opened it.
					setTipsDialogTitle(R.string.sapi_login_dialog_delete_account_title);
					setTipsDialogMessage(getString(R.string.sapi_login_dialog_delete_account_message, account.getAccountName()));
					getTipsDialogLeftButton().setText(R.string.sapi_login_dialog_delete_account_btn_cancel);
					getTipsDialogRightButton().setText(R.string.sapi_login_dialog_delete_account_btn_ok);
					getTipsDialogLeftButton().setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							tipsDialog.dismiss();
						}
					});
					getTipsDialogRightButton().setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							(account.getAccountType() == AccountType.PHONE ? mPhoneDisplayAccount : mNormalDisplayAccount).removeView(view);
							tipsDialog.dismiss();
							AccountAPI.getInstance(LoginActivity.this).asyncDeleteSingleItem(
									new LocalAccountsListener(){

										@Override
										public void getResult(
												List<DisplayAccount> accounts) {
											
										}

										@Override
										public void getResult(boolean isSuccess) {
										}
										
									}, account.getAccountType(), account.getAccountName()
							);
							resetDisplayList();
							
						}
					});
					tipsDialog.show();
				}
				
			});
		view.setOnClickListener(
				new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// Setting the text fires afterTextChanged, which refreshes the login
						// button. The account is remembered for the next login on its tab. A type
						// that is neither NORMAL nor PHONE only collapses the lists.
						if (account.getAccountType() == AccountType.NORMAL){
							mUsernameTxt.setText(account.getAccountName());
							mPasswordTxt.setText(account.getDisplayPassword());
							currentNormalDisplayAccount = account;
						} else if (account.getAccountType() == AccountType.PHONE) {
							mPhoneTxt.setText(account.getAccountName());
							mPhonePasswordTxt.setText(account.getDisplayPassword());
							currentPhoneDisplayAccount = account;
						}
						mNormalShowAccount.setBackgroundResource(R.drawable.sapi_login_left_arrow);
						mPhoneShowAccount.setBackgroundResource(R.drawable.sapi_login_left_arrow);
						mNormalDisplayAccount.setVisibility(View.GONE);
						mPhoneDisplayAccount.setVisibility(View.GONE);
					}
					
				});
		// Even index gives the dark selector and odd gives the light one, e.g. rows 0, 1, 2 become
		// dark, light, dark.
		if (loc%2 == 0) {
			view.setBackgroundResource(R.drawable.sapi_login_account_item_dark_selector);
		} else {
			view.setBackgroundResource(R.drawable.sapi_login_account_item_light_selector);
		}
		return view;
	}

	/**
	 * 登录方法的回调函数
	 *
	 * @see {@link SapiCallBack}
	 */
	private class LoginCallBack implements SapiCallBack {
		/**
		 * Holds the tab as TAB_NORMAL or TAB_PHONE, so it can be passed straight as Message.arg1.
		 */
		private int mIsNormal = 0;

		public LoginCallBack(boolean isNormal) {
			mIsNormal = isNormal ? TAB_NORMAL : TAB_PHONE;
		}

		@Override
		public void onEvent(int resultCode, Object obj) {
			// Only the callback still stored in mLoginCallBack posts its result; one replaced by a
			// later login() drops it. Posting through mHandler moves the handling onto the main
			// thread.
			if (this == mLoginCallBack) {
				mHandler.sendMessage(mHandler.obtainMessage(
						MSG_LOGIN_CALL_BACK, mIsNormal, resultCode, obj));
			}
		}
	}

	/**
	 * 获取验证码方法的回调函数
	 *
	 * @see {@link SapiCallBack}
	 */
	private class VerifyCodeCallBack implements SapiCallBack {
		private int mIsNormal = 0;

		public VerifyCodeCallBack(boolean isNormal) {
			mIsNormal = isNormal ? TAB_NORMAL : TAB_PHONE;
		}

		@Override
		public void onEvent(int resultCode, Object obj) {
			// Same newest-only rule for image requests, checked against mVerifyCodeCallBack.
			if (this == mVerifyCodeCallBack) {
				mHandler.sendMessage(mHandler.obtainMessage(
						MSG_VERIFYCODE_CALL_BACK, mIsNormal, resultCode, obj));
			}
		}
	}

}
