// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi), which can't be had: the IWXAPI
// that WXAPIFactory makes. It talks to the WeChat app (package com.tencent.mm) through Intents:
// requests and answers go to WeChat as an activity Intent of ACTION_MESSAGE, and WeChat's own come
// back to the app's wxapi.WXEntryActivity, where handleIntent reads them.
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Writes each request or answer into a Bundle and starts WeChat with it after looking up WeChat's
 * package, so every send gives false when WeChat is not installed; handleIntent rebuilds only
 * commands 2, 3 and 4 for the handler and gives false otherwise.
 */
class WXApi implements IWXAPI {
    static final String WX_PACKAGE = "com.tencent.mm";
    static final String ACTION_MESSAGE = "com.tencent.mm.openapi.ACTION_MESSAGE";
    static final String ACTION_REGISTER = "com.tencent.mm.openapi.ACTION_REGISTER";
    /** Meta-data of the WeChat app that holds the API level it supports. */
    static final String META_SUPPORT_API = "com.tencent.mm.BuildInfo.OPEN_SDK_VERSION";
    /** The API level of the SDK this stands in for. */
    static final int SDK_API = 0x21020001;

    private final Context mContext;
    private String mAppId;

    WXApi(Context context, String appId) {
        mContext = context;
        mAppId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        mAppId = appId;
        if (!isWXAppInstalled()) {
            return false;
        }
        Intent intent = new Intent(ACTION_REGISTER);
        intent.setPackage(WX_PACKAGE);
        intent.putExtra("wx_app_id", appId);
        intent.putExtra("wx_package", mContext.getPackageName());
        mContext.sendBroadcast(intent);
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || !extras.containsKey("wx_command")) {
            return false;
        }
        switch (extras.getInt("wx_command")) {
        case 2: {
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.fromBundle(extras);
            handler.onResp(resp);
            return true;
        }
        case 3:
            handler.onReq(new GetMessageFromWX.Req(extras));
            return true;
        case 4: {
            ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
            req.fromBundle(extras);
            handler.onReq(req);
            return true;
        }
        default:
            return false;
        }
    }

    @Override
    public boolean isWXAppInstalled() {
        return wxAppInfo() != null;
    }

    @Override
    public boolean isWXAppSupportAPI() {
        return getWXAppSupportAPI() >= SDK_API;
    }

    @Override
    public int getWXAppSupportAPI() {
        ApplicationInfo info = wxAppInfo();
        return info == null || info.metaData == null ? 0 : info.metaData.getInt(META_SUPPORT_API, 0);
    }

    @Override
    public boolean sendReq(BaseReq req) {
        // The request goes out without a checkArgs call, unlike the SDK, whose sendReq gives false
        // when the request's arguments fail that check.
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        return send(bundle);
    }

    @Override
    public boolean sendResp(BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        return send(bundle);
    }

    private boolean send(Bundle bundle) {
        if (!isWXAppInstalled()) {
            return false;
        }
        Intent intent = new Intent(ACTION_MESSAGE);
        intent.setPackage(WX_PACKAGE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(bundle);
        intent.putExtra("wx_app_id", mAppId);
        intent.putExtra("wx_package", mContext.getPackageName());
        try {
            mContext.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    private ApplicationInfo wxAppInfo() {
        try {
            return mContext.getPackageManager().getApplicationInfo(WX_PACKAGE, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
