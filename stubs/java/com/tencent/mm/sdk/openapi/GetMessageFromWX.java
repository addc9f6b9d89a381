// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi), which can't be had: WeChat asking the
// app for a message, and the app's answer.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class GetMessageFromWX {
    public static class Req extends BaseReq {
        public Req() {
        }

        /** Reads the request from the extras of the Intent WeChat sent. */
        public Req(Bundle bundle) {
            if (bundle != null) {
                fromBundle(bundle);
            }
        }

        @Override
        public int getType() {
            return 3;
        }
    }

    public static class Resp extends BaseResp {
        public WXMediaMessage message;

        @Override
        public int getType() {
            return 3;
        }

        @Override
        void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            if (message != null) {
                message.toBundle(bundle);
            }
        }
    }
}
