/*
 * Requests a user's profile from the user-info endpoint using a bduss and token pair. It works
 * either as a blocking call through the two-argument getUserInfo or as a Job on
 * DataRequestThreadPool, whose onPostRun hands the result to a UserInfoListener.
 */
package com.baidu.music.logic.online;

import android.content.Context;

import com.baidu.music.common.config.WebConfig;
import com.baidu.music.common.imagemanager.DataRequestThreadPool;
import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.model.User;

public class OnlineUserInfoController {

	static final String TAG = OnlineUserInfoController.class.getSimpleName();

	public interface UserInfoListener {
		public void UserInfoCallback(User obj);
	}

	public OnlineUserInfoController(Context context) {
	}

	public Job getUserInfo(final String bduss, final String token,
			final UserInfoListener listener) {
		Job job = new Job() {
			User mUserInfo;

			@Override
			protected void run() {
				mUserInfo = getUserInfo(bduss, token);
			}

			@Override
			protected void onPostRun() {
				// The listener is called even when the lookup failed, and then receives null.
				if (listener != null) {
					listener.UserInfoCallback(mUserInfo);
				}
			}
		};
		DataRequestThreadPool.submit(job);
		return job;
	}

	public User getUserInfo(String bduss, String token) {
		// If either credential is empty, null is returned with no request. In both values only
		// spaces are escaped, as %20, before they are appended.
		if (StringUtils.isEmpty(bduss) || StringUtils.isEmpty(token))
			return null;
		StringBuilder sb = new StringBuilder();
		sb.append(WebConfig.getUrlGetUserInfo());
		sb.append("&bduss=").append(StringUtils.replace(bduss, " ", "%20"));
		sb.append("&token=").append(StringUtils.replace(token, " ", "%20"));

		return OnlineDataHelper.getUserInfo(sb.toString());
	}
}
