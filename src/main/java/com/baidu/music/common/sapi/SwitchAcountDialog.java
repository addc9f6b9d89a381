/*
 * Shows a confirmation dialog before logout, reusing the offline-cache dialog layout. onCreate
 * binds four text views and fills them with the logout texts. Confirm calls the caller's
 * OnSubmitListener.onLogout and then closes the dialog; cancel only closes it. A deprecated login
 * variant would instead save account data taken from mExtraBundle and clear favourites.
 */
package com.baidu.music.common.sapi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.music.common.widget.BDBaseAlertDialog;
import com.baidu.music.logic.favorites.FavoriteController;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

public class SwitchAcountDialog extends BDBaseAlertDialog{
	
	private Context mContext;
	
	
	private Activity mAcitivity;
	
	public static final String LOGIN_OR_LOGOUT = "login_or_logout";
	
	public static final int LOGIN = 0;
	
	public static final int LOGOUT = 1;
	
	/**
	 * Callback for the confirm button; the dialog itself does not log out, so the listener must do
	 * it.
	 */
	public interface OnSubmitListener {

		public void onLogout();
	}

	private OnSubmitListener onSubmitListener;

	private Bundle mExtraBundle = null;
	
	/**
	 * Bundle keys for the bduss, ptoken, stoken, username and uid read by the login variant,
	 * matching the arguments of LoginHelper.saveLoginInfo.
	 */
	public static final String BDUSS = "bduss";
	public static final String PTOKEN = "ptoken";
	public static final String STOKEN = "stoken";
	public static final String USERNAME = "username";
	public static final String UID = "uid";

	TextView mTitleTextView;
	

	TextView mContentTextView;
	

	TextView mCommitTextView;


	TextView mCancelTextView;
	

	public SwitchAcountDialog(Context context, OnSubmitListener submitListener) {
		super(context);

		this.mContext = context;
		onSubmitListener = submitListener;

		// The cast requires the Context to be an Activity; any other Context throws
		// ClassCastException at construction.
		mAcitivity = (Activity)context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initView must run first, because initDetailView writes into the text views it looks up.
		initView();
		initDetailView();
	}

	private void initView(){
		// The four view ids looked up below come from this shared layout.
		setContentView(R.layout.ui_offline_cache_dialog);
		
		mTitleTextView = (TextView)findViewById(R.id.dialog_text_title);
		
		mContentTextView = (TextView)findViewById(R.id.dialog_text_message);
		
		mCommitTextView = (TextView)findViewById(R.id.dialog_text_save);
		
		mCancelTextView = (TextView)findViewById(R.id.dialog_text_cancel);
	}
	
	private void initDetailView(){
		// Only the logout texts and handlers are applied here.
		initLogoutView();
	}
	
	@Deprecated
	private void initLoginView(){
		//登录
		mTitleTextView.setText(TingApplication.getAppContext().getString(R.string.offline_cache_login_title));
		
		//是否使用用户（xxx）收藏的歌曲和未退出时下载的歌曲
		mContentTextView.setText(TingApplication.getAppContext().getString(R.string.offline_cache_login_text));
		
		//使用
		mCommitTextView.setText(TingApplication.getAppContext().getString(R.string.offline_cache_login_commit));
		
		//重新登录
		mCancelTextView.setText(TingApplication.getAppContext().getString(R.string.offline_cache_login_relogin));

		mCommitTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				String bduss = mExtraBundle.getString(BDUSS);
				String ptoken = mExtraBundle.getString(PTOKEN);
				String stoken = mExtraBundle.getString(STOKEN);
				String username = mExtraBundle.getString(USERNAME);
				String uid = mExtraBundle.getString(UID);
				
				LoginHelper.getInstance(mContext).saveLoginInfo(bduss, ptoken, stoken, username, uid, true);
				
				
				FavoriteController.clearUserFavoriteData(TingApplication.getAppContext());
				
				cancel();
			}
		});
		
		mCancelTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				
				LoginHelper.getInstance(mContext).showLoginView((Activity)mContext);
				cancel();
			}
		});
	}
	
	private void initLogoutView() {
		// 注销
		mTitleTextView.setText(TingApplication.getAppContext().getString(
                R.string.offline_cache_logout_title));

		mContentTextView.setText(TingApplication.getAppContext().getString(
                R.string.offline_cache_logout_text));

		// 清除
		mCommitTextView.setText(TingApplication.getAppContext().getString(
                R.string.offline_cache_logout_commit));

		// 取消
		mCancelTextView.setText(TingApplication.getAppContext().getString(
                R.string.offline_cache_logout_cancle));
		
		mCommitTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no listener, confirm only closes the dialog and nothing is logged out.
				if (null != onSubmitListener) {
					onSubmitListener.onLogout();
				}

				cancel();
			}
		});

		mCancelTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				cancel();
			}
		});
	}
}
