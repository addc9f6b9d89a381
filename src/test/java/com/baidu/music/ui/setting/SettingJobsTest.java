/*
 * Drives the settings screens under Robolectric and checks where each change lands: in the
 * preferences, in services started or stopped, in broadcasts, alarms, dialogs, toasts, started
 * activities and files on the emulated external storage. Each test builds the activity it needs,
 * acts on its views by id, and reads the outcome back through mSp or a Robolectric shadow. Work
 * that ends later, such as scans, cache clearing, feedback and the update download, is awaited by
 * loops that idle the main looper and sleep in turn until a view, toast or intent appears or a
 * round limit runs out. setUp runs before every test and fixes the application, its preferences
 * and a mounted storage state, so each test can rely on these and on the folders under external
 * storage.
 */
package com.baidu.music.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.widget.AudioQualityStrategyDialog;
import com.baidu.music.common.widget.FilterSizePicker;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.common.widget.UpdateNotificationDialog;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.logic.service.LockScreenService;
import com.baidu.music.logic.service.MusicPlayService;
import com.baidu.music.ui.OnScreen;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.scan.ScanActivity;
import com.ixderex.mp3.oemc.android.R;
import com.musicapp.stub.MusicServiceRule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Each setting changed on its screen, and what it then does elsewhere in the program.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {

    /**
     * A JUnit rule applied around every test in this class, set up before any activity is built.
     */
    @Rule
    public final MusicServiceRule service = new MusicServiceRule();

    /**
     * Both fields are reassigned in setUp before each test. The tests read a setting's new value
     * through mSp, not from the view that changed it.
     */
    private Application mApp;
    private PreferencesController mSp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mSp = PreferencesController.getPreferences(mApp);
        // With storage reported as mounted, the folders the scan, download, cache and lyric tests
        // create under Environment.getExternalStorageDirectory() are treated as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void openedFromMyMusicAndExitQuitsTheProgram() {
        UIMain main = Robolectric.buildActivity(UIMain.class).setup().get();
        // Advances the main looper one second so work posted while the main screen was set up has
        // run before its settings entry is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        main.findViewById(R.id.mm_setting).performClick();
        // Robolectric does not launch the started activity; the recorded intent is used to build
        // the settings page by hand, so the page receives the same extras the click sent.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), open.getComponent().getClassName());

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, open).setup().get();
        settings.findViewById(R.id.exit).performClick();
        // The exit button on the settings page finishes the main activity built earlier, not only
        // the settings page itself.
        assertTrue(main.isFinishing());
    }

    @Test
    public void lockScreenSwitchStartsAndStopsItsService() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The expected results are derived from the starting value, so the test holds whether an
        // earlier test left the lock screen on or off.
        boolean before = mSp.getLockScreenStatus();
        settings.findViewById(R.id.lock_screen).performClick();
        assertEquals(!before, mSp.getLockScreenStatus());
        // If the switch was on, the first click turned it off and a stop is expected; if it was
        // off, a start. The second click below reverses this pairing.
        Intent started = before ? shadowOf(mApp).getNextStoppedService()
                : shadowOf(mApp).getNextStartedService();
        assertEquals(LockScreenService.class.getName(), started.getComponent().getClassName());

        settings.findViewById(R.id.lock_screen).performClick();
        assertEquals(before, mSp.getLockScreenStatus());
        Intent second = before ? shadowOf(mApp).getNextStartedService()
                : shadowOf(mApp).getNextStoppedService();
        assertEquals(LockScreenService.class.getName(), second.getComponent().getClassName());
    }

    @Test
    public void switchesStoreWhatTheyShow() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        boolean wifi = mSp.getOnlyUseWifi();
        settings.findViewById(R.id.wifi).performClick();
        assertEquals(!wifi, mSp.getOnlyUseWifi());
        // A click flips the Wi-Fi-only value; when it started on, the flip turned it off, so one
        // more click brings it back on for the update check below.
        if (wifi) {
            // on again
            settings.findViewById(R.id.wifi).performClick();
        }
        // Wi-Fi only, on a mobile network: the update check asks first
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // ShadowNetworkInfo.newInstance takes detailed state, type, subtype, availability and
        // state; here subtype 0, available and CONNECTED, so a connected mobile network is the
        // active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        settings.findViewById(R.id.chkversion).performClick();
        // The dialog is read as the latest one shown after the click.
        assertTrue(ShadowDialog.getLatestDialog() instanceof OnlyConnectInWifiDialog);

        // Desk lyric is clicked twice, so the preference ends as it began and later tests see its
        // original value.
        boolean lyric = mSp.isOpenDeskLyric();
        settings.findViewById(R.id.deskLyric).performClick();
        assertEquals(!lyric, mSp.isOpenDeskLyric());
        settings.findViewById(R.id.deskLyric).performClick();
        assertEquals(lyric, mSp.isOpenDeskLyric());

        // The push switch is flipped with toggle() on its ToggleButton rather than by clicking a
        // row.
        boolean push = mSp.isPushEnable();
        ((ToggleButton) settings.findViewById(R.id.pushcheck)).toggle();
        assertEquals(!push, mSp.isPushEnable());
        // Only the last broadcast sent is checked: switching push on must send the bind action and
        // switching it off the unbind action.
        String action = shadowOf(mApp).getBroadcastIntents().get(
                shadowOf(mApp).getBroadcastIntents().size() - 1).getAction();
        assertEquals(push ? "com.baidu.music.push.unbind" : "com.baidu.music.push.bind", action);
    }

    @Test
    public void sleepTimerArmsWithTheBarsMinutesAndCountsThemDown() {
        // -1 is the value stored while the timer is off, as the end of this test confirms;
        // starting from it means the switch arms the timer.
        mSp.setAutoClosetime(-1);
        // A play service is created first, so one exists to set the stop alarm.
        Robolectric.buildService(MusicPlayService.class).create();
        AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((android.widget.SeekBar) settings.findViewById(R.id.seek_bar_progress)).setProgress(20);
        ((ToggleButton) settings.findViewById(R.id.sleep_check)).setChecked(true);
        // Arming copies the bar's progress as minutes: progress 20 becomes a stored auto-close
        // time of 20.
        assertEquals(20, mSp.getAutoClosetime());
        // Idling runs the page's queued work, which writes the time left; right after arming it
        // reads 20:00.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("20:00", ((TextView) settings.findViewById(R.id.sleeptimeleft)).getText().toString());
        // the play service sets its alarm to stop the music in 20 minutes
        long at = shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime;
        // Milliseconds from now to the alarm. Some time has passed since it was set, so the window
        // is above 19 minutes and up to 20; right after arming it is close to 1,200,000.
        long in = at - System.currentTimeMillis();
        assertTrue(in > 19 * 60000 && in <= 20 * 60000);

        // five minutes later (and the page's next 800 ms read) it shows the time left; the alarm
        // stays where it was
        shadowOf(Looper.getMainLooper()).idleFor(5 * 60 + 1, TimeUnit.SECONDS);
        // After 301 simulated seconds the label reads 20 minutes less 5, that is 15:00; the extra
        // second lets the next refresh land past the five-minute mark.
        assertEquals("15:00", ((TextView) settings.findViewById(R.id.sleeptimeleft)).getText().toString());
        // The trigger time is compared with the value read earlier, so any rescheduling of the
        // alarm would change it.
        assertEquals(at, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);

        ((ToggleButton) settings.findViewById(R.id.sleep_check)).setChecked(false);
        // Unchecking stores -1 again and cancels the alarm, leaving none scheduled.
        assertEquals(-1, mSp.getAutoClosetime());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void audioQualityIsChosenInItsDialog() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.audio_quality_strategy).performClick();
        // The dialog opened by the row is taken as the latest one ShadowDialog recorded.
        AudioQualityStrategyDialog dialog = (AudioQualityStrategyDialog) ShadowDialog.getLatestDialog();
        // The list is not looked up by id; findList searches the dialog window's decor view for
        // the first ListView.
        ListView list = findList(dialog.getWindow().getDecorView());
        // Picks whichever of entries 0 and 1 is not current, so the click always changes the
        // value: a current 0 gives 1, any other value gives 0.
        int other = mSp.getAudioQualityStrategy() == 0 ? 1 : 0;
        // The item click passes the child view at that position, the position itself and an id
        // equal to it.
        list.performItemClick(list.getChildAt(other), other, other);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(other, mSp.getAudioQualityStrategy());
        String[] titles = settings.getResources().getStringArray(R.array.audio_quality_strategy_titles);
        // The settings page then shows the chosen entry's title, taken from the same string array
        // by index.
        assertTrue(OnScreen.texts(settings).contains(titles[other]));
    }

    @Test
    public void trafficLimitIsSetOnItsScreen() {
        // The reminder starts off, so the single toggle below turns it on.
        mSp.setTraficRemindCkeck(false);
        TraficCtrlActivity screen = Robolectric.buildActivity(TraficCtrlActivity.class).setup().get();
        ((ToggleButton) screen.findViewById(R.id.checkBox)).toggle();
        ((EditText) screen.findViewById(R.id.traffic_set)).setText("30");
        // Confirming stores both the switch and the number typed, then closes the screen.
        screen.findViewById(R.id.dialog_text_sure).performClick();
        assertTrue(mSp.getTraficRemindCkeck());
        assertEquals(30, mSp.getTraficRemind());
        assertTrue(screen.isFinishing());

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        String open = settings.getString(R.string.setting_traffic_remind_open);
        // A fresh settings page shows the open label, a space, the limit and MB; with 30 stored
        // that is the label followed by " 30 MB".
        assertTrue(OnScreen.texts(settings).contains(open + " 30 MB"));
    }

    @Test
    public void trafficAlertTellsTheUsedLimit() {
        // The alert reads its limit from the preferences; with 30 stored, the sentence it shows
        // names 30MB.
        mSp.setTraficRemind(30);
        FlowAlertActivity alert = Robolectric.buildActivity(FlowAlertActivity.class).setup().get();
        TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text1);
        assertEquals("本月您在百度音乐已使用了30MB流量", text.getText().toString());
        // Pressing the dialog's acknowledge button also finishes the alert activity behind it.
        ShadowDialog.getLatestDialog().findViewById(R.id.know).performClick();
        assertTrue(alert.isFinishing());
    }

    @Test
    public void sizeFilterSetWithThePickerMakesTheScanSkipSmallFiles() throws Exception {
        // Starting from 4 KB, one press on the picker's plus control raises the filter to 5.
        mSp.setFilterSize(4);
        ScanSettingActivity screen = Robolectric.buildActivity(ScanSettingActivity.class).setup().get();
        FilterSizePicker picker = (FilterSizePicker) screen.findViewById(R.id.filter_size);
        // The picker's third child is taken as its plus control.
        View plus = ((ViewGroup) picker).getChildAt(2);
        // The press is delivered as a touch down followed by a touch up, both at time and position
        // zero, rather than as a click.
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The message is built from the setting_size format string with 5KB filled in.
        assertEquals(screen.getString(R.string.setting_size, "5KB"),
                ((TextView) screen.findViewById(R.id.filter_size_message)).getText().toString());
        screen.findViewById(R.id.confirm).performClick();
        // Confirming the screen stores the new size, 5, in the preferences.
        assertEquals(5, mSp.getFilterSize());

        // 4402 bytes fall under 5 KB, the tone's 6670 do not
        File dir = new File(Environment.getExternalStorageDirectory(), "music");
        copyAudio("untagged.mp3", dir);
        copyAudio("morning_tone.mp3", dir);
        // With the 5 KB filter only the larger tone is added, so the scan's count text reports one
        // new file.
        assertEquals("新增1", scan());
    }

    @Test
    public void folderIsLeftOutFromItsDialog() throws Exception {
        // No size filter and no excluded folders, so both tones in two different folders are
        // counted and the scan reports two added.
        mSp.setFilterSize(0);
        mSp.setFilterPaths(new java.util.ArrayList<String>());
        File root = Environment.getExternalStorageDirectory();
        copyAudio("morning_tone.mp3", new File(root, "music"));
        copyAudio("evening_tone.mp3", new File(root, "ringtones"));
        assertEquals("新增2", scan());

        ScanSettingActivity screen = Robolectric.buildActivity(ScanSettingActivity.class).setup().get();
        // The setting button opens the folder dialog, whose list is read from the latest dialog
        // shown.
        screen.findViewById(R.id.setting_button).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ListView folders = (ListView) dialog.findViewById(R.id.dialog_list);
        // row keeps the last entry whose text ends with ringtones; it stays -1 when none matches,
        // which the assertion below rejects.
        int row = -1;
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            if (folders.getAdapter().getItem(i).toString().endsWith("ringtones")) {
                row = i;
            }
        }
        assertTrue(row >= 0);
        // The row is picked by position with a null view; saving the dialog and then confirming
        // the screen is what stores the exclusion.
        folders.performItemClick(null, row, row);
        dialog.findViewById(R.id.dialog_text_save).performClick();
        screen.findViewById(R.id.confirm).performClick();
        // Exactly one folder is excluded, and it is the ringtones folder.
        assertEquals(1, mSp.getFilterPaths().size());
        assertTrue(mSp.getFilterPaths().get(0).endsWith("ringtones"));
    }

    @Test
    public void chosenDownloadFolderIsWhereSongsGo() {
        File mine = new File(Environment.getExternalStorageDirectory(), "Mine");
        // The folder must exist before the screen is built so that it appears among screen.dirs.
        mine.mkdirs();
        DirSelectActivity screen = Robolectric.buildActivity(DirSelectActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.list);
        int row = -1;
        // List rows are offset by one from screen.dirs: the entry at index i is shown at row i +
        // 1, so an entry at index 0 is clicked at row 1.
        for (int i = 0; i < screen.dirs.size(); i++) {
            if ("Mine".equals(screen.dirs.get(i).getName())) {
                row = i + 1;
            }
        }
        // row > 0 fails both when no folder named Mine was found and when the offset is lost.
        assertTrue(row > 0);
        list.performItemClick(null, row, row);
        screen.findViewById(R.id.dialog_text_sure).performClick();
        assertTrue(screen.isFinishing());
        // Both sides pass through File.getPath, which drops a trailing separator, so a stored path
        // ending in one still matches.
        assertEquals(mine.getPath(), new File(mSp.getDownloadPath()).getPath());
        // The download path read through EnvironmentUtilities reflects the same choice.
        assertEquals(mine.getPath(), new File(EnvironmentUtilities.getTingDownloadPath()).getPath());
    }

    @Test
    public void chosenCacheFolderIsWhereStreamsAreKept() throws Exception {
        File cache = new File(Environment.getExternalStorageDirectory(), "Kept");
        cache.mkdirs();
        // The cache path is stored first; type 1 in the intent opens the chooser for the cache
        // folder, which starts on the stored path.
        mSp.setCachePath(cache.getPath());
        DirSelectActivity screen = Robolectric.buildActivity(DirSelectActivity.class,
                new Intent().putExtra(DirSelectActivity.DIR_SELECT_TYPE, 1)).setup().get();
        assertEquals(cache.getPath(), ((TextView) screen.findViewById(R.id.currentpath)).getText().toString());
        // Confirming without choosing another folder keeps the current one, and the cache path
        // read through EnvironmentUtilities then matches it.
        screen.findViewById(R.id.dialog_text_sure).performClick();
        assertEquals(cache.getPath(), EnvironmentUtilities.getTingMusicCachePath());
    }

    @Test
    public void offlineCacheSettingClearsLyricsAndPictures() throws Exception {
        // One file goes under the lyric folder and one under the image folder; both parents are
        // created first.
        File lyric = new File(EnvironmentUtilities.getTingLyricPath(), "a.lrc");
        File picture = new File(EnvironmentUtilities.getImageMusicPath(), "a.jpg");
        lyric.getParentFile().mkdirs();
        picture.getParentFile().mkdirs();
        // createNewFile returns true only when the file did not exist, so both files are new here.
        assertTrue(lyric.createNewFile() && picture.createNewFile());
        OfflineCacheSettingActivity screen = Robolectric.buildActivity(OfflineCacheSettingActivity.class).setup().get();
        // The remove row, the sure button and then save on the latest dialog must be pressed in
        // this order to start the clearing.
        screen.findViewById(R.id.cache_lyric_image_remove_layout).performClick();
        screen.findViewById(R.id.dialog_text_sure).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_save).performClick();
        // Polls at most 100 rounds, each idling 30 ms of looper time and sleeping 30 ms of real
        // time, until the screen finishes.
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
            Thread.sleep(30);
        }
        // A toast reports that clearing is done, and both files are gone from disk.
        assertEquals("缓存清理完成", ShadowToast.getTextOfLatestToast());
        assertFalse(lyric.exists() || picture.exists());
    }

    @Test
    public void feedbackReachesTheService() throws Exception {
        FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.edttxt_content)).setText("the lyric is late");
        // The send result arrives later, so the loop waits for the screen to finish before reading
        // the toast.
        screen.findViewById(R.id.dialog_text_sure).performClick();
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
            Thread.sleep(30);
        }
        // The latest toast carries the feedback_send_ok text.
        assertEquals(screen.getString(R.string.feedback_send_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void updateCheckShowsTheNewVersion() throws Exception {
        // the start (splash) makes the program's folders
        LocalController.checkSdcardFolder();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // this build's channel checks for updates, so its row shows
        assertTrue(settings.findViewById(R.id.chkversion).isShown());
        // The check runs off the main thread; each round idles the looper, sleeps, then scans
        // every dialog shown so far for the update dialog, for at most 300 rounds.
        settings.findViewById(R.id.chkversion).performClick();
        UpdateNotificationDialog dialog = null;
        for (int i = 0; i < 300 && dialog == null; i++) {
            ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
            Thread.sleep(30);
            for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
                if (shown instanceof UpdateNotificationDialog) {
                    dialog = (UpdateNotificationDialog) shown;
                }
            }
        }
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The whats_new view shows the release notes sent with the new version.
        String whatsNew = ((TextView) dialog.findViewById(R.id.whats_new)).getText().toString();
        assertTrue(whatsNew, whatsNew.contains("Faster search and a new rank list."));

        // "update now" fetches the package and hands it to the installer
        dialog.findViewById(R.id.ok).performClick();
        // Up to 200 polling rounds are allowed for the download before an installer intent is
        // started.
        Intent install = null;
        for (int i = 0; i < 200 && install == null; i++) {
            ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
            Thread.sleep(30);
            install = shadowOf(mApp).getNextStartedActivity();
        }
        assertNotNull(install);
        // The install intent carries the package archive MIME type and points at a downloaded file
        // that is not empty.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(install.getData().getPath()).length() > 0);
    }

    /** Runs a scan from the scan page; the count it ends with. */
    static String scan() throws Exception {
        // A fresh scan page is built for every call, and its start button begins the scan.
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        scan.findViewById(R.id.start).performClick();
        // Polls at most 100 rounds, each idling 100 ms of looper time and sleeping 20 ms, until
        // the finished view shows.
        for (int i = 0; i < 100 && !scan.findViewById(R.id.scan_finished).isShown(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // The count label is read even if the finished view never showed, so a timeout appears as
        // a wrong count in the caller's assertion.
        return ((TextView) scan.findViewById(R.id.scanedcount)).getText().toString();
    }

    /**
     * Copies the test resource /audio/name into dir, creating the folder first, and returns the
     * new file; an existing file with that name is overwritten.
     */
    static File copyAudio(String name, File dir) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (InputStream in = SettingJobsTest.class.getResourceAsStream("/audio/" + name);
                FileOutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        }
        return file;
    }

    /**
     * Depth-first search, the view itself counted first, that returns the first ListView found in
     * child order, or null when the tree holds none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
