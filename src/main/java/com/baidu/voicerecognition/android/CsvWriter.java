/*
 * Writes comma-separated rows or single cells to a file through one OutputStreamWriter. It uses
 * the gb2312 charset unless another is given and overwrites the file unless the three-argument
 * constructor asks to append. Commas inside values become '-', and every value is followed by a
 * comma. Each write is flushed while holding a lock on the instance.
 */
package com.baidu.voicerecognition.android;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

class CsvWriter {

    private OutputStreamWriter m_Writer;
    private String mCharset = "gb2312";

    public CsvWriter(String filename) throws UnsupportedEncodingException, FileNotFoundException {
        m_Writer = new OutputStreamWriter(new FileOutputStream(filename, false), mCharset);
    }

    public CsvWriter(String filename, boolean append, String charset) throws UnsupportedEncodingException, FileNotFoundException{
        // A null charset keeps the gb2312 default.
        if(charset != null){
            mCharset = charset;
        }
        m_Writer = new OutputStreamWriter(new FileOutputStream(filename, append), mCharset);
    }

    public void writeRow(String[] Value) throws IOException {
        if (m_Writer == null) {
            return;
        }
        String result = "";

        String value;

        for (String str : Value) {
            value = str;
            value.replace(',', '-');

            // 逗号会破坏CSV的列分隔，替换为'-'
            result += value.replace(',', '-');
            result += ",";
        }

        synchronized(this) {
            // Rows end with CRLF. Because of the trailing comma, a row of n values has n+1 fields;
            // e.g. {"a","b,c"} writes "a,b-c,\r\n".
            m_Writer.write(result + "\r\n");
            m_Writer.flush();
        }
    }

    public void writeCell(String value) throws IOException {
        if (m_Writer == null) {
            return;
        }
        String result = "";

        // A null value throws NullPointerException here, before anything is written.
        result = value.replace(',', '-');
        result += ",";

        synchronized(this) {
            m_Writer.write(result);
            m_Writer.flush();
        }
    }

    public void close() throws IOException {
        if (m_Writer == null) {
            return;
        }
        synchronized(this) {
            // close ends the current line first, so cells written with writeCell form a final row
            // without their own terminator.
            m_Writer.write("\r\n");

            m_Writer.close();
        }
    }

}
