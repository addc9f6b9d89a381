/*
 * Connects this app's login state with other apps through the LoginShareAssistant library. For
 * outgoing events, shareValidToOtherApp and shareInvalidToOtherApp rebuild a Token from the stored
 * preferences and send it. For incoming events, ShareLoginListener turns each received Token into
 * a LoginResponse or LogoutResponse and hands it to LoginHelper. Events can only arrive after
 * initialShareLogin registers the listener, and the singleton keeps the first Context it is given.
 */
package com.baidu.music.common.sapi;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.loginshare.ILoginShareListener;
import com.baidu.loginshare.LoginShareAssistant;
import com.baidu.loginshare.LoginShareEvent;
import com.baidu.loginshare.Token;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.preference.PreferencesController;

public class ShareLoginHelper {
	/**
	 * Rebuilt from preferences by checkToken on every getToken and share call, so a Token passed
	 * to setToken is replaced the next time any of them runs.
	 */
	private Token mToken ;//Token class，Pass the value
	private PreferencesController mPreferencesController;//Preferences for deposit the token 
	
	private Context mContext;//context
	
	private static ShareLoginHelper INSTANCE; 
    private ShareLoginListener mShareLoginListener;
	
	public Token getToken() {
		checkToken();
		return mToken;
	}
	/**
	 * 设置某个Token值
	 * @param username 用户名
	 * @param bduss bduss
	 * @param ptoken ptoken
	 * @param event event
	 */
	public void setToken(String username,String bduss,String ptoken,LoginShareEvent event){
		Token token = new Token();
		token.mUsername = username;
		token.mBduss = bduss;
		token.mPtoken = ptoken;
		token.mEvent = event;
		
		setToken(token);
	}
	public void setToken(Token token) {
		mToken = token;
	}
	private ShareLoginHelper(Context context){
		mContext = context;
		mPreferencesController = PreferencesController.getPreferences(mContext);
		mShareLoginListener = new ShareLoginListener();
	}
	
	/**
	 * Synchronized so concurrent first calls share a single instance; later Context arguments are
	 * ignored.
	 */
	public static synchronized ShareLoginHelper getInstance(Context context){
		if(INSTANCE == null){
			INSTANCE = new ShareLoginHelper(context);
		}
		return INSTANCE;
	}
	
	/**
	 * share token by is login application
	 */
	public void shareValidToOtherApp(){

		checkToken();
	
		// The event must be set after checkToken, because checkToken allocates a new Token without
		// one.
		mToken.mEvent = LoginShareEvent.VALID;

		LoginShareAssistant.getInstance().valid(mToken);
	
	}
	
	/**
	 * check and set the Token properties
	 */
	private void checkToken(){
		// Always allocates a fresh Token holding the stored bduss, username and ptoken; stoken and
		// the event are left unset.
		mToken = new Token();
		mToken.mBduss = mPreferencesController.getUserBduss();
		mToken.mUsername = mPreferencesController.getUserName();
		mToken.mPtoken = mPreferencesController.getUserPtoken();
	}
	
	/**
	 * share token by not login application
	 */
	public void shareInvalidToOtherApp(){

		// Reads preferences, so during logout this must run before LoginHelper.handleLogoutInfo
		// blanks them, which is the order logout(false) uses.
		checkToken();
		
		mToken.mEvent = LoginShareEvent.INVALID;
		
		LoginShareAssistant.getInstance().invalid(mToken);
	}
	
	/**
	 * initial share login
	 * @param context
	 */
	public void initialShareLogin(Context context){
		// Registers with the library using LoginHelper.TPL and APPID, then attaches the listener
		// that forwards incoming events to LoginHelper.
		LoginShareAssistant.getInstance().initial(context, LoginHelper.TPL, LoginHelper.APPID); 
		LoginShareAssistant.getInstance().setLoginShareListener(mShareLoginListener);
	}
	
	/**
	 * destroy the share logon
	 */
	public void destroyShareLogin(){

		LoginShareAssistant.getInstance().destroy();
		
	}
	
	public void firstActivityCreate(){
		LoginShareAssistant.getInstance().onActivityCreate();
	}
	private class ShareLoginListener implements ILoginShareListener{

		private static final String TAG = "ShareLoginListener";

		@Override
		public void onLoginShareEvent(Token model) {
    			LogUtil.d(TAG, "~~~islogon = " + (model.mEvent==LoginShareEvent.VALID));
    			LogUtil.d(TAG, "~~~username = " + (model.mUsername));
    			LogUtil.d(TAG, "~~~bduss = " + (TextUtils.isEmpty(model.mBduss) ? "" : "***"));
    			LogUtil.d(TAG, "~~~ptoken = " + (TextUtils.isEmpty(model.mPtoken) ? "" : "***"));
    			LogUtil.d(TAG, "~~~model = " + (model.mExtras.toString()));

				// Any event other than VALID is handled as a logout. A valid event is first logged
				// as the pv3 page view. It is then turned into a LoginResponse carrying only
				// bduss, ptoken and username, so the null stoken and uid end up saved as empty
				// strings.
				if(model.mEvent==LoginShareEvent.VALID){
					LogController.createInstance(mContext).pvListClicked("pv3");

					//set LoginResponse
					com.baidu.sapi2.model.LoginResponse succeedReturn=new com.baidu.sapi2.model.LoginResponse();
					succeedReturn.mBduss = model.mBduss;
					succeedReturn.mPtoken = model.mPtoken;
					succeedReturn.mUsername = model.mUsername;
					
					LoginHelper.getInstance(mContext).immediateLogin(succeedReturn);
				}
				else{
					com.baidu.sapi2.model.LogoutResponse logout=new com.baidu.sapi2.model.LogoutResponse();
					logout.mBduss=model.mBduss;
					logout.mUsername=model.mUsername;
					
					LoginHelper.getInstance(mContext).immediateLogout(logout);
				}
		}
	}
}
