/*
 * Holds the state of an operations activity, read from a JSON object: an active flag, a status
 * code, a tip marker and a URL.
 */
package com.baidu.music.logic.model;

import org.json.JSONObject;

public class OPActivity extends BaseObject {

	public boolean mActive = false;
	/**
	 * Stays STATUS_UNSTARTED until parse runs. After that it is whatever "status" holds, and 0
	 * when the key is missing.
	 */
	public int mStatus = STATUS_UNSTARTED;
	public int mTipMark = 0;
	public String mUrl;

	/**  运营活动 **/
	public static final int STATUS_OK = 1;
	public static final int STATUS_UNSTARTED = 0;

	@Override
	public long calculateMemSize() {
		long size = 0;
		// A fixed 12 covers the boolean and the two ints together.
		size += 12; // boolean mActive
		// int mStatus
		// int mTipMark
		size += (mUrl == null ? 0 : mUrl.length());
		return size;
	}

	@Override
	protected void parse(JSONObject object) {
		// The flag is true only when "active" is exactly 1, so 2 or a missing key gives false.
		mActive = (1 == object.optInt("active")) ? true : false;
		mStatus = object.optInt("status");
		mTipMark = object.optInt("tips");
		mUrl = object.optString("url");
	}

	@Override
	public String toString() {
		return "OPActivity [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription + ", mActive="
				+ mActive + ", mStatus=" + mStatus + ", mTipMark=" + mTipMark + ", mUrl=" + mUrl + "]";
	}
}
