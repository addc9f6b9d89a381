/*
 * Logs the outcome of one app download under action code "dl_app". The constructor fixes the app
 * name and the success flag, and getActionParams joins the getAction() result with the appname and
 * s pairs, in that order, using "&".
 */
package com.baidu.music.logic.log.Action;

import com.baidu.music.logic.log.LogUrlHelper;

public class RecommendAction extends BaseAction {
    private static final String RECOMMEND_ACTION = "dl_app";
    private static final String TAG_RECOMMEND_APPNAME = "appname";
    private static final String TAG_RECOMMEND_RESULT = "s";
    
    private String mAppName;
    private boolean mSuccess;
    
    /**
     * Values are stored once, and the params string is rebuilt from them on each getActionParams
     * call.
     */
    public RecommendAction(String appName, boolean success) {
        mAppName = appName;
        mSuccess = success;
    }
    
    @Override
    protected String getActionParams() {
        return getAction() + "&" + getAppName(mAppName) + "&" + getResult(mSuccess);
    }
    
    private String getAppName(String appName) {
        return LogUrlHelper.getKeyAndValue(TAG_RECOMMEND_APPNAME, appName);
    }
    
    private String getResult(boolean success) {
        return LogUrlHelper.getKeyAndValue(TAG_RECOMMEND_RESULT, success);
    }

    @Override
    public String getActionCode() {
        return RECOMMEND_ACTION;
    }
}
