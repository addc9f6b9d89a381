/*
 * Builds the action-specific query part for a CDN test log: BaseAction adds the common parameters,
 * and this class appends the "cdn" action pair and a params pair that carries the caller's string
 * unchanged.
 */
package com.baidu.music.logic.log.Action;

import com.baidu.music.logic.log.LogUrlHelper;

public class CdnTestAction extends BaseAction{

    private static final String CDN_TEST_ACTION = "cdn";

    private static final String TAG_PARAMS = "params";
    private String mCdnParams;
    public CdnTestAction(String params) {
        mCdnParams = params;
    }

    @Override
    protected String getActionParams() {
        return getAction() + "&" + getCdnParams(mCdnParams);
    }

    private String getCdnParams(String params) {
        return LogUrlHelper.getKeyAndValue(TAG_PARAMS, params);
    }

    @Override
    public String getActionCode() {
        return CDN_TEST_ACTION;
    }

}
