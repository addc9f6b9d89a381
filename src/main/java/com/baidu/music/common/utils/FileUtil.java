package com.baidu.music.common.utils;

import java.io.File;

/**
 * Checks on folders picked by the user.
 */
public class FileUtil {

    /**
     * True when path names an existing folder.
     */
    public static boolean checkDir(String path) {
        if (StringUtils.isEmpty(path)) {
            return false;
        }
        return new File(path).isDirectory();
    }
}
