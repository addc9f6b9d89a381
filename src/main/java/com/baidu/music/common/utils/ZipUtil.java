package com.baidu.music.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a single file into a zip archive.
 */
public class ZipUtil {

    private static final String TAG = "ZipUtil";

    /**
     * Writes srcPath into a new archive at zipPath, as one entry named after the file, replacing
     * any archive there. False, with no archive left behind, when srcPath is missing or the write
     * fails.
     */
    public static boolean zip(String srcPath, String zipPath) {
        File src = new File(srcPath);
        File dst = new File(zipPath);
        if (!src.isFile()) {
            return false;
        }
        InputStream in = null;
        ZipOutputStream out = null;
        boolean ok = false;
        try {
            in = new FileInputStream(src);
            out = new ZipOutputStream(new FileOutputStream(dst));
            out.putNextEntry(new ZipEntry(src.getName()));
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.closeEntry();
            out.finish();
            ok = true;
        } catch (IOException e) {
            LogUtil.e(TAG, "zip " + srcPath, e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                ok = false;
            }
            if (!ok) {
                dst.delete();
            }
        }
        return ok;
    }
}
