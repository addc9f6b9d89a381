/*
 * Log action that returns a caller-supplied URL and action code as they are, without the common
 * parameters BaseAction would add.
 */
package com.baidu.music.logic.log.Action;

public class DbAction implements ILogAction {

    private String mAction= "DbAction";
    private String mUrl;
    public DbAction(String action, String url){
        super();
        mAction = action;
        mUrl = url;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public String getActionCode() {
        return mAction;
    }

}
