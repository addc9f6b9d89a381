/*
 * Carries a message and a URL read from the "msg" and "url" keys of a JSON object, with two public
 * string constants declared alongside.
 */
package com.baidu.music.logic.model;

import org.json.JSONObject;

/**
 * Class MusicCharge
 * 
 */
public class MusicCharge extends BaseObject {

    public static final String ERROR_NOTIFY_MESSAGE = "error_notify_messgae";
    public static final String ERROR_URL_DETAIL = "error_url_detail";

    public String mMsg;

    public String mUrl;

    @Override
    protected void parse(JSONObject oJsonObject) {
        mMsg = oJsonObject.optString("msg");
        mUrl = oJsonObject.optString("url");
    }
}
