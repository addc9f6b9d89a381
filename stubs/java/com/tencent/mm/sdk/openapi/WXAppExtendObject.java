// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi), which can't be had: app data that
// WeChat hands back to the app.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
    public String extInfo;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("wx_ext_info", extInfo);
    }

    @Override
    public void unserialize(Bundle bundle) {
        extInfo = bundle.getString("wx_ext_info");
    }
}
