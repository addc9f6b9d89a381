/*
 * Singleton that fetches the current user's profile from the server using the stored bduss and
 * login token, keeps it in mUser, and copies name, id and VIP level into preferences.
 * cleanUserInfo resets the cached user and those three values.
 */
package com.baidu.music.logic.user;

import android.content.Context;

import com.baidu.music.common.sapi.LoginHelper;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.model.User;
import com.baidu.music.logic.online.OnlineUserInfoController;
import com.baidu.music.logic.preference.PreferencesController;
import com.ixderex.mp3.oemc.android.TingApplication;

/**
 * 封装userinfocontroller,<br/>
 * 负责从在线获取用户信息，保存新的用户信息和清除用户信息
 */
public class UserInfoController {

	private static UserInfoController mInstance = new UserInfoController();

	public static UserInfoController getInstance() {
		return mInstance;
	}

	private User mUser;
	private Context mContext;

	private UserInfoController() {
		mContext = TingApplication.getAppContext();
	}

	/**
	 * 从服务器更新UserInfo
	 */
	public User getUserInfo(){
		// Returns null when there is no bduss, when the fetched user is not available, or when any
		// Throwable is thrown; throwables are only printed.
		try {
			LoginHelper accountMgr = LoginHelper.getInstance();
			String bduss = accountMgr.getBduss();

			if (!StringUtils.isEmpty(bduss)) {
				String token = accountMgr.getLoginToken();
				mUser = new OnlineUserInfoController(
						TingApplication.getAppContext()).getUserInfo(
								bduss, token);
				// mUser is already replaced before this check, so an unavailable user stays cached
				// but is neither saved nor returned.
				if (mUser.isAvailable()) {
					saveUserInfo(mUser);
					return mUser;
				}
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	private void saveUserInfo(User user) {
		// 存储用户名
		String nickname = user.mNickName;
		// When the nickname is empty, the email is used both for the stored name and on the user
		// object itself.
		if (StringUtils.isEmpty(nickname)) {
			nickname = user.mEmail;
			user.mNickName = user.mEmail;
		}
		PreferencesController.getPreferences(mContext).setUserName(nickname);

		String uid = user.mUserId;
		// An empty id leaves the previously stored id unchanged.
		if (!StringUtils.isEmpty(uid)) {
			PreferencesController.getPreferences(mContext).setUserId(uid);
		}

		// 存储用户的VIP等级
		Integer level = user.level == null ? 0 : user.level;
		// A null level is stored as 0.
		PreferencesController.getPreferences(mContext).setUserVip(level);
	}

	/**
	 * Empties the stored name and id, and sets the VIP level back to User.LEVEL_NORMAL.
	 */
	public void cleanUserInfo() {
		mUser = null;

		// 清空用户名
		PreferencesController.getPreferences(mContext).setUserName("");
		// 清空用户ID
		PreferencesController.getPreferences(mContext).setUserId("");
		// 清空用户Vip
		PreferencesController.getPreferences(mContext).setUserVip(
				User.LEVEL_NORMAL);
	}
}
