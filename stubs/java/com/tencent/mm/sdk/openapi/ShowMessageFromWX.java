// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi), which can't be had: WeChat asking the
// app to show a message shared from it.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class ShowMessageFromWX {
    public static class Req extends BaseReq {
        public WXMediaMessage message;

        @Override
        public int getType() {
            return 4;
        }

        @Override
        void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            message = WXMediaMessage.fromBundle(bundle);
        }
    }
}
