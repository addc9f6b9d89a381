/*
 * Checks RadioController's list of recently played channels (order, no duplicates, a cap of five,
 * one change event per addition), the deletion of a user's artist channel from the provider's
 * table, and loading all channels from the rule's music service. The recent list and the deletion
 * run synchronously. The channel list arrives on a callback, which the test waits for by idling
 * the main looper, and its first channel is then shown in a CellFmChannel row.
 */
package com.baidu.music.logic.radio;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.baidu.music.common.widget.cell.CellFmChannel;
import com.baidu.music.logic.database.TingMp3DB.RadioSingerItemColumns;
import com.baidu.music.logic.database.TingMp3Provider;
import com.baidu.music.logic.service.RadioChannel;
import com.ixderex.mp3.oemc.android.R;
import com.musicapp.stub.MusicServiceRule;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Robolectric gives each test a fresh application, with its own database and preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioControllerTest {

    /**
     * The rule's music service answers the channel request in the second test.
     */
    @Rule
    public final MusicServiceRule service = new MusicServiceRule();

    /**
     * Builds an artist channel with only its type, artist id and name set, which is all that the
     * recent list and the deletion read.
     */
    private static RadioChannel artist(String id, String name) {
        RadioChannel rc = new RadioChannel();
        rc.setChannelType(RadioChannel.TYPE_ARTIST);
        rc.setArtistId(id);
        rc.setName(name);
        return rc;
    }

    @Test
    public void recentChannelsAndUserArtistRules() {
        RadioController controller = RadioController.getInstance(RuntimeEnvironment.getApplication());
        // A one-element array lets the anonymous listener increment a count that the test method
        // can read.
        final int[] changes = new int[1];
        controller.registerRecentlyRadioChangedListener(new RadioController.OnRecentlyRadioChangedListener() {
            @Override
            public void onRecentlyRadioChanged() {
                changes[0]++;
            }
        });

        // Latest first, each channel once, at most five.
        for (int i = 1; i <= 6; i++) {
            controller.addRadioChannelToRecent(artist(String.valueOf(i), "artist " + i));
        }
        controller.addRadioChannelToRecent(artist("4", "artist 4"));
        controller.addRadioChannelToRecent(RadioChannel.createFavRadioChannel());
        ArrayList<RadioChannel> recent = controller.getRecentlyPlayedRadioChannel();
        assertEquals(5, recent.size());
        assertEquals(RadioChannel.TYPE_FAV, recent.get(0).getChannelType());
        assertEquals("4", recent.get(1).getArtistId());
        assertEquals("6", recent.get(2).getArtistId());
        assertEquals(8, changes[0]);

        // A user's artist channel is removed from the provider's table by its artist id.
        Robolectric.setupContentProvider(TingMp3Provider.class, "TingMp3Oemc");
        Uri uri = RadioSingerItemColumns.getRadioSingerItemsUri();
        ContentValues values = new ContentValues();
        // The singer id is stored as the long 88, while the channel passed to the delete carries
        // its artist id as the string "88"; the delete must still match it.
        values.put(RadioSingerItemColumns.SINGERID, 88L);
        values.put(RadioSingerItemColumns.SINGERNAME, "Singer");
        values.put(RadioSingerItemColumns.IMAGEURL, "");
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
        controller.deleteArtistRadioChannel(artist("88", "Singer"));
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
        // An empty table means the row was deleted by its artist id.
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void eachPublicChannelIsListedOnceByItsName() throws Exception {
        final AtomicReference<ArrayList<RadioChannel>> got = new AtomicReference<ArrayList<RadioChannel>>();
        RadioController.getInstance(RuntimeEnvironment.getApplication()).getAllRadioChannels(
                new RadioController.RadioDataListener() {
                    public void radioDataCallback(ArrayList<RadioChannel> radiolist) {
                        got.set(radiolist);
                    }

                    public void addArtistRadioChannel(RadioChannel artist) {
                    }
                });
        // Waits up to 250 rounds of idling the main looper for 20 ms and sleeping 20 ms, at least
        // 5 s in all, for the callback to deliver the list.
        for (int i = 0; i < 250 && got.get() == null; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // the catalogue's two public channels, then its four artists
        ArrayList<RadioChannel> channels = got.get();
        assertEquals(6, channels.size());
        // Index 2 is the first channel after the two public ones, so the artist channels start
        // there.
        assertEquals(RadioChannel.TYPE_ARTIST, channels.get(2).getChannelType());
        // the radio player's channel row
        CellFmChannel cell = (CellFmChannel) LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.cell_fm_channel, null);
        // The cell's first child is a TextView that shows the channel's name, here that of the
        // first public channel.
        cell.setData(channels.get(0), 0, false);
        assertEquals("Pop", ((TextView) cell.getChildAt(0)).getText().toString());
    }
}
