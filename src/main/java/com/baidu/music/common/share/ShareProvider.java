package com.baidu.music.common.share;

/**
 * The fixed data of one share site: its id and name, the app's keys, and the OAuth and share
 * endpoints.
 */
public interface ShareProvider {
	String getApiKey();

	String getApiSecret();

	/** Request-token endpoint of OAuth 1; null for OAuth 2 sites. */
	String getRequestUrl();

	String getAuthorizeUrl();

	String getAccessTokenUrl();

	/** The authorization page redirects here; OAuthCallBackActivity watches for it. */
	String getCallbackUrl();

	String getShareTextUrl();

	String getShareImageUrl();

	/** One of WebsiteManager.SITE_IDS. */
	int getId();

	/** One of WebsiteManager.SITE_NAMES. */
	String getName();

	/** OAuth version, 1 or 2. */
	int getVersion();

	boolean canRefreshToken();
}
