/*
 * Logs one search under action code "search": the query key, whether it returned results, the nor
 * flag, and whether it came from a suggestion. The constructor stores all four values.
 * getActionParams joins the getAction() result with the hasresult, nor, key and is_sug pairs, in
 * that order, each built by LogUrlHelper.getKeyAndValue and separated by "&".
 */
package com.baidu.music.logic.log.Action;

import com.baidu.music.logic.log.LogUrlHelper;

public class SearchAction extends BaseAction {
	private static String SEARCH_ACTION = "search";

	public static final String TAG_SEARCH_RESULT = "hasresult";
	public static final String TAG_SEARCH_KEY = "key";
	public static final String TAG_SEARCH_NOR = "nor";
	public static final String TAG_SEARCH_IS_SUG = "is_sug";

	private boolean mHasResult;
	private boolean mNor;
	private String mKey;
	/** 不是联想词 */
	private boolean mIsSug = false;

	public SearchAction(String key, boolean hasResult, boolean nor,
			boolean is_sug) {
		mKey = key;
		mHasResult = hasResult;
		mNor = nor;
		// The constructor always overwrites the false default of mIsSug.
		mIsSug = is_sug;
	}

	@Override
	protected String getActionParams() {
		return getAction() + "&" + getSearchResult(mHasResult) + "&"
				+ getSearchNor(mNor) + "&" + getSearchKey(mKey) + "&"
				+ getSearchIsSug(mIsSug);
	}

	private String getSearchKey(String key) {
		return LogUrlHelper.getKeyAndValue(TAG_SEARCH_KEY, key);
	}

	private String getSearchNor(boolean nor) {
		return LogUrlHelper.getKeyAndValue(TAG_SEARCH_NOR, nor);
	}

	private String getSearchResult(boolean hasResult) {
		return LogUrlHelper.getKeyAndValue(TAG_SEARCH_RESULT, hasResult);
	}
	
	private String getSearchIsSug(boolean is_sug) {
		return LogUrlHelper.getKeyAndValue(TAG_SEARCH_IS_SUG, is_sug);
	}

	@Override
	public String getActionCode() {
		return SEARCH_ACTION;
	}
}
