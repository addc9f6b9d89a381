/*
 * Builds the action-specific query part of a log URL for an account event. BaseAction supplies the
 * common parameters, and this subclass appends the action key paired with "account" plus the login
 * type passed to the constructor.
 */
package com.baidu.music.logic.log.Action;

import com.baidu.music.logic.log.LogUrlHelper;

public class AccountAction extends BaseAction{

    private static final String ACCOUNT_ACTION = "account";

    //登录参数类型
    private static final String TAG_LOGIN_TYPE = "logintype";
    private int mType;
    public AccountAction(int type) {
        mType = type;
    }

    @Override
    protected String getActionParams() {
        return getAction() + "&" + getLoginType(mType);
    }

    private String getLoginType(int type) {
        return LogUrlHelper.getKeyAndValue(TAG_LOGIN_TYPE, type);
    }

    @Override
    public String getActionCode() {
        return ACCOUNT_ACTION;
    }

}
