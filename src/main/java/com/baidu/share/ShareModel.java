package com.baidu.share;

import java.util.HashMap;

/**
 * 分享数据包的数据模型：动作和附带的数据。
 */
public class ShareModel {
    /**
     * The action the receivers act on; a model without one is not sent.
     */
    public String mAction;

    /**
     * Sent as a JSON object. It must not hold the key "action".
     */
    public HashMap mData;
}
