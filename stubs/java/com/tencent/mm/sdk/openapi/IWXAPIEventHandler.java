// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi), which can't be had: receives what
// WeChat sends to the app.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
