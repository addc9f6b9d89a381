/*
 * Each test pins the exact output of the string, music-name, file-name and file utilities for a
 * few inputs. The tests use an in-memory SQLite database, a directly built PinyinParser,
 * Robolectric's application context and its cache directory for throwaway lyric files.
 */
package com.baidu.music.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.baidu.music.common.pinyin.PinyinParser;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules the library, download and lyric jobs rest on: quoting names into SQL and file names, the
 * pinyin sort keys and section letters, song file names with their quality tags, the player's
 * time text, and telling the charset of a lyric file.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    @Test
    public void escapedNamesMatchInSqlAndMakeSafeFileNames() {
        // A null path creates an in-memory database that disappears on close.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE music (_display_name TEXT)");
        ContentValues values = new ContentValues();
        values.put("_display_name", "Guns-Rock'n'Roll-Live-128.mp3");
        db.insert("music", null, values);
        // Builds the untagged Guns-Rock'n'Roll-Live name; the stored value adds a -128 tag, so the
        // LIKE with % on both sides still matches.
        String saveName = MusicUtils.buildSongName("Guns", "Rock'n'Roll", "Live");
        // escapeSql doubles the apostrophes in Rock'n'Roll; left single, they would end the string
        // literal inside the statement.
        Cursor c = db.rawQuery("SELECT * FROM music WHERE _display_name like '%"
                + StringUtils.escapeSql(saveName) + "%'", null);
        assertEquals(1, c.getCount());
        c.close();
        db.close();

        assertEquals("it''s", StringUtils.escapeSql("it's"));
        // Each slash, colon, question mark, asterisk, bar and double quote becomes an underscore,
        // while spaces stay.
        assertEquals("AC_DC_ Back_ _a_b_", StringUtils.escapeFileName("AC/DC: Back? *a|b\""));
        assertEquals("online-x%20y", "online-" + StringUtils.replace("x y", " ", "%20"));
    }

    @Test
    public void pinyinKeysSortChineseWithLatinAndGiveSectionLetters() {
        PinyinParser parser = new PinyinParser();
        // Each character maps to its upper-case pinyin syllable, joined without spaces.
        assertEquals("LIUDEHUA", StringUtils.getPinyinString(parser, "刘德华"));
        // Latin letters are upper-cased and kept alongside the pinyin of the Chinese part.
        assertEquals("BEYONDLEDUI", StringUtils.getPinyinString(parser, "Beyond乐队"));
        // The ü syllable is written with V.
        assertEquals("LV", StringUtils.getPinyinString(parser, "绿"));
        assertEquals("", StringUtils.getPinyinString(parser, ""));
        // Chinese titles sort among Latin ones by their pinyin.
        assertTrue(StringUtils.getPinyinString(parser, "爱").compareTo("BEAT IT") < 0);
        assertTrue(StringUtils.getPinyinString(parser, "张学友")
                .compareTo(StringUtils.getPinyinString(parser, "Yesterday")) > 0);

        assertEquals('L', StringUtils.formatFirstLetter('l'));
        assertEquals('B', StringUtils.formatFirstLetter('B'));
        // A lower-case letter is upper-cased, while a digit or a full-width bracket falls into the
        // # section.
        assertEquals('#', StringUtils.formatFirstLetter('1'));
        assertEquals('#', StringUtils.formatFirstLetter('《'));
    }

    @Test
    public void songFileNamesCarryTheirQualityTag() {
        assertEquals("S-A-T", MusicUtils.buildSongName("S", "A", "T"));
        // An empty or null part is dropped together with its dash.
        assertEquals("A-T", MusicUtils.buildSongName("", "A", "T"));
        assertEquals("S-T", MusicUtils.buildSongName("S", null, "T"));
        // The quality index picks the tag: 0 gives 128, 2 gives 320 and 3 gives flac.
        assertEquals("S-A-T-128", MusicUtils.buildSongNameWithQuality("S", "A", "T", 0));
        assertEquals("S-A-T-320", MusicUtils.buildSongNameWithQuality("S", "A", "T", 2));
        assertEquals("S-A-T-flac", MusicUtils.buildSongNameWithQuality("S", "A", "T", 3));
        assertEquals("S-A-T-128", MusicUtils.buildSongNameWithBitrate("S", "A", "T", 128));
        // The library strips the tag at the last '-' to find the plain name again.
        String tagged = MusicUtils.buildSongNameWithQuality("S", "A", "T", 1);
        assertEquals(MusicUtils.buildSongName("S", "A", "T"),
                tagged.substring(0, tagged.lastIndexOf('-')));

        // cleanText trims the ends and collapses runs of whitespace into one space.
        assertEquals("a b", MusicUtils.cleanText("  a \t b "));
        assertEquals("lrc", FilenameUtils.getExtension("http://host/dir/123.lrc"));
        assertEquals("123.lrc", FilenameUtils.getName("http://host/dir/123.lrc"));
        // With no dot in the last path segment, the extension is empty.
        assertEquals("", FilenameUtils.getExtension("http://host/dir/123"));
    }

    @Test
    public void timeTextIsMinutesAndSecondsWithHoursOnlyWhenNeeded() {
        Context context = RuntimeEnvironment.getApplication();
        // Takes seconds and gives two-digit minutes and seconds up to 59:59; from 3600 s an hour
        // field appears, so 3725 s is 1 h, 2 min and 5 s.
        assertEquals("00:00", MusicUtils.makeTimeString(context, 0));
        assertEquals("01:05", MusicUtils.makeTimeString(context, 65));
        assertEquals("59:59", MusicUtils.makeTimeString(context, 3599));
        assertEquals("1:02:05", MusicUtils.makeTimeString(context, 3725));
    }

    @Test
    public void lyricCharsetIsToldFromTheBytes() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        String text = "[00:01.00]月亮代表我的心";
        // The same lyric line is written in three encodings; the GBK and UTF-8 files have no byte
        // order mark, so they are told apart by their byte patterns.
        assertEquals("GBK", FileUtils.getFileCharset(write(dir, "gbk.lrc", text.getBytes("GBK"))));
        assertEquals("UTF-8",
                FileUtils.getFileCharset(write(dir, "utf8.lrc", text.getBytes("UTF-8"))));
        byte[] utf16 = text.getBytes("UTF-16LE");
        byte[] withBom = new byte[utf16.length + 2];
        // FF FE is the UTF-16 little-endian byte order mark, placed before the text.
        withBom[0] = (byte) 0xff;
        withBom[1] = (byte) 0xfe;
        System.arraycopy(utf16, 0, withBom, 2, utf16.length);
        assertEquals("UTF-16LE", FileUtils.getFileCharset(write(dir, "utf16.lrc", withBom)));
    }

    private static String write(File dir, String name, byte[] data) throws Exception {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        // Returns the path, which is the form getFileCharset takes.
        return f.getPath();
    }
}
