// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi), which can't be had: a request
// exchanged with WeChat. It travels as Intent extras.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public abstract class BaseReq {
    public String transaction;

    /** 2 sends a message to WeChat, 3 is WeChat asking for one, 4 is WeChat showing one. */
    public abstract int getType();

    void toBundle(Bundle bundle) {
        bundle.putInt("wx_command", getType());
        bundle.putString("wx_transaction", transaction);
    }

    void fromBundle(Bundle bundle) {
        transaction = bundle.getString("wx_transaction");
    }
}
