/*
 * Stores strings in the app's private files directory as Base64 of their UTF-8 bytes, and reads
 * them back by reversing both steps. Every method is static and resolves a bare file name through
 * Context, so names are relative to that directory. Reads and writes lock on the class object, so
 * a write cannot interleave with a read within this process. Delete, size, rename and existence
 * checks do not take that lock. A null or empty name gives an empty result or does nothing rather
 * than raising an error.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;

import com.baidu.android.common.security.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 提供将Base64编码的string写入文件和从文件读取Base64编码的string的操作。文件是保存在android app私有目录下文件。默认是base64编码，utf-8保存。
 *
 */

final class Base64FileOperator {
    /**
     * 默认不开启debug日志。
     */
    private static final boolean DEBUG = false;

    private static final String TAG = "Base64FileOperator";

    /**
     * 私有构造函数，防止被实例化。
     */
    private Base64FileOperator() {
    }

    /**
     * 利用context将对应的文件解码。
     *
     * @param context  上下文。
     * @param fileName 文件名字。
     * @return 返回解码出来的字符串。
     */
    public static String decodeFromFile(Context context, String fileName) {
        String ret = null;
        if (fileName == null || fileName.length() == 0) {
            ret = "";
        } else {


            // 文件操作
            synchronized (Base64FileOperator.class) {
                // getFileStreamPath maps the bare name into the private files directory, so the
                // name must not contain a path separator.
                File file = context.getFileStreamPath(fileName);
                // 文件不存在时直接返回
                if (!file.exists()) {
                    // A missing file yields the same empty string as an empty name, so callers
                    // cannot tell the two cases apart.
                    return "";
                }
                // 按文件大小开byte数组存放读到的内容
                byte[] b = null;
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    // The buffer is sized from the current file length, and its whole content is
                    // then decoded as a single Base64 block.
                    int txtFileSize = (int) file.length();
                    b = new byte[txtFileSize];
                    fis.read(b);

                    // 解码
                    b = Base64.decode(b);

                    // The decoded bytes are read as UTF-8, matching the charset encodeToFile uses
                    // before encoding.
                    ret = new String(b, "utf-8");
                } catch (FileNotFoundException e) {
                    // I/O failures collapse to an empty string, the same result as a missing file.
                    ret = "";
                } catch (IOException e) {
                    ret = "";
                } finally {
                    // The stream is closed in finally so the descriptor is released on every path;
                    // a failure while closing is ignored and the decoded result still stands.
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                        }
                    }
                }

            }

        }
        return ret;
    }

    /**
     * 利用context将sourceBase64String编码到文件。
     * @param context           上下文。
     * @param fileName          文件名字。
     * @param sourceBase64String 要编码的源字符串。
     * @return 操作是否成功。
     */
    public static boolean encodeToFile(Context context, String fileName, String sourceBase64String) {
        boolean ret = false;

        // An empty source string is rejected along with null, so this method cannot store an empty
        // value and returns false without touching any existing file.
        if (fileName == null || sourceBase64String == null || fileName.length() == 0
                || sourceBase64String.length() == 0) {
            return ret;
        } else {
            // 文件读写
            synchronized (Base64FileOperator.class) {
                FileOutputStream fos = null;
                try {
                    // 字符串转byte
                    byte b[] = null;
                    String base64Str = null;
                    // 以私有模式覆盖写文件
                    fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                    // Example: "ab" gives UTF-8 bytes 0x61 0x62, which Base64 renders as "YWI=",
                    // and that text is what ends up in the file.
                    base64Str = Base64.encode(sourceBase64String.getBytes("utf-8"), "utf-8");
                    // Base64 output is plain ASCII, so the default charset produces the same bytes
                    // as UTF-8 would.
                    b = base64Str.getBytes();
                    fos.write(b);
                    // Set only after write returns; a failure during close is swallowed and does
                    // not reset it to false.
                    ret = true;
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * 利用context将名字为fileName的文件删除。
     *
     * @param context  上下文。
     * @param fileName 文件名字。文件是保存在android app私有目录下的文件。
     */
    public static void deleteFile(Context context, String fileName) {
        // A null or empty name is ignored. The result of delete is not passed back to the caller.
        if (fileName != null && fileName.length() != 0) {
            // 文件操作
            File file = context.getFileStreamPath(fileName);
            // 文件不存在时直接返回
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * 利用context获取名字为fileName的文件的大小（命名的时候可以考虑带后缀名以便能看到文件），返回0表示文件不存在，非0表示文件存在，且表示文件大小。单位为byte。
     *
     * @param context  上下文。
     * @param fileName 文件名。文件是保存在android app私有目录下的文件。
     * @return 返回以fileName作为文件名的文件的大小。
     */
    public static long getFileSize(Context context, String fileName) {
        long size = 0;
        if (fileName != null && fileName.length() != 0) {
            // 文件操作
            File file = context.getFileStreamPath(fileName);
            // 文件不存在时返回0
            if (file.exists()) {
                // A missing file and an existing empty file both give 0, so a result of 0 does not
                // prove the file is absent.
                size = file.length();
            }
        }
        return size;
    }

    /**
     * 利用context重命名名字为fileName的文件。
     *
     * @param context    上下文。
     * @param oldFileName 旧文件名字。如果旧的文件不存在就直接返回。
     * @param newFileName 新文件名字。
     */
    public static void renameFile(Context context, String oldFileName, String newFileName) {
        // Nothing happens if either name is null or empty.
        if (oldFileName != null && newFileName != null && oldFileName.length() != 0 && newFileName.length() != 0) {
            // 文件操作
            File file = context.getFileStreamPath(oldFileName);
            // 旧文件不存在时直接返回
            if (!file.exists()) {
                return;
            }
            File newFile = context.getFileStreamPath(newFileName);
            // Both names resolve into the same private directory. The boolean result of renameTo
            // is not passed back to the caller.
            file.renameTo(newFile);
        }
    }

    /**
     * 利用context查看fileName文件名字的文件是否存在。
     *
     * @param context  上下文。
     * @param fileName 查看是否存在的文件。
     * @return 若文件存在返回true， 否则返回false。
     */
    public static boolean existFile(Context context, String fileName) {
        boolean ret = false;
        if (fileName == null || fileName.length() == 0) {
            ret = false;
        } else {
            // 文件操作
            File file = context.getFileStreamPath(fileName);
            // 文件不存在时返回false
            if (!file.exists()) {
                ret = false;
            } else {
                ret = true;
            }
        }
        return ret;
    }

}
