// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi), which can't be had: a song.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class WXMusicObject implements WXMediaMessage.IMediaObject {
    /** The song's page. */
    public String musicUrl;
    /** The song's audio. */
    public String musicDataUrl;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("wx_music_url", musicUrl);
        bundle.putString("wx_music_data_url", musicDataUrl);
    }

    @Override
    public void unserialize(Bundle bundle) {
        musicUrl = bundle.getString("wx_music_url");
        musicDataUrl = bundle.getString("wx_music_data_url");
    }
}
