/*
 * Opens the pages reached from the settings under Robolectric and checks what each shows or
 * starts: plugin tiles through download, install, launch and uninstall, recommended apps and their
 * download, the promo and web views and the addresses they load, row labels and switch icons, the
 * sleep and shake toggles, exit and the play service, the help pages and about. Two rules apply
 * around every test; the Phone rule's service lookup is how the exit test tells whether a play
 * service exists. Anything that finishes later is awaited through waitFor, which polls a Check
 * between slices of main looper time.
 */
package com.baidu.music.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.baidu.music.common.plugin.Plugin;
import com.baidu.music.common.widget.Workspace;
import com.baidu.music.common.widget.desklyric.lrc.DeskLyricController;
import com.baidu.music.logic.service.MusicPlayService;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.OnScreen;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.setting.plugin.PluginCell;
import com.baidu.music.ui.setting.plugin.PluginDetailActivity;
import com.baidu.music.ui.setting.recommend.activity.SoftwareRecommendActivity;
import com.baidu.music.ui.setting.recommend.vo.DownloadFileItem;
import com.ixderex.mp3.oemc.android.Phone;
import com.ixderex.mp3.oemc.android.R;
import com.musicapp.stub.MusicServiceRule;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The pages opened from the settings: plugins, recommended apps, the promo and web pages, the
 * help pages and about.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingPagesTest {

    /**
     * A JUnit rule applied around every test in this class.
     */
    @Rule
    public final MusicServiceRule service = new MusicServiceRule();

    /**
     * Its service(Class) lookup lets the exit test see which play service instance exists, if any.
     */
    @Rule
    public final Phone phone = new Phone();

    private Application mApp;

    /**
     * A condition for waitFor to poll; ok() runs on the test thread between slices of looper time
     * and may store what it found for the caller.
     */
    interface Check {
        boolean ok();
    }

    @Before
    public void setUp() {
        // The application is fetched afresh before each test; shadowOf(mApp) records the
        // activities it starts.
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void pluginIsBrowsedDownloadedOpenedAndUninstalled() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The visible tiles are collected afresh on every poll, since they appear only after the
        // plugin list has arrived; at least two must be visible.
        final List<PluginCell> tiles = new ArrayList<PluginCell>();
        final LinearLayout grid = (LinearLayout) settings.findViewById(R.id.content);
        waitFor(new Check() {
            public boolean ok() {
                tiles.clear();
                collectTiles(grid, tiles);
                return tiles.size() >= 2;
            }
        });
        assertTrue(settings.findViewById(R.id.pluginSettingCell).isShown());
        // The first visible tile is the one taken through download, launch and uninstall.
        PluginCell tile = tiles.get(0);
        assertEquals("Sing Along", ((TextView) tile.findViewById(R.id.title)).getText().toString());

        // not downloaded: the tile opens the detail page, whose button fetches and installs it
        tile.performClick();
        Intent detail = shadowOf(settings).getNextStartedActivity();
        assertEquals(PluginDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The plugin record travels in the intent as a serializable extra and supplies the package
        // name, version code, main activity and local path checked below.
        final Plugin plugin = (Plugin) detail.getSerializableExtra("plugin");
        PluginDetailActivity page = Robolectric.buildActivity(PluginDetailActivity.class, detail).setup().get();
        page.findViewById(R.id.download).performClick();
        // The download button closes the detail page at once; fetching and handing to the
        // installer happen afterwards.
        assertTrue(page.isFinishing());
        // A one-element array, so the anonymous Check can hand the intent it found back to the
        // test.
        final Intent[] install = new Intent[1];
        waitFor(new Check() {
            public boolean ok() {
                install[0] = shadowOf(mApp).getNextStartedActivity();
                return install[0] != null;
            }
        });
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The fetched package exists on disk at the plugin's local path.
        assertTrue(new File(plugin.localPath()).exists());

        // installed: the tile opens the plugin; in manage mode it uninstalls it
        PackageInfo info = new PackageInfo();
        info.packageName = plugin.PkgName;
        info.versionCode = plugin.PLatestVersionCode;
        // Registering a PackageInfo with the plugin's package name and latest version code makes
        // the plugin look installed and current; refresh() lets the tile see that.
        shadowOf(mApp.getPackageManager()).installPackage(info);
        tile.refresh();
        tile.performClick();
        // An installed tile starts the plugin's main activity.
        assertEquals(plugin.PMainActivity, shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        // The btn view switches the grid to manage mode; the tiles are then gathered again, and
        // clicking the first one asks to delete the package.
        settings.findViewById(R.id.btn).performClick();
        tiles.clear();
        collectTiles(grid, tiles);
        tiles.get(0).performClick();
        Intent uninstall = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        // The delete intent names the package as package: followed by its name.
        assertEquals("package:" + plugin.PkgName, uninstall.getDataString());
    }

    @Test
    public void recommendedAppIsListedAndDownloadedWithANotification() throws Exception {
        final SoftwareRecommendActivity list = Robolectric.buildActivity(SoftwareRecommendActivity.class).setup().get();
        waitFor(new Check() {
            public boolean ok() {
                return OnScreen.texts(list).contains("Ringtone Maker");
            }
        });
        // Both recommended apps are listed once the first has appeared.
        assertTrue(OnScreen.texts(list).contains("Radio Tuner"));

        final SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        final ViewGroup top = (ViewGroup) settings.findViewById(R.id.software_recommend_list);
        waitFor(new Check() {
            public boolean ok() {
                // The settings page lists the recommended apps in its own container; two children
                // mean it has filled.
                return top.getChildCount() == 2;
            }
        });
        // an earlier try left a part, and the server sends the whole package again
        DownloadFileItem item = new DownloadFileItem("Radio Tuner", "1.2");
        new File(item.tempPathName).getParentFile().mkdirs();
        // Four bytes of text are left at the temp path as the leftover part.
        java.nio.file.Files.write(new File(item.tempPathName).toPath(), "part".getBytes("UTF-8"));
        top.getChildAt(0).performClick();
        // Clicking the first app opens a dialog; saving it starts the download.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_save).performClick();
        final File apk = new File(item.filePathName);
        // The wait ends once the final package file exists at the item's file path.
        waitFor(new Check() {
            public boolean ok() {
                return apk.exists();
            }
        });
        // the package begins as a zip does, not after the part
        assertEquals("PK", new String(java.nio.file.Files.readAllBytes(apk.toPath()), 0, 2, "UTF-8"));
        // The download has posted at least one notification.
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void promoAndWebPagesLoadTheirAddress() throws Exception {
        final SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // the QA lock is closed: none of its entries shows
        for (int id : new int[] { R.id.qa_textview, R.id.online_textview, R.id.push_textview,
                R.id.qa_unusual_data_textview, R.id.rd_textview }) {
            assertFalse(settings.findViewById(id).isShown());
        }
        // the settings learn of the service's promo, show its row and open its page
        waitFor(new Check() {
            public boolean ok() {
                // The click is repeated on every poll until it starts an activity, which happens
                // once the settings have the service's promo.
                settings.findViewById(R.id.activity).performClick();
                return shadowOf(settings).peekNextStartedActivity() != null;
            }
        });
        assertTrue(OnScreen.texts(settings).contains(settings.getString(R.string.settings_activity)));
        Intent opened = shadowOf(settings).getNextStartedActivity();
        // The promo address comes from the intent's url extra and is the base against which the
        // loaded addresses below are compared.
        String promo = opened.getStringExtra("url");
        Activity operate = Robolectric.buildActivity(OperateActivity.class, opened).setup().get();
        // its back button has art of its own, not the account picker's arrow
        assertEquals(R.drawable.bt_backward, shadowOf(((android.widget.ImageButton) operate
                .findViewById(R.id.backward)).getDrawable()).getCreatedFromResId());
        // Idling runs the page's load before the WebView's last loaded URL is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.webkit.WebView view = (android.webkit.WebView) operate.findViewById(R.id.webview);
        // the promo page is asked for with the device's signed mark
        String loaded = shadowOf(view).getLastLoadedUrl();
        // Without a query in the promo address, the mark starts with ?imei= and carries a &sig=
        // parameter.
        assertTrue(loaded, loaded.startsWith(promo + "?imei=") && loaded.contains("&sig="));
        // a promo address with a query of its own gets the mark after it
        Activity withQuery = Robolectric.buildActivity(OperateActivity.class,
                new Intent().putExtra("url", promo + "?from=setting")).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String asked = shadowOf((android.webkit.WebView) withQuery.findViewById(R.id.webview)).getLastLoadedUrl();
        // When the address already has a query, the mark is joined with &, so promo?from=setting
        // becomes promo?from=setting&imei=...
        assertTrue(asked, asked.startsWith(promo + "?from=setting&imei="));
        // The loaded address is opened through java.net.URL and its body read as UTF-8 to check
        // the page's heading.
        String page = new String(new java.net.URL(loaded).openStream().readAllBytes(), "UTF-8");
        assertTrue(page, page.contains("<h1>Summer Evening Songs</h1>"));
        // the button that shows the page's tools says so
        assertTrue(OnScreen.wordArt((android.widget.ImageView) operate.findViewById(R.id.show)) != 0);

        String help = "http://music.example/help/agreement.html";
        Activity web = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("url", help)).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        view = (android.webkit.WebView) web.findViewById(R.id.webview);
        // The web page activity loads its url extra exactly as given.
        assertEquals(help, shadowOf(view).getLastLoadedUrl());

        // with no address there is nothing to show
        assertTrue(Robolectric.buildActivity(WebViewActivity.class).setup().get().isFinishing());
    }

    @Test
    public void settingRowsSayWhatTheyAre() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Set<String> names = new HashSet<String>();
        for (int row : new int[] { R.id.pcsync, R.id.download_dir_setting, R.id.cache_dir_setting,
                R.id.audio_quality_strategy, R.id.wifi, R.id.trafctrl, R.id.deskLyric, R.id.lock_screen,
                R.id.scan_setting, R.id.chkversion, R.id.headset_layout }) {
            // Each row's label comes from its item_name child and goes into a set, so two rows
            // with the same text would count once.
            names.add(((TextView) settings.findViewById(row).findViewById(R.id.item_name)).getText().toString());
        }
        // each row its own label
        assertEquals(11, names.size());
        assertFalse(names.contains(""));
        // and the rows that open a page or hold a switch say what they are too
        for (int row : new int[] { R.id.offline_cache_remove, R.id.login_container, R.id.layout_share,
                R.id.syclycima, R.id.pushset, R.id.layout_feedback, R.id.software_recommend_more,
                R.id.about_sofware }) {
            // Every text under each of these eight rows is added; reaching 19 requires them to add
            // eight texts not already in the set.
            names.addAll(OnScreen.texts(settings.findViewById(row)));
        }
        assertEquals(19, names.size());
        assertFalse(names.contains(""));
    }

    @Test
    public void settingSwitchesShowWhetherTheyAreOn() {
        // a fresh floating lyric, as in a new process (the test JVM keeps it from earlier tests)
        ReflectionHelpers.setStaticField(DeskLyricController.class, "dmDeskLyricView", null);
        // Clearing both the view and the shown flag makes the controller start from no floating
        // lyric.
        ReflectionHelpers.setStaticField(DeskLyricController.class, "isShow", false);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        for (int row : new int[] { R.id.wifi, R.id.deskLyric, R.id.lock_screen, R.id.headset_layout }) {
            // The icon's current layer is a GradientDrawable; the same Drawable is read again
            // after the click, so a changed fill colour means the icon followed the switch.
            Drawable icon = ((ImageView) settings.findViewById(row).findViewById(R.id.item_icon)).getDrawable();
            int before = ((GradientDrawable) icon.getCurrent()).getColor().getDefaultColor();
            settings.findViewById(row).performClick();
            assertNotEquals(before, ((GradientDrawable) icon.getCurrent()).getColor().getDefaultColor());
            // off again (the desk lyric's floating view, too)
            settings.findViewById(row).performClick();
        }
    }

    @Test
    public void shakeAndSleepTogglesSayWhatTheyAreAndTheSleepBarShowsOnceArmed() {
        // the sleep timer off, as on a first start
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ToggleButton shake = (ToggleButton) settings.findViewById(R.id.shakecheck);
        ToggleButton sleep = (ToggleButton) settings.findViewById(R.id.sleep_check);
        // The row around each toggle holds exactly two texts: its label first, then the button's
        // own text.
        assertEquals(Arrays.asList("摇一摇切歌", shake.getText().toString()),
                OnScreen.texts((View) shake.getParent()));
        assertEquals(Arrays.asList("定时停止播放", sleep.getText().toString()),
                OnScreen.texts((View) sleep.getParent()));
        // The seek bar stays hidden until the sleep toggle is checked, and then both the bar and
        // the time-left label show.
        assertFalse(settings.findViewById(R.id.seek_bar_progress).isShown());
        sleep.setChecked(true);
        assertTrue(settings.findViewById(R.id.seek_bar_progress).isShown());
        assertTrue(settings.findViewById(R.id.sleeptimeleft).isShown());
    }

    @Test
    public void exitEndsThePlayServiceAndOpeningAgainMakesANewOne() {
        UIMain main = Robolectric.buildActivity(UIMain.class).setup().get();
        OnScreen.settle(main);
        // The main screen brings up a play service that the Phone rule can find.
        MusicPlayService first = phone.service(MusicPlayService.class);
        assertNotNull(first);
        Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.exit).performClick();
        OnScreen.settle(main);
        // After exit from the settings no play service can be found.
        assertNull(phone.service(MusicPlayService.class));

        OnScreen.settle(Robolectric.buildActivity(UIMain.class).setup().get());
        // A new main screen makes a new service: present, and a different object from the first.
        assertNotSame(first, phone.service(MusicPlayService.class));
        assertNotNull(phone.service(MusicPlayService.class));
    }

    @Test
    public void helpPagesEndWithTheStartButton() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        Workspace pages = (Workspace) help.findViewById(R.id.help_workspace);
        // Four pages: the start button is gone on the second (index 1) and visible on the last
        // (index 3).
        assertEquals(4, pages.getChildCount());
        pages.setCurrentScreen(1);
        assertEquals(View.GONE, help.findViewById(R.id.start).getVisibility());
        pages.setCurrentScreen(3);
        assertEquals(View.VISIBLE, help.findViewById(R.id.start).getVisibility());
        help.findViewById(R.id.start).performClick();
        // Start opens another activity and closes the help pages.
        assertNotNull(shadowOf(help).getNextStartedActivity());
        assertTrue(help.isFinishing());
    }

    @Test
    public void aboutShowsTheVersions() {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The app line is a fixed string; the player line only has to begin with its label
        // followed by V.
        assertEquals("悦听手机版 V1.0beta版",
                ((TextView) about.findViewById(R.id.app_info)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.player_info)).getText().toString()
                .startsWith("播放核心版本：  V"));
    }

    /**
     * Adds each visible PluginCell in child order; a tile's own children are not searched, and a
     * hidden tile is skipped along with its subtree.
     */
    private static void collectTiles(View view, List<PluginCell> tiles) {
        if (view instanceof PluginCell) {
            if (view.getVisibility() == View.VISIBLE) {
                tiles.add((PluginCell) view);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTiles(((ViewGroup) view).getChildAt(i), tiles);
            }
        }
    }

    /** Runs the main looper until check holds (six seconds at most). */
    private static void waitFor(Check check) throws InterruptedException {
        // Checks once before any idling, so a condition already true returns at once; otherwise up
        // to 200 rounds of 30 ms looper time plus a 30 ms sleep, then fails with the message timed
        // out.
        boolean ok = check.ok();
        for (int i = 0; i < 200 && !ok; i++) {
            ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
            Thread.sleep(30);
            ok = check.ok();
        }
        assertTrue("timed out", ok);
    }
}
