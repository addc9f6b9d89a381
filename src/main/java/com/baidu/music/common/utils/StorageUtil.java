package com.baidu.music.common.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * The storage volumes the library scan walks.
 */
public class StorageUtil {

    /**
     * The root of every mounted storage: the primary external storage first, then removable
     * cards. Each root is listed once.
     */
    public static ArrayList<String> getStoragePaths(Context context) {
        ArrayList<String> paths = new ArrayList<String>();
        if (EnvironmentUtilities.isSdcardExist()) {
            paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Each volume gives its app folder "<root>/Android/data/<package>/files"; the scan
            // wants the root above it.
            File[] appDirs = context.getExternalFilesDirs(null);
            if (appDirs != null) {
                for (File dir : appDirs) {
                    if (dir == null) {
                        continue;
                    }
                    String path = dir.getAbsolutePath();
                    int index = path.indexOf("/Android/data/");
                    if (index > 0) {
                        String root = path.substring(0, index);
                        if (!paths.contains(root) && new File(root).canRead()) {
                            paths.add(root);
                        }
                    }
                }
            }
        }
        return paths;
    }
}
