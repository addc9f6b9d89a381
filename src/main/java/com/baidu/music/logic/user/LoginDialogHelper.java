/*
 * Shows login prompts and a close-only info dialog, and hands a confirmed login either to an
 * asynchronous token request on the account proxy or to LoginActivity. All show methods share one
 * static dialog and context, so each call replaces the previous one, and the shared listeners
 * always dismiss the latest dialog. Confirming with TingApplication.isBaiduSystem() true calls
 * getTokenAsync; otherwise LoginActivity starts, plainly or for a result. mTokenCallback stores a
 * non-empty bduss, sets isRejectToken and fires mLoginCallback once before clearing it. Callers
 * must set mBaiduAccountProxy and mLoginCallback before the user confirms if they want the proxy
 * path to report back.
 */
package com.baidu.music.logic.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.baidu.account.AccountProxy;
import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.sapi.LoginActivity;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

public class LoginDialogHelper {
	//collect 弹出对话框收藏时，处理结果
	public static final int REQUEST_FAV_CODE = 143;

	public interface LoginCallback{
		public void LoginSuccess();
		public void LoginFailed();
	}
	/**
	 * Set to true when the token callback receives an empty token and reset to false when it
	 * receives a non-empty one.
	 */
	static boolean isRejectToken = false;
	/**
	 * One-shot listener: mTokenCallback invokes it once and then nulls it, so it must be set again
	 * before each login attempt.
	 */
	public static LoginCallback mLoginCallback = null;
	/**
	 * Shared by every show method; whichever call ran last owns it, and both listeners dismiss it.
	 */
	private static Dialog dialog = null;
	private static Context mContext = null;
	public static AccountProxy mBaiduAccountProxy;
	private static View.OnClickListener mLoginCancelListenr = new View.OnClickListener() {
		public void onClick(View v) {
			dialog.dismiss();		
		}
	};
	/**
	 * Confirm handler for the plain dialogs; the non-proxy branch uses startActivity, so no result
	 * comes back to the caller.
	 */
	private static View.OnClickListener mLoginConfirmListenr = new View.OnClickListener(){
		public void onClick(View v) {
			if (TingApplication.isBaiduSystem()) {
				if (mBaiduAccountProxy != null) {
					// The token arrives later in mTokenCallback; the dialog is dismissed right
					// away without waiting for it.
					mBaiduAccountProxy.getTokenAsync("com.baidu", mTokenCallback);
				}
				dialog.dismiss();
			}else {
				Intent intent = new Intent(mContext, LoginActivity.class);
				mContext.startActivity(intent);
				dialog.dismiss();
			}
		}
	};
	// 收藏时弹出登录对话框中确定按钮监听
	private static View.OnClickListener mLoginConfirmResultListenr = new View.OnClickListener(){
		public void onClick(View v) {
			if (TingApplication.isBaiduSystem()) {
				if (mBaiduAccountProxy != null) {
					mBaiduAccountProxy.getTokenAsync("com.baidu", mTokenCallback);
				}
				dialog.dismiss();
			}else {
				Intent intent = new Intent(mContext, LoginActivity.class);
				// The Activity cast sits inside the try, so a non-Activity context throws
				// ClassCastException, which is printed, and the dialog is still dismissed.
				try {
					((Activity) mContext).startActivityForResult(intent, REQUEST_FAV_CODE);
				}catch (Exception e) {
					e.printStackTrace();
				}
				dialog.dismiss();
			}
		}
	};
	public static void showLoginDialog(Context context, String title, String text){
		mContext = context;
		dialog = DialogUtils.getMessageDialog(context, title, text, mLoginConfirmListenr, mLoginCancelListenr);
		if (dialog != null) {
			dialog.show();
		}

		
	}
	/**
	 * Same as the three-argument overload, but the title and message come from the login_tip and
	 * need_login string resources.
	 */
	public static void showLoginDialog(Context context) {
		mContext = context;
		dialog = DialogUtils.getMessageDialog(context, TingApplication.getAppContext().getString(R.string.login_tip),
				context.getString(R.string.need_login), mLoginConfirmListenr, mLoginCancelListenr);
		if (dialog != null) {
			dialog.show();
		}

	}
	
	/**
	 * 收藏对话框(登录或注册)
	 * @param context
	 */
	public static void showFavLoginDialog(Context context) {
		if (context != null) {
			mContext = context;
			dialog = DialogUtils.getMessageDialog(context, TingApplication.getAppContext().getString(R.string.login_tip),
					TingApplication.getAppContext().getString(R.string.login_for_fav), mLoginConfirmResultListenr, mLoginCancelListenr);
			// Casts context to Activity and skips show() while that Activity is finishing, so no
			// dialog is shown on a closing screen.
			if (!((Activity)context).isFinishing()) {
				dialog.show();
			}
		}
	}
	/**
	 * 弹出只有唯一关闭按钮的对话框
	 * 
	 * @param context
	 * @param title
	 * @param text
	 */
	public static void showTextAboutDialog(Context context, String title,
			String text) {
		if (context != null) {
			mContext = context;
			dialog = DialogUtils.getMessageOnlyCloseDialog(((Activity) context), title, text,
					mLoginCancelListenr);
			if (!((Activity) context).isFinishing()) {
				// posBottom repositions the close-only dialog before it is shown.
				DialogUtils.posBottom(mContext, dialog).show();
			}
		}
	}
	/**
	 * Like showLoginDialog, but confirming uses the result listener, so the caller's Activity
	 * receives REQUEST_FAV_CODE on return.
	 */
	public static void showLoginDialogForResult(Context context, String title, String text) {
		if (context != null) {
			mContext = context;
			dialog = DialogUtils.getMessageDialog(context, title, text, mLoginConfirmResultListenr, mLoginCancelListenr);
			dialog.show();
		}
	}
	// 获取token的回调，token为空表示被拒绝
	static AccountProxy.TokenCallback mTokenCallback = new AccountProxy.TokenCallback(){

		public void callBack(String bduss) {
			// A null or empty bduss counts as a rejected token and goes to the failure branch.
			if (!TextUtils.isEmpty(bduss)) {
				isRejectToken = false;
				// Saves the token in preferences before notifying the listener, so LoginSuccess
				// can already read it from there.
				PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
				pc.setUserBduss(bduss);
				if (mLoginCallback != null) {
					mLoginCallback.LoginSuccess();
					mLoginCallback = null;
				}
			}
			else {
				isRejectToken = true;
				if (mLoginCallback != null) {
					mLoginCallback.LoginFailed();
					mLoginCallback = null;
				}
			}
		}
	};

	
}
