package com.baidu.music.common.utils;

import android.text.Spannable;
import android.text.style.ForegroundColorSpan;

import com.baidu.music.common.pinyin.PinyinParser;
import com.baidu.music.common.security.MD5Util;

import java.util.Locale;

/**
 * String helpers shared by the lists, the downloads and the local library.
 */
public class StringUtils {

    /** Colour of the query text inside a search result. */
    private static final int HOT_TITLE_COLOR = 0xff1a8ee6;

    /** Characters that no file system on the card accepts in a name. */
    private static final String ILLEGAL_FILE_NAME_CHARS = "\\/:*?\"<>|";

    /**
     * True for null or "". Blank text such as " " is not empty.
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * Replaces every occurrence of target with replacement. A null text gives null, and an empty
     * or null target leaves the text as it is.
     */
    public static String replace(String text, String target, String replacement) {
        if (text == null || isEmpty(target) || replacement == null) {
            return text;
        }
        return text.replace(target, replacement);
    }

    /**
     * Doubles each single quote, so the value can sit inside a quoted SQL literal: "it's" becomes
     * "it''s". Null gives null.
     */
    public static String escapeSql(String str) {
        if (str == null) {
            return null;
        }
        return str.replace("'", "''");
    }

    /**
     * The sort key of a title, artist or album: Chinese characters become their pinyin, the rest is
     * kept, and the whole key is upper-cased, so "刘德华" gives "LIUDEHUA" and "Love" gives "LOVE".
     * Null or empty text gives "".
     */
    public static String getPinyinString(PinyinParser parser, String str) {
        if (isEmpty(str)) {
            return "";
        }
        String pinyin = parser != null ? parser.parse(str) : str;
        return pinyin.toUpperCase(Locale.ENGLISH);
    }

    /**
     * Long.parseLong of the trimmed text; a null or non-numeric text throws
     * NumberFormatException, which the callers catch.
     */
    public static long parseLong(String str) {
        if (str == null) {
            throw new NumberFormatException("null");
        }
        return Long.parseLong(str.trim());
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes, 32 characters. Null gives null.
     */
    public static String md5s(String str) {
        return MD5Util.encode(str);
    }

    /**
     * Colours every occurrence of keyword in text, ignoring case. Nothing happens for an empty
     * keyword.
     */
    public static void highlightHotTitle(Spannable text, String keyword) {
        if (text == null || isEmpty(keyword)) {
            return;
        }
        String source = text.toString();
        int length = keyword.length();
        int start = 0;
        while (start + length <= source.length()) {
            if (source.regionMatches(true, start, keyword, 0, length)) {
                text.setSpan(new ForegroundColorSpan(HOT_TITLE_COLOR), start, start + length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                start += length;
            } else {
                start++;
            }
        }
    }

    /**
     * The letter a list section is filed under: an ASCII letter upper-cased, anything else '#'.
     */
    public static char formatFirstLetter(char c) {
        if (c >= 'a' && c <= 'z') {
            return (char) (c - 'a' + 'A');
        }
        if (c >= 'A' && c <= 'Z') {
            return c;
        }
        return '#';
    }

    /**
     * Replaces each character that a file name can't hold (\ / : * ? " < > | and control
     * characters) with '_'. Null gives null.
     */
    public static String escapeFileName(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 0x20 || ILLEGAL_FILE_NAME_CHARS.indexOf(c) >= 0) {
                sb.append('_');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * True when the two paths differ; two nulls count as the same path.
     */
    public static boolean isPathChange(String oldPath, String newPath) {
        if (oldPath == null) {
            return newPath != null;
        }
        return !oldPath.equals(newPath);
    }
}
