/*
 * Tests drive WXUtil.ins(mApp).shareToWX with a song record from song(), after installWeChat
 * registers the WeChat package with a version value in its metadata through Robolectric's package
 * manager. A share that goes through is seen as the next activity Intent started on the
 * application, whose extras carry the title, description, links, thumbnail and scene. Each refusal
 * is checked by its returned state and by no Intent going out. setUp clears WXUtil's static
 * singleton before every test so that ins binds to that test's fresh application.
 */
package com.ixderex.mp3.oemc.android.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Sharing to WeChat and Moments through WXUtil; the WeChat stand-in receives the message as an
 * Intent to the WeChat package.
 */
@RunWith(RobolectricTestRunner.class)
public class WXUtilTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // WXUtil keeps the context of its first use; each test starts a new one.
        Field util = WXUtil.class.getDeclaredField("util");
        util.setAccessible(true);
        // Passing null as the target writes the static field, so the next ins call builds a new
        // WXUtil around mApp.
        util.set(null, null);
    }

    @Test
    public void aSongReachesWeChatWithItsTitleAndLink() {
        // The shares here use this version value, which the WX_CHECK_SUCCESS assertion shows is
        // accepted.
        installWeChat(0x21020001);

        int result = WXUtil.ins(mApp).shareToWX(song(), WXUtil.WXEvent.WXEVENT_FROM_BAIDU,
                WXUtil.WXShareTo.WX_SHARE_TO_WX);

        assertEquals(WXUtil.WXState.WX_CHECK_SUCCESS, result);
        // Takes the first Intent the application started and removes it from the queue; it is null
        // when shareToWX started nothing.
        Intent sent = shadowOf(mApp).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getPackage());
        assertEquals("月光", sent.getStringExtra("wx_title"));
        assertEquals("胡彦斌", sent.getStringExtra("wx_description"));
        // The page link is built from the id 7313983, while the data URL is directurl handed on
        // unchanged.
        assertEquals("http://music.baidu.com/song/7313983/?share=1&os=2", sent.getStringExtra("wx_music_url"));
        assertEquals("http://file.example/7313983.mp3", sent.getStringExtra("wx_music_data_url"));
        assertNotNull(sent.getByteArrayExtra("wx_thumb"));
        // The default of -1 tells a missing extra apart from scene 0, which a plain WeChat share
        // uses and Moments replaces with 1.
        assertEquals(0, sent.getIntExtra("wx_scene", -1));
        // WXTYPE is static, so it holds the type of the latest share.
        assertEquals(WXObj.WXType.WX_SONG, WXUtil.WXTYPE);
    }

    @Test
    public void momentsSharesGoToTheTimeline() {
        installWeChat(0x21020001);

        WXUtil.ins(mApp).shareToWX(song(), WXUtil.WXEvent.WXEVENT_FROM_BAIDU,
                WXUtil.WXShareTo.WX_SHARE_TO_FRIENDS);

        Intent sent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(1, sent.getIntExtra("wx_scene", -1));
        assertEquals(WXUtil.WXShareTo.WX_SHARE_TO_FRIENDS, WXUtil.WX_SHARE_TO_TYPE);
    }

    @Test
    public void sharesThatCannotGoAreRefused() {
        WXObj noId = song();
        // No WeChat is installed yet, so getting WX_CHECK_FAIL rather than WX_NOT_INSTALL shows
        // that the id is checked before the package.
        noId.id = "";
        assertEquals(WXUtil.WXState.WX_CHECK_FAIL, WXUtil.ins(mApp).shareToWX(noId,
                WXUtil.WXEvent.WXEVENT_FROM_BAIDU, WXUtil.WXShareTo.WX_SHARE_TO_WX));

        assertEquals(WXUtil.WXState.WX_NOT_INSTALL, WXUtil.ins(mApp).shareToWX(song(),
                WXUtil.WXEvent.WXEVENT_FROM_BAIDU, WXUtil.WXShareTo.WX_SHARE_TO_WX));
        // The toast is shown through the main looper, so it has to run before the latest toast can
        // be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("没有安装微信客户端", ShadowToast.getTextOfLatestToast());

        // This lower version value is installed and refused, unlike the value the other tests use.
        installWeChat(0x21010001);
        assertEquals(WXUtil.WXState.WX_NOT_SUPPORT, WXUtil.ins(mApp).shareToWX(song(),
                WXUtil.WXEvent.WXEVENT_FROM_BAIDU, WXUtil.WXShareTo.WX_SHARE_TO_WX));
        // Null here shows that none of the three refused shares started an activity.
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    private static WXObj song() {
        WXObj wx = new WXObj();
        wx.id = "7313983";
        wx.shareType = WXObj.WXType.WX_SONG;
        wx.title = "月光";
        wx.des = "胡彦斌";
        wx.directurl = "http://file.example/7313983.mp3";
        return wx;
    }

    /**
     * Adds the package with its version stored under the metadata key that decides WX_NOT_SUPPORT.
     */
    private void installWeChat(int supportApi) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.tencent.mm";
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", supportApi);
        shadowOf(mApp.getPackageManager()).installPackage(info);
    }
}
