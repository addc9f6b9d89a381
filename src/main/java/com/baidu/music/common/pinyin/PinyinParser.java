package com.baidu.music.common.pinyin;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * Turns Chinese text into Hanyu Pinyin for the sort and index keys of the local lists. The
 * readings come from pinyin4j: lower case, no tone marks, 'ü' written as 'v' (绿 gives "lv").
 * One parser is made per scan and reused for every row.
 */
public class PinyinParser {

    private final HanyuPinyinOutputFormat mFormat;

    public PinyinParser() {
        mFormat = new HanyuPinyinOutputFormat();
        mFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        mFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * The first reading of a Chinese character, e.g. "hua" for 华, or null when c is not a
     * Chinese character. A character with several readings gives the first one pinyin4j lists.
     */
    public String getPinyin(char c) {
        String[] readings;
        try {
            readings = PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
        } catch (net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination e) {
            // Only tone marks combined with 'v' are refused, which this format never asks for.
            return null;
        }
        if (readings == null || readings.length == 0) {
            return null;
        }
        return readings[0];
    }

    /**
     * Replaces each Chinese character of text with its pinyin and keeps every other character:
     * "刘德华" gives "liudehua", "Beyond乐队" gives "Beyondledui". Null gives "".
     */
    public String parse(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length() * 3);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String pinyin = c < 0x80 ? null : getPinyin(c);
            if (pinyin != null) {
                sb.append(pinyin);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
