/*
 * Logs one share attempt under action code "share". The constructor fixes the result flag and an
 * integer type, and getActionParams emits the getAction() result followed by the hasshareresult
 * and type pairs, joined by "&".
 */
package com.baidu.music.logic.log.Action;

import com.baidu.music.logic.log.LogUrlHelper;

public class ShareAction extends BaseAction {
	private static String SHARE_ACTION = "share";
	private static final String TAG_SHARE_RESULT = "hasshareresult";
	private static final String TAG_SHARE_TYPE = "type";

	private boolean mHasResult = false;
	private int mType;

	public ShareAction(boolean hasResult, int type) {
		mHasResult = hasResult;
		mType = type;
	}

	@Override
	protected String getActionParams() {
		return getAction() + "&" + getShareResult(mHasResult) + "&"
				+ getShareSite(mType);
	}

	/**
	 * The int is passed to LogUrlHelper.getKeyAndValue unchanged; it is not mapped to a site name
	 * here.
	 */
	private String getShareSite(int site) {
		return LogUrlHelper.getKeyAndValue(TAG_SHARE_TYPE, site);
	}

	private String getShareResult(boolean result) {
		return LogUrlHelper.getKeyAndValue(TAG_SHARE_RESULT, result);
	}

	@Override
	public String getActionCode() {
		return SHARE_ACTION;
	}
}
