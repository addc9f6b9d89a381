/*
 * Stand-in for the product maker's common utilities (com.baidu.android.common.util), which can't
 * be had: the MD5 digest as hex.
 */
package com.baidu.android.common.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Util {

    private Util() {
    }

    /**
     * The MD5 of data in hex, upper-case when upperCase is true.
     */
    public static String toMd5(byte[] data, boolean upperCase) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            sb.append(String.format(upperCase ? "%02X" : "%02x", b & 0xff));
        }
        return sb.toString();
    }
}
