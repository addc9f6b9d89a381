// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi), which can't be had: an answer
// exchanged with WeChat. It travels as Intent extras.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public abstract class BaseResp {
    /** 0 success, -2 cancelled by the user, other negatives failures. */
    public int errCode;
    public String errStr;
    public String transaction;

    public abstract int getType();

    void toBundle(Bundle bundle) {
        bundle.putInt("wx_command", getType());
        bundle.putInt("wx_err_code", errCode);
        bundle.putString("wx_err_str", errStr);
        bundle.putString("wx_transaction", transaction);
    }

    void fromBundle(Bundle bundle) {
        errCode = bundle.getInt("wx_err_code");
        errStr = bundle.getString("wx_err_str");
        transaction = bundle.getString("wx_transaction");
    }
}
