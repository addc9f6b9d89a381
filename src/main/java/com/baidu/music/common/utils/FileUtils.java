package com.baidu.music.common.utils;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the folders on the card and the app's own files.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    private static final int BUFFER_SIZE = 8192;

    /** How much of a lyric file is read to tell its charset. */
    private static final int CHARSET_PROBE_SIZE = 4096;

    /**
     * Makes the folder and any missing parents. True when the folder exists afterwards.
     */
    public static boolean createNewDirectory(File dir) {
        if (dir == null) {
            return false;
        }
        if (dir.isDirectory()) {
            return true;
        }
        return dir.mkdirs() || dir.isDirectory();
    }

    public static boolean isDirectory(File file) {
        return file != null && file.isDirectory();
    }

    /**
     * Copies src over dst, making dst's folder when needed. False when src can't be read or dst
     * can't be written; a partly written dst is then deleted.
     */
    public static boolean copyfile(File src, File dst) {
        if (src == null || dst == null || !src.isFile()) {
            return false;
        }
        File parent = dst.getParentFile();
        if (parent != null) {
            createNewDirectory(parent);
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            LogUtil.e(TAG, "copyfile " + src + " -> " + dst, e);
            closeQuietly(out);
            out = null;
            dst.delete();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Deletes every file below path, in sub-folders too, and keeps the folders themselves.
     */
    public static void delAllFileWithoutDir(String path) {
        if (StringUtils.isEmpty(path)) {
            return;
        }
        File dir = new File(path);
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                delAllFileWithoutDir(child.getAbsolutePath());
            } else {
                child.delete();
            }
        }
    }

    /**
     * Writes data to fileName in the app's files folder ("/log" gives "<files dir>/log"),
     * appending or replacing. False when the write fails.
     */
    public static boolean writeToFile(Context context, byte[] data, String fileName, boolean append) {
        if (context == null || data == null || StringUtils.isEmpty(fileName)) {
            return false;
        }
        File file = new File(context.getFilesDir(), fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file, append);
            out.write(data);
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * The path itself when a non-empty file is there, otherwise null, so an empty file left by a
     * failed download counts as missing.
     */
    public static String checkFile(String path) {
        if (StringUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        if (file.isFile() && file.length() > 0) {
            return path;
        }
        return null;
    }

    /**
     * Guesses the charset of a text file such as a lyric: a byte-order mark names it ("UTF-8",
     * "UTF-16LE", "UTF-16BE"); otherwise text that is valid UTF-8 gives "UTF-8" and anything else
     * "GBK", the usual charset of Chinese lyric files.
     */
    public static String getFileCharset(String path) {
        byte[] head = new byte[CHARSET_PROBE_SIZE];
        int length = 0;
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(path));
            int n;
            while (length < head.length && (n = in.read(head, length, head.length - length)) != -1) {
                length += n;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(in);
        }
        if (length >= 3 && (head[0] & 0xff) == 0xef && (head[1] & 0xff) == 0xbb
                && (head[2] & 0xff) == 0xbf) {
            return "UTF-8";
        }
        if (length >= 2 && (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xfe) {
            return "UTF-16LE";
        }
        if (length >= 2 && (head[0] & 0xff) == 0xfe && (head[1] & 0xff) == 0xff) {
            return "UTF-16BE";
        }
        return isUtf8(head, length) ? "UTF-8" : "GBK";
    }

    /**
     * True when the bytes are well-formed UTF-8. A sequence cut off by the end of the probe
     * counts as well-formed.
     */
    private static boolean isUtf8(byte[] data, int length) {
        int i = 0;
        while (i < length) {
            int b = data[i] & 0xff;
            int follow;
            if (b < 0x80) {
                follow = 0;
            } else if (b >= 0xc2 && b <= 0xdf) {
                follow = 1;
            } else if (b >= 0xe0 && b <= 0xef) {
                follow = 2;
            } else if (b >= 0xf0 && b <= 0xf4) {
                follow = 3;
            } else {
                return false;
            }
            for (int j = 1; j <= follow; j++) {
                if (i + j >= length) {
                    return true;
                }
                if ((data[i + j] & 0xc0) != 0x80) {
                    return false;
                }
            }
            i += follow + 1;
        }
        return true;
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // Nothing more can be done with a stream that fails to close.
            }
        }
    }
}
