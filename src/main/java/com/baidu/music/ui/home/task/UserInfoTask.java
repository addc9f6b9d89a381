/*
 * Fetches the logged-in user's info from UserInfoController in the background and passes the
 * returned User to the subclass through onTaskComplete.
 */
package com.baidu.music.ui.home.task;

import com.baidu.music.common.task.ParallelAsyncTask;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.logic.model.User;
import com.baidu.music.logic.user.UserInfoController;

public abstract class UserInfoTask extends ParallelAsyncTask<Void, Void, User> {

	public static final String TAG = "UserInfoTask";

	public UserInfoTask() {
		super();
	}

	@Override
	protected User doInBackground(Void... params) {
		final User userInfo = UserInfoController.getInstance().getUserInfo();
		LogUtil.d(TAG, "getLoginUserInfo() userInfo=" + userInfo);
		return userInfo;
	}

	@Override
	protected void onPostExecute(User result) {
		onTaskComplete(result);
	}

	/**
	 * Subclasses receive, unchanged, the User that doInBackground returned.
	 */
	public abstract void onTaskComplete(User result);

}
