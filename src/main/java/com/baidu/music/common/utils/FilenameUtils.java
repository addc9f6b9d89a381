package com.baidu.music.common.utils;

/**
 * Name parts of a path or URL.
 */
public class FilenameUtils {

    /**
     * The part after the last '/' or '\': "http://a/b/c.lrc" gives "c.lrc". Null gives null.
     */
    public static String getName(String path) {
        if (path == null) {
            return null;
        }
        int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(index + 1);
    }

    /**
     * The extension of the name part, without the dot: "http://a/b/c.lrc" gives "lrc", a name
     * without a dot gives "". Null gives null.
     */
    public static String getExtension(String path) {
        String name = getName(path);
        if (name == null) {
            return null;
        }
        int index = name.lastIndexOf('.');
        return index < 0 ? "" : name.substring(index + 1);
    }
}
