/*
 * Tests the music content provider in Robolectric, reached through the application's
 * ContentResolver under the authority registered in setUp. The tests cover an insert, query and
 * delete round trip on playlists, deletes on radio singer rows whose selection arguments are
 * bound, and schema upgrades. For the upgrade tests, oldDatabase first writes a raw SQLite file at
 * the provider's database path with an older version number and hand-made tables. The following
 * resolver call then shows whether the provider rebuilt or migrated that file.
 */
package com.baidu.music.logic.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.baidu.music.logic.database.TingMp3DB.PlaylistColumns;
import com.baidu.music.logic.database.TingMp3DB.RadioSingerItemColumns;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TingMp3ProviderTest {

    private ContentResolver mResolver;

    @Before
    public void setUp() {
        // Must run before any resolver call; without it the resolver has no provider for these
        // URIs.
        Robolectric.setupContentProvider(TingMp3Provider.class, "TingMp3Oemc");
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Asserts the cursor is non-null and closes it in finally, so a failing getCount still
     * releases it.
     */
    private int count(Uri uri, String where, String[] args) {
        Cursor c = mResolver.query(uri, null, where, args, null);
        assertNotNull(c);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void playlistInsertQueryDeleteRoundTrip() {
        ContentValues values = new ContentValues();
        values.put(PlaylistColumns.NAME, "Evening");
        Uri row = mResolver.insert(PlaylistColumns.getContentUri(), values);
        assertNotNull(row);

        Cursor c = mResolver.query(PlaylistColumns.getContentUri(),
                new String[] { PlaylistColumns._ID, PlaylistColumns.NAME, PlaylistColumns.DATE_ADDED },
                PlaylistColumns.NAME + "=?", new String[] { "Evening" }, null);
        assertNotNull(c);
        assertTrue(c.moveToFirst());
        // Column 0 is _ID in the projection above, and it matches the id parsed from the URI
        // insert returned.
        assertEquals(ContentUris.parseId(row), c.getLong(0));
        // The provider stamps date_added, in seconds.
        assertTrue(c.getLong(2) > 0 && c.getLong(2) <= System.currentTimeMillis() / 1000);
        c.close();

        // Deleting by the id URI removes exactly that one row.
        assertEquals(1, mResolver.delete(
                ContentUris.withAppendedId(PlaylistColumns.getContentUri(), ContentUris.parseId(row)),
                null, null));
        assertEquals(0, count(PlaylistColumns.getContentUri(), PlaylistColumns.NAME + "=?",
                new String[] { "Evening" }));
    }

    @Test
    public void radioSingerRowsAreDeletedWithBoundArguments() {
        Uri uri = RadioSingerItemColumns.getRadioSingerItemsUri();
        for (long id = 1; id <= 2; id++) {
            ContentValues values = new ContentValues();
            values.put(RadioSingerItemColumns.SINGERID, id);
            values.put(RadioSingerItemColumns.SINGERNAME, "singer " + id);
            values.put(RadioSingerItemColumns.IMAGEURL, "");
            assertNotNull(mResolver.insert(uri, values));
        }
        assertEquals(2, count(uri, null, null));
        // "1" is bound to the ? placeholder, removing only singer 1 and leaving singer 2.
        assertEquals(1, mResolver.delete(uri, RadioSingerItemColumns.SINGERID + "=?", new String[] { "1" }));
        assertEquals(1, count(uri, RadioSingerItemColumns.SINGERID + "=?", new String[] { "2" }));
        assertEquals(0, count(uri, RadioSingerItemColumns.SINGERID + "=?", new String[] { "1" }));
    }

    @Test
    public void databaseOlderThanVersionThreeIsRebuilt() {
        // The stored table has no name column, so the insert below succeeds only if the provider
        // replaced the version 2 table.
        oldDatabase(2, "CREATE TABLE playlists (_id INTEGER PRIMARY KEY, legacy TEXT)");

        ContentValues values = new ContentValues();
        values.put(PlaylistColumns.NAME, "Kept after upgrade");
        assertNotNull(mResolver.insert(PlaylistColumns.getContentUri(), values));
        assertEquals(1, count(PlaylistColumns.getContentUri(), PlaylistColumns.NAME + "=?",
                new String[] { "Kept after upgrade" }));
    }

    @Test
    public void upgradeFromVersionSixKeepsStoredBitrate() {
        // A version 6 row with bitrate 2; the query after the provider opens the file must still
        // read 2.
        oldDatabase(6, "CREATE TABLE musicInfo (_id INTEGER PRIMARY KEY, title_key TEXT, bitrate INTEGER DEFAULT 0)",
                "INSERT INTO musicInfo (title_key, bitrate) VALUES ('song', 2)");

        Cursor c = mResolver.query(TingMp3DB.MusicInfoColumns.getContentUri(),
                new String[] { "bitrate" }, null, null, null);
        assertNotNull(c);
        assertTrue(c.moveToFirst());
        assertEquals(2, c.getInt(0));
        c.close();
    }

    /** Leaves a database of an older version where the provider will open its own. */
    private static void oldDatabase(int version, String... statements) {
        // The same path the provider opens via DATABASE_NAME; mkdirs because the databases folder
        // may not exist yet.
        File file = RuntimeEnvironment.getApplication().getDatabasePath(TingMp3Provider.DATABASE_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String sql : statements) {
            old.execSQL(sql);
        }
        // Stores the version number the provider finds when it opens the file, which decides
        // whether it rebuilds or migrates.
        old.setVersion(version);
        // Closed so that the provider opens the file by itself, with nothing left held open from
        // here.
        old.close();
    }
}
