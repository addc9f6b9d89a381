/*
 * Fixed identity and endpoint values for the Renren share site: its OAuth authorize, token and
 * callback addresses, and one REST endpoint used for both text and image sharing. It reports id 4,
 * version 2, and token refresh support, and getRequestUrl gives null.
 */
package com.baidu.music.common.share;

public class RenrenProvider implements ShareProvider {
	public final static int ID = 4;
	public final static String NAME = "人人网";
	private final static String API_KEY = "";
	private final static String API_SECRET = "";
	private final static String AUTHORIZE_URL = "https://graph.renren.com/oauth/authorize";
	private final static String ACCESS_TOKEN_URL = "https://graph.renren.com/oauth/token";
	/**
	 * Same address as the redirect_uri written out in RenrenSite.getRequestTokenUrl; change both
	 * together.
	 */
	private final static String CALLBACK_URL = "http://graph.renren.com/oauth/login_success.html";
	private static final String SHARE_TEXT_URL = "http://api.renren.com/restserver.do";
	private static final String SHARE_IMAGE_URL = "http://api.renren.com/restserver.do";
	@Override
	public String getApiKey() {
		return API_KEY;
	}

	@Override
	public String getApiSecret() {
		return API_SECRET;
	}

	@Override
	public String getAuthorizeUrl() {
		return AUTHORIZE_URL;
	}

	@Override
	public String getAccessTokenUrl() {
		return ACCESS_TOKEN_URL;
	}

	@Override
	public String getCallbackUrl() {
		return CALLBACK_URL;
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
		return true;
	}

	@Override
	public String getRequestUrl() {
		return null;
	}
}
