// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi), which can't be had: the message
// shared, with its media object.
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

/**
 * Names the media object's class in wx_media_type so fromBundle can make that class before reading
 * its keys; any other IMediaObject travels as appdata and comes back as a WXAppExtendObject.
 */
public class WXMediaMessage {
    /** The content of a message: music, web page, image or app data. */
    public interface IMediaObject {
        void serialize(Bundle bundle);

        void unserialize(Bundle bundle);
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    /** Keeps the picture as JPEG bytes. */
    public void setThumbImage(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        thumbData = out.toByteArray();
    }

    void toBundle(Bundle bundle) {
        bundle.putString("wx_title", title);
        bundle.putString("wx_description", description);
        bundle.putByteArray("wx_thumb", thumbData);
        if (mediaObject != null) {
            String type = mediaObject instanceof WXMusicObject ? "music"
                    : mediaObject instanceof WXWebpageObject ? "webpage"
                    : mediaObject instanceof WXImageObject ? "image" : "appdata";
            bundle.putString("wx_media_type", type);
            mediaObject.serialize(bundle);
        }
    }

    static WXMediaMessage fromBundle(Bundle bundle) {
        WXMediaMessage message = new WXMediaMessage();
        message.title = bundle.getString("wx_title");
        message.description = bundle.getString("wx_description");
        message.thumbData = bundle.getByteArray("wx_thumb");
        String type = bundle.getString("wx_media_type");
        if ("music".equals(type)) {
            message.mediaObject = new WXMusicObject();
        } else if ("webpage".equals(type)) {
            message.mediaObject = new WXWebpageObject();
        } else if ("image".equals(type)) {
            message.mediaObject = new WXImageObject();
        } else if ("appdata".equals(type)) {
            message.mediaObject = new WXAppExtendObject();
        }
        if (message.mediaObject != null) {
            message.mediaObject.unserialize(bundle);
        }
        return message;
    }
}
