// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi), which can't be had: a web page.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("wx_webpage_url", webpageUrl);
    }

    @Override
    public void unserialize(Bundle bundle) {
        webpageUrl = bundle.getString("wx_webpage_url");
    }
}
