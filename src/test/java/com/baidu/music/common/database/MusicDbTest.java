/*
 * Checks the annotation-driven persistence layer against Robolectric's SQLite. A Record entity
 * mapped by @Table, @Id, @Property and @Transient is saved, read, updated, queried by a field map
 * and deleted through a BaseDao subclass. MusicDb.deleteByWhere clears the table. The second test
 * empties the table first, so its counts depend only on its own rows.
 */
package com.baidu.music.common.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.baidu.music.common.database.annotation.Id;
import com.baidu.music.common.database.annotation.Property;
import com.baidu.music.common.database.annotation.Table;
import com.baidu.music.common.database.annotation.Transient;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MusicDbTest {

    @Table(name = "test_record")
    public static class Record {
        /**
         * Left null until save, and the first test expects save to write the generated key back
         * into this field.
         */
        @Id(column = "_id")
        public Integer id;
        /**
         * Mapped to the song_id column, which is the name findAll's order clause must use; find's
         * map uses the field name songId instead.
         */
        @Property(column = "song_id")
        public long songId;
        /**
         * Fields without an annotation are still stored under a column the DAO derives; the round
         * trip shows that String, Date and boolean values come back intact.
         */
        public String title;
        public Date modifyTime;
        public boolean liked;
        /**
         * Never written, so a loaded Record has note null even though record() sets it.
         */
        @Transient
        public String note;
    }

    /**
     * Only binds the DAO to Record with Integer keys and the Robolectric application context.
     */
    public static class RecordDao extends BaseDao<Record, Integer> {
        public RecordDao() {
            super(RuntimeEnvironment.getApplication(), Record.class);
        }
    }

    /**
     * Builds an unsaved Record whose fields all derive from songId: for songId 42, modifyTime is
     * 42000 ms and liked is true because 42 is even.
     */
    private static Record record(long songId, String title) {
        Record r = new Record();
        r.songId = songId;
        r.title = title;
        r.modifyTime = new Date(1000L * songId);
        r.liked = songId % 2 == 0;
        r.note = "not stored";
        return r;
    }

    @Test
    public void entityRoundTripThroughBaseDao() {
        RecordDao dao = new RecordDao();
        Record saved = record(42, "Moonlight");
        dao.save(saved);
        assertNotNull(saved.id);

        Record loaded = dao.get(saved.id);
        assertEquals(42, loaded.songId);
        assertEquals("Moonlight", loaded.title);
        assertEquals(new Date(42000), loaded.modifyTime);
        assertTrue(loaded.liked);
        assertNull(loaded.note);

        // Only the title changes, and update must rewrite the same row, so find by songId still
        // yields one match rather than a duplicate.
        loaded.title = "Moonlight (live)";
        dao.update(loaded);
        Map<String, Object> bySong = new HashMap<String, Object>();
        // The value is a Long to match the long field, and the key is the field name rather than
        // the song_id column.
        bySong.put("songId", 42L);
        List<Record> found = dao.find(bySong);
        assertEquals(1, found.size());
        assertEquals("Moonlight (live)", found.get(0).title);

        dao.delete(saved.id);
        assertNull(dao.get(saved.id));
        assertTrue(dao.find(bySong).isEmpty());
    }

    @Test
    public void findMatchesAllFieldsNullsAndQuotes() {
        RecordDao dao = new RecordDao();
        MusicDb db = MusicDb.create(RuntimeEnvironment.getApplication());
        // A null where clause removes every Record row, so the counts below see only this test's
        // rows.
        db.deleteByWhere(Record.class, null);
        dao.save(record(1, "a"));
        dao.save(record(2, "b"));
        dao.save(record(3, null));

        Map<String, Object> query = new HashMap<String, Object>();
        query.put("title", "b");
        query.put("liked", true);
        // Every map entry must match: title b with liked true hits song 2, which is even, while
        // liked false excludes it.
        assertEquals(1, dao.find(query).size());
        query.put("liked", false);
        assertTrue(dao.find(query).isEmpty());

        Map<String, Object> noTitle = new HashMap<String, Object>();
        // A null value matches rows whose title is null, which here is only song 3.
        noTitle.put("title", null);
        assertEquals(3, dao.find(noTitle).get(0).songId);

        // Ordering by the column descending puts songId 3 first among the three rows.
        List<Record> ordered = dao.findAll("song_id DESC");
        assertEquals(3, ordered.size());
        assertEquals(3, ordered.get(0).songId);

        // Values are bound, so quotes in them are plain text.
        dao.save(record(7, "it's"));
        Map<String, Object> quoted = new HashMap<String, Object>();
        quoted.put("title", "it's");
        assertEquals(1, dao.find(quoted).size());
        quoted.put("title", "x' OR '1'='1");
        assertTrue(dao.find(quoted).isEmpty());

        // Clearing again leaves the no-argument findAll empty.
        db.deleteByWhere(Record.class, null);
        assertTrue(dao.findAll().isEmpty());
    }
}
