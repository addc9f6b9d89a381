/*
 * Supplies the fixed share-site data for Sina Weibo: the key, secret and OAuth 2 addresses come
 * from SinaWeiboAccount, while the text and image share addresses are the statuses API's update
 * and upload endpoints.
 */
package com.baidu.music.common.share;

import com.baidu.music.logic.user.ThirdPlatformManager.SinaWeiboAccount;

public class SinaProvider implements ShareProvider {
	public final static int ID = 1;
	/**
	 * ShareThread matches this name against each item's site names and maps it to the SuccessTag
	 * bit, so it must stay equal to its WebsiteManager.SITE_NAMES entry.
	 */
	public final static String NAME = "新浪微博";
	private static final String SHARE_TEXT_URL = "https://api.weibo.com/2/statuses/update.json";
	private static final String SHARE_IMAGE_URL = "https://api.weibo.com/2/statuses/upload.json";

	@Override
	public String getApiKey() {
		return SinaWeiboAccount.SINA_APPKEY;
	}

	@Override
	public String getApiSecret() {
		return SinaWeiboAccount.SINA_APPSECRET;
	}

	@Override
	public String getRequestUrl() {
		// OAuth 2 has no request-token step; SinaSite builds the authorization page URL from
		// getAuthorizeUrl instead.
		return null;
	}

	@Override
	public String getAuthorizeUrl() {
		return SinaWeiboAccount.URL_SINA_AUTHORIZE;
	}

	@Override
	public String getAccessTokenUrl() {
		return SinaWeiboAccount.URL_SINA_ACCESS_TOKEN;
	}

	@Override
	public String getCallbackUrl() {
		return SinaWeiboAccount.SINA_CALLBACK;
	}

	@Override
	public String getShareTextUrl() {
		return SHARE_TEXT_URL;
	}

	@Override
	public String getShareImageUrl() {
		return SHARE_IMAGE_URL;
	}

	@Override
	public int getId() {
		return ID;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public int getVersion() {
		return 2;
	}

	@Override
	public boolean canRefreshToken() {
		// With no refresh, a token error (21314 to 21332) comes back as SHARE_UNAUTHORIZED from
		// SinaSite.checkErrorCode.
		return false;
	}
}
