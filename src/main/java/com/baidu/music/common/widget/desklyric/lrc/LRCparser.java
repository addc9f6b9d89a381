/*
 * Turns LRC lyric bytes or text into an LRC object that holds parallel arrays of start times in
 * microseconds and lyric lines. Byte input is decoded first, by checking for a byte order mark or
 * trying strict UTF-8. setString then splits the text into lines, gives each timestamp tag its own
 * entry, stores metadata tags on the LRC and sorts the entries by time. segmentLRC then splits any
 * line whose measured Paint width exceeds the given width into shorter timed pieces. getFormatLRC
 * is a separate path that only decodes and returns text without parsing it.
 */
package com.baidu.music.common.widget.desklyric.lrc;

import android.graphics.Paint;

import com.baidu.music.common.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.Vector;

public class LRCparser{
    /**
     * Charsets tried in order by getFormatLRC; one is accepted only if decoding and re-encoding
     * reproduces the leading bytes exactly.
     */
    private static String []codeFormats={"UTF-8","unicode","GBK","ISO8859-1","BIG5"};

    /**
     * dats must be non-null because setData reads its length at once; the result is null when no
     * timed line is found.
     */
    public static LRC parse(byte[] dats,String path,float size,float width){
        return setData(dats,path,size,width);
    }

    public static LRC parse(String dats, String path, float size, float width){
        try {
            return setString(dats,path,size,width);
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 没有转换的文件内容
     * @param dats
     * @param path
     * @return
     */
    private static LRC setData(byte[] dats, String path,float size,float width){
        // Stays null when every decode attempt below throws, which leads to the default-charset
        // fallback further down.
        String strData = null;
        // A byte order mark is only checked when the array is long enough to hold it.
        // EF BB BF is the UTF-8 byte order mark.
        if (dats.length >= 3 && dats[0] == (byte) 0xEF && dats[1] == (byte) 0xBB && dats[2] == (byte) 0xBF){
            try {
                strData =  new String(dats, "UTF-8");
            } catch (Exception e) {

            }
        } else if (dats.length >= 2 && dats[0] == (byte) 0xFF && dats[1] == (byte) 0xFE){
            // FF FE is the little-endian UTF-16 byte order mark.
            try {
                strData =  new String(dats, "unicode");
            } catch (Exception e) {

            }
        } else {
            // Decoding as UTF-8 reports malformed bytes by throwing, so the GBK fallback
            // runs when the data is not valid UTF-8.
            try {
                strData = Charset.forName("UTF-8").newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(dats)).toString();
            } catch (Exception e) {
                try {
                    strData = new String(dats, "GBK");
                } catch (Exception e1) {
                }
            }
        }
        // The platform default charset is the last resort, so setString always receives a string.
        if (strData == null){
            strData = new String(dats);
        }
        return setString(strData,path,size,width);
    }

    /**
     * Returns null for null input or fewer than five bytes; the byte order mark checks below read
     * up to three bytes without their own length checks.
     */
    public static String getFormatLRC(byte[] dats){
        String strData = null;
        if(dats != null && dats.length >= 5){
            // Only the first 200 bytes, or the whole array if it is shorter, take part in the
            // round-trip comparison.
            int dLen = 200;
            if (dats.length < dLen){
                dLen = dats.length;
            }
            if (dats[0] == (byte) 0xEF && dats[1] == (byte) 0xBB && dats[2] == (byte) 0xBF){
                try {
                    strData =  new String(dats, "UTF-8");
                    return strData;
                } catch (Exception e) {

                }
            } else if (dats[0] == (byte) 0xFF && dats[1] == (byte) 0xFE){
                try {
                    strData =  new String(dats, "unicode");
                    return strData;
                } catch (Exception e) {

                }
            }
            try{
                byte[] src = new byte[dLen];
                byte[] dst = new byte[dLen];
                System.arraycopy(dats, 0, src, 0, dLen);
                // Each candidate decodes the whole array, re-encodes it and compares the first
                // dLen bytes with the original; for example, GBK text decoded as UTF-8 yields
                // replacement characters whose bytes differ, so the next charset is tried.
                for (int i=0;i<codeFormats.length;i++){
                    String str = new String(dats, codeFormats[i]);
                    // If the re-encoded bytes are fewer than dLen, arraycopy throws, and the
                    // Throwable catch ends the search with strData still null.
                    System.arraycopy(str.getBytes(codeFormats[i]), 0, dst, 0, dLen);
                    if (Arrays.equals(src, dst)){
                        // ISO8859-1 maps every byte value to a character, so its round trip always
                        // matches; when it is reached, the text is decoded as GBK instead.
                        if (i==3)
                            strData = new String(dats, "GBK");
                        else
                            strData = new String(dats, codeFormats[i]);
                        break;
                    }
                }
            } catch (UnsupportedEncodingException e){
                e.printStackTrace();
            } catch (Throwable e){
                e.printStackTrace();
            }
            if (strData == null){
                strData = new String(dats);
            }
        }
        return strData;
    }

    /**
     * Returns null if any exception occurs or if no timed entry results; otherwise the result is
     * segmented to the given width.
     */
    private static LRC setString(String dats, String path,float size,float width){
        LRC lrc = null;
        lrc = new LRC();
        lrc.Path = path;
        try {
            Vector<String> LRCStrings = new Vector<String>();
            int position = 0;
            // Lines break only at '\n', and trim removes a trailing '\r'. The else branch handles
            // the last character, so the final line is kept even without a closing newline. Lines
            // of one character or fewer after trimming are dropped.
            for (int i = 0; i < dats.length(); i++) {
                if (i < dats.length() - 1) {
                    if (dats.charAt(i) == '\n') {
                        if (dats.substring(position, i).trim().length() > 1)
                            LRCStrings.addElement(dats.substring(position, i).trim());
                        position = i + 1;
                    }
                } else {
                    if (dats.substring(position, i + 1).trim().length() > 1)
                        LRCStrings.addElement(dats.substring(position, i + 1).trim());
                }

            }
            // Any line starting with '[' marks the lyrics as timed; otherwise isStatic keeps the
            // value the LRC object already had.
            for (int j = 0; j < LRCStrings.size(); j++) {
                String lrcstring = LRCStrings.elementAt(j);
                if (lrcstring.startsWith("[")) {
                    lrc.isStatic = false;
                }
            }

            Vector<LRCline> tempLRCS = new Vector<LRCline>();
            for (int i = 0; i < LRCStrings.size(); i++) {
                String lrcs = LRCStrings.elementAt(i);
                if (lrc.isStatic) {
                    // Untimed text gets a zero timestamp: getTime("00:00:00") reads minutes 0,
                    // then fails to parse "00:00" as seconds, which leaves sec at 0, so every line
                    // starts at time 0 in file order.
                    lrcs = "[00:00:00]" + lrcs;
                }
                String Words = getWords(lrcs);
                String[] tags = getTags(lrcs);

                // Each tag yields its own entry, so "[00:12.00][01:30.00]Hi" gives two entries
                // that share "Hi"; tags that do not start with a digit go to parseInfo as
                // metadata.
                for (int j = 0; j < tags.length; j++) {
                    LRCline ll = new LRCline();
                    ll.time = getTime(tags[j]);
                    if (ll.time >= 0) {
                        ll.words = Words;
                        tempLRCS.addElement(ll);
                    } else {
                        parseInfo(tags[j], lrc);
                    }
                }
            }

            // LRC_time and LRC_word are parallel: index i of one belongs with index i of the
            // other.
            lrc.LRC_time = new long[tempLRCS.size()];
            lrc.LRC_word = new String[tempLRCS.size()];

            for (int i = 0; i < tempLRCS.size(); i++) {
                lrc.LRC_time[i] = tempLRCS.elementAt(i).time;
                lrc.LRC_word[i] = tempLRCS.elementAt(i).words;
            }

            // Bubble sort by time that swaps both arrays together. Only strictly greater times are
            // swapped, so equal times keep file order, and a pass with no swaps ends the sort.
            for (int i = 0; i < lrc.LRC_time.length; i++) {
                boolean isChanged = false;
                for (int j = 0; j < lrc.LRC_time.length - i - 1; j++) {
                    if (lrc.LRC_time[j] > lrc.LRC_time[j + 1]) {
                        long TempTime = lrc.LRC_time[j];
                        lrc.LRC_time[j] = lrc.LRC_time[j + 1];
                        lrc.LRC_time[j + 1] = TempTime;

                        String TempSwords = lrc.LRC_word[j];
                        lrc.LRC_word[j] = lrc.LRC_word[j + 1];
                        lrc.LRC_word[j + 1] = TempSwords;
                        isChanged = true;
                    }
                }
                if (!isChanged) break;
            }
        } catch (Exception e) {
            lrc = null;
        } finally {
            // Runs after both success and exception, so a result without timed entries becomes
            // null instead of empty arrays.
            if (lrc != null && (lrc.LRC_time == null || lrc.LRC_time.length <= 0)) {
                lrc = null;
            }
        }
        if (lrc != null){
            lrc = segmentLRC(lrc,size,width);
        }
        return lrc;
    }

    /**
     * 获得这行歌词的内容
     * @param totalstring
     * @return
     */
    public static String getWords(String totalstring) {

        // Returns the text after the last ']': "[00:01.00]Hi" gives "Hi", while a line ending in
        // ']' or lacking ']' gives an empty string.
        String words;
        totalstring = totalstring.trim();
        if (totalstring.endsWith("]")) {
            words = "";
        } else if (totalstring.indexOf("]") < 0) {
            words = "";
        } else {
            words = totalstring.substring(totalstring.lastIndexOf(']') + 1, totalstring.length());
        }
        return words;
    }

    /**
     * 获得[ ]里的内容
     * @param totalstring
     * @return
     */
    public static String[] getTags(String totalstring) {

        String tagstring = "";
        String[] tags = new String[0];
        if (totalstring.indexOf('[') < 0 || totalstring.indexOf(']') < 0) {
            return tags;
        }
        Vector<String> tagList = new Vector<String>();
        // Characters are collected between '[' and ']'. The buffer resets at each '[', so text
        // outside brackets is discarded, and empty "[]" pairs are skipped.
        for (int i = 0; i < totalstring.length(); i++) {
            if (totalstring.charAt(i) == '[') {
                tagstring = "";
            } else if (totalstring.charAt(i) == ']') {
                if (tagstring.length() > 0)
                    tagList.addElement(tagstring);
            } else
                tagstring = tagstring + totalstring.charAt(i);
        }
        tags = new String[tagList.size()];
        for (int i = 0; i < tags.length; i++) {
            tags[i] = tagList.elementAt(i);
        }
        return tags;
    }

    /**
     *获得歌词的时间 
     * @param timestring
     * @return
     */
    public static long getTime(String timestring) {

        long time = -1;
        // timestring must be non-empty, which getTags ensures. A first character that is not a
        // digit returns -1, and setString treats that tag as metadata.
        if (timestring.charAt(0) > '9' || timestring.charAt(0) < '0') return time;
        //01:02.03
        int min = 0;
        int sec = 0;
        int mill = 0;
        int millScale = 10000;
        // Parse failures are swallowed, and the parts read before the failure are kept; for
        // example, "01:xx" keeps min 1 and gives 60,000,000.
        try {
            min = Integer.parseInt(timestring.substring(0, timestring.indexOf(':')));

            if (timestring.indexOf('.') >= 0) {
                sec = Integer.parseInt(timestring.substring(timestring.indexOf(':') + 1, timestring.indexOf('.')));
                String fraction = timestring.substring(timestring.indexOf('.') + 1, timestring.length());
                mill = Integer.parseInt(fraction);
                if (fraction.length() == 3) {
                    millScale = 1000;
                }
            } else {
                sec = Integer.parseInt(timestring.substring(timestring.indexOf(':') + 1, timestring.length()));
            }
        } catch (Exception e) {
        }

        // Times are in microseconds. A three-digit fraction is read as thousandths of a second,
        // any other as hundredths. For example, "01:02.03" gives 60,000,000 + 2,000,000 + 30,000 =
        // 62,030,000.
        time = (long) min * 60 * 1000000 + (long) sec * 1000000 + (long) mill * millScale;
        return time;
    }

    /**
     * 获得歌曲的一些信息 包括专辑，歌手，歌曲名  并不是每一个歌词都有的
     * @param tag
     * @param lrc
     */
    public static void parseInfo(String tag, LRC lrc) {


        String type;
        String value;
        // Tags without ':' are ignored. type is the text before the first ':' and value is
        // everything after it, so "ti:Song" sets Title to "Song"; unrecognised types change
        // nothing.
        if (tag.indexOf(':') < 0) return;
        if (tag.length() == 1) return;
        type = tag.substring(0, tag.indexOf(':'));
        value = tag.substring(tag.indexOf(':') + 1, tag.length());
        if (type.equals("ti"))
            lrc.Title = value;
        else if (type.equals("ar"))
            lrc.Artist = value;
        else if (type.equals("al"))
            lrc.Album = value;
        else if (type.equals("by"))
            lrc.By = value;
        else if(type.equals("offset")){
            // Offset keeps the tag's number as written, with no unit conversion here; a value that
            // is not a number leaves Offset unchanged.
            if(!StringUtils.isEmpty(value)){
                try{
                    lrc.Offset = Long.parseLong(value);
                }catch(NumberFormatException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each call creates a new Paint at the given text size and truncates the measured float width
     * to an int.
     */
    public static int getStringWidth(String words, float size) {
        Paint paint = new Paint();
        paint.setTextSize(size);
        return (int) paint.measureText(words);
    }

    /**
     * 歌词分割：把超出宽度的歌词行拆成多行
     */
    public static LRC segmentLRC(LRC lrc, float size, float width) {
        // newLRC is the same object as lrc, so the input's arrays are replaced in place and that
        // same instance is returned.
        LRC newLRC = lrc;
        Vector<String> newWords = new Vector<String>();
        Vector<Long> newTimes = new Vector<Long>();

        for (int i = 0; i < lrc.LRC_time.length; i++) {
            // Width is measured on the untrimmed line, while the splitting below works on the
            // trimmed copy.
            int textWidth = getStringWidth(lrc.LRC_word[i], size);

            if (textWidth > width) {
                boolean bHasMarks = false;
                int markPosition = 0;
                long sepTime2 = 0;
                long duringTime;
                // The piece timing spreads the time until the next entry; the last line is given
                // 5,000,000 microseconds.
                if (i < lrc.LRC_time.length - 1) {
                    duringTime = lrc.LRC_time[i + 1] - lrc.LRC_time[i];
                } else {
                    duringTime = 5000000;
                }
                String tempWord = lrc.LRC_word[i].trim();
                // sep is the piece count: a measured width of 450 against a width of 200 gives 2 +
                // 1 = 3 pieces, each lasting duringTime / 3 and holding about length / 3
                // characters.
                int sep = ((int) (getStringWidth(tempWord, size) / width)) + 1;
                long sepTime = duringTime / sep;
                int sepStr = tempWord.length() / sep;
                // For two pieces, a separator nearest the character midpoint is preferred, and
                // sepTime becomes its share of the duration by position; for example, a separator
                // at index 4 of 10 characters over 2,000,000 gives 800,000.
                if (sep == 2) {
                    sepStr = 0;
                    //再找找中间看有没有适合的分割点
                    for (int j = 0; j < tempWord.length(); j++) {
                        //查找此字符是否是分割字符
                        if (" ,;，；-_|".indexOf(tempWord.charAt(j)) >= 0) {
                            // The flag is set at any separator and cleared when a closer separator
                            // makes the first piece, up to and including the separator, too wide.
                            bHasMarks = true;
                            //找到了距离中点最近的一个分割点。
                            if (Math.abs(tempWord.length() / sep - sepStr) > Math.abs(tempWord.length() / sep - j)) {
                                sepStr = j;
                                sepTime = (sepStr * duringTime) / tempWord.length();
                                //如果第一块的字符超长，则回到原始状态。
                                if (width < getStringWidth(tempWord.substring(0, sepStr + 1), size)) {
                                    bHasMarks = false;
                                }

                            }
                        }
                    }
                    //看看后一块字符是否太长
                    if (bHasMarks) {
                        // If the text after the separator is still too wide, three pieces are
                        // made: the part before the separator, then the rest halved, with sepTime2
                        // about half of the rest's share of the duration.
                        String sepStr2Word = tempWord.substring(sepStr + 1, tempWord.length());
                        if (width < getStringWidth(sepStr2Word, size)) {
                            markPosition = sepStr + 1;
                            bHasMarks = false;
                            sepTime2 = (sepStr2Word.length() / 2 * duringTime) / tempWord.length();
                        }
                    }

                    if (!bHasMarks) {
                        if (markPosition > 0) {
                            newWords.add(tempWord.substring(0, markPosition - 1));
                            newWords.add(tempWord.substring(markPosition, markPosition + (tempWord.length() - markPosition) / 2));
                            newWords.add(tempWord.substring(markPosition + (tempWord.length() - markPosition) / 2, tempWord.length()));

                            newTimes.add(new Long(lrc.LRC_time[i]));
                            newTimes.add(new Long(lrc.LRC_time[i] + sepTime));
                            newTimes.add(new Long(lrc.LRC_time[i] + sepTime + sepTime2));
                            continue;
                        } else {
                            // Without a usable separator the line is halved by character count;
                            // sepTime is duringTime / 2 unless a rejected separator changed it.
                            newWords.add(tempWord.substring(0, tempWord.length() / 2));
                            newWords.add(tempWord.substring(tempWord.length() / 2, tempWord.length()));
                            newTimes.add(new Long(lrc.LRC_time[i]));
                            newTimes.add(new Long(lrc.LRC_time[i] + sepTime));
                            continue;
                        }

                    } else {
                        // The separator character itself is left out of both pieces.
                        newWords.add(tempWord.substring(0, sepStr));
                        newWords.add(tempWord.substring(sepStr + 1, tempWord.length()));
                        newTimes.add(new Long(lrc.LRC_time[i]));
                        newTimes.add(new Long(lrc.LRC_time[i] + sepTime));
                        continue;
                    }
                }
                // Three or more pieces are equal character chunks, with the last taking the
                // remainder: 25 characters in 3 pieces gives 0–8, 8–16 and 16–25, starting at 0,
                // sepTime and 2 × sepTime after the line's time.
                for (int j = 0; j < sep; j++) {
                    if (j == sep - 1) {
                        newWords.add(tempWord.substring(j * sepStr, tempWord.length()));
                    } else {
                        newWords.add(tempWord.substring(j * sepStr, j * sepStr + sepStr));
                    }
                    newTimes.add(new Long(lrc.LRC_time[i] + j * sepTime));
                }

            } else {
                newWords.add(lrc.LRC_word[i]);
                newTimes.add(new Long(lrc.LRC_time[i]));
            }
        }

        // Each branch adds one time for each word, so both vectors have the same size.
        newLRC.LRC_time = new long[newTimes.size()];
        newLRC.LRC_word = new String[newWords.size()];

        for (int i = 0; i < newWords.size(); i++) {
            newLRC.LRC_time[i] = newTimes.elementAt(i).longValue();
            newLRC.LRC_word[i] = newWords.elementAt(i);
        }

        return newLRC;
    }
}
