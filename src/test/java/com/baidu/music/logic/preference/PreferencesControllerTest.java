/*
 * Checks that PreferencesController keeps its settings in the application's SharedPreferences, so
 * separate instances read back what another one wrote. The tests cover default values, the sleep
 * timer and its static SLEEP_TIME_LEFT mirror, the list of filtered folders and its mapping to
 * check marks, login tokens, and per-key sort types. Each test builds its own controller, but
 * every controller shares the same stored values within a test.
 */
package com.baidu.music.logic.preference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric gives each test a fresh application, so preferences start at their defaults in every
 * test.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesControllerTest {

    /**
     * Builds a new controller each time; the values it reads come from storage, not from the
     * instance.
     */
    private PreferencesController prefs() {
        return new PreferencesController(RuntimeEnvironment.getApplication());
    }

    @Test
    public void valuesWrittenUnderOneNameAreReadUnderTheOther() {
        PreferencesController pc = prefs();
        // Plugin caches are stored as a raw string and are read back unchanged.
        pc.savePluginCaches("{\"plugins\":[]}");
        assertEquals("{\"plugins\":[]}", pc.getPluginsCaches());

        // The defaults here are: headset open true, wifi-only true, fling tips shown true, and
        // headset prompt false; each is then set to its opposite and read back.
        assertTrue(pc.hasOpenHeadSet());
        pc.setOpenHeadset(false);
        assertFalse(pc.hasOpenHeadSet());

        assertTrue(pc.getFirstWifiOnlySetting());
        pc.setFirstWifiOnly(false);
        assertFalse(pc.getFirstWifiOnlySetting());

        assertTrue(pc.isFlingTipsShow());
        // setShowFlingTips takes no argument and only records that the tips were shown, so
        // isFlingTipsShow then reads false.
        pc.setShowFlingTips();
        assertFalse(pc.isFlingTipsShow());

        assertFalse(pc.hasPromptHeadset());
        pc.setPromptHeadset(true);
        assertTrue(pc.hasPromptHeadset());

        // The controller of getPreferences and a new one share the stored values.
        pc.setDeskLyricFontSize(19);
        // getPreferences returns a controller of its own, and it still reads the font size stored
        // by pc.
        assertEquals(19, PreferencesController.getPreferences(
                RuntimeEnvironment.getApplication()).getDeskLyricFontSize());
    }

    @Test
    public void sleepTimerKeepsTheLastArmedTime() {
        PreferencesController pc = prefs();
        // -1 means no sleep timer is set.
        assertEquals(-1, pc.getAutoClosetime());
        pc.setAutoClosetime(25);
        assertEquals(25, pc.getAutoClosetime());
        assertEquals(25, pc.getLastSleepTime());
        // Setting a time also copies it into the static SLEEP_TIME_LEFT, so every caller can read
        // the minutes left without a controller.
        assertEquals(25, PreferencesController.SLEEP_TIME_LEFT);

        // Disarming with -1 sets SLEEP_TIME_LEFT to 0 but leaves the last sleep time at 25, so the
        // last time that was armed can still be offered.
        pc.setAutoClosetime(-1);
        assertEquals(-1, pc.getAutoClosetime());
        assertEquals(25, pc.getLastSleepTime());
        assertEquals(0, PreferencesController.SLEEP_TIME_LEFT);
    }

    @Test
    public void filterFoldersAndTheirCheckMarks() {
        PreferencesController pc = prefs();
        final List<String> changed = new ArrayList<String>();
        SharedPreferences.OnSharedPreferenceChangeListener listener =
                new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
                        changed.add(key);
                    }
                };
        // The listener is registered only around the three additions, and the key of the filter
        // list must be among the keys it was told about.
        pc.addListener(listener);
        pc.addFilterPaths("/sdcard/ring");
        // Adding "/sdcard/ring" a second time changes nothing, and a path containing ';' is kept
        // as one entry, giving two paths in order.
        pc.addFilterPaths("/sdcard/ring");
        pc.addFilterPaths("/sdcard/a;b");
        pc.removeListener(listener);
        assertEquals(Arrays.asList("/sdcard/ring", "/sdcard/a;b"), pc.getFilterPaths());
        assertTrue(changed.contains(PreferencesController.KEY_FILTER_PATHS));

        ArrayList<String> all = new ArrayList<String>(
                Arrays.asList("/sdcard/music", "/sdcard/ring", "/sdcard/a;b"));
        // Gives one mark per entry of all, true where that entry is in the filter list: music →
        // false, ring → true, a;b → true.
        boolean[] checks = PreferencesController.getCheckItems(all, pc.getFilterPaths());
        assertArrayEquals(new boolean[] {false, true, true}, checks);
        // Goes the other way: the entries whose mark is true give back the same filter list.
        assertEquals(pc.getFilterPaths(), pc.getCheckPathByCheckItem(
                all.toArray(new String[0]), checks));
        // Joining with ";" puts the separator between entries only, and the ';' inside
        // "/sdcard/a;b" stays as it is.
        assertEquals("/sdcard/ring;/sdcard/a;b",
                PreferencesController.covertArraysToString(pc.getFilterPaths(), ";"));
        // The filter size reads 500 when nothing has been stored.
        assertEquals(500, pc.getFilterSize());
    }

    @Test
    public void loginTokensAndSortTypes() {
        PreferencesController pc = prefs();
        // The three-argument form stores all three tokens, while the one-argument form below
        // replaces only the first and leaves the ptoken "p1" as it was.
        pc.setUserBduss("b1", "p1", "s1");
        assertEquals("b1", pc.getUserBduss());
        assertEquals("p1", pc.getUserPtoken());
        pc.setUserBduss("b2");
        assertEquals("b2", pc.getUserBduss());
        assertEquals("p1", pc.getUserPtoken());
        // Empty strings overwrite the tokens, and the getter returns "", not a default.
        pc.setUserBduss("", "", "");
        assertEquals("", pc.getUserBduss());

        // An unknown key gives 0 from the one-argument form, and the two-argument form gives back
        // its default, here 1.
        assertEquals(0, pc.getLocalSortType("album_sort"));
        assertEquals(1, pc.getLocalSortType("/sdcard/pcsync", 1));
        pc.setLocalSortType("album_sort", 2);
        assertEquals(2, pc.getLocalSortType("album_sort"));
        // A null key also gives back the default.
        assertEquals(1, pc.getLocalSortType(null, 1));
    }
}
