// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi), which can't be had: an image file.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public String imagePath;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("wx_image_path", imagePath);
    }

    @Override
    public void unserialize(Bundle bundle) {
        imagePath = bundle.getString("wx_image_path");
    }
}
