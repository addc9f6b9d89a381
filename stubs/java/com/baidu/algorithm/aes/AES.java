/*
 * Stand-in for the product maker's AES library (com.baidu.algorithm.aes), which can't be had:
 * encrypts request and log parameters with AES through javax.crypto.
 */
package com.baidu.algorithm.aes;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Encrypts text (UTF-8) with AES/ECB/PKCS5Padding under the UTF-8 bytes of key and returns the
     * cipher text in lower-case hex. A key of 16, 24 or 32 bytes is used as it is; the MD5 digest
     * of any other key (such as the placeholders the callers hold) is used in its place.
     */
    public static String encrypt(String key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        byte[] keyBytes = key.getBytes(UTF_8);
        if (keyBytes.length != 16 && keyBytes.length != 24 && keyBytes.length != 32) {
            keyBytes = java.security.MessageDigest.getInstance("MD5").digest(keyBytes);
        }
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
        byte[] out = cipher.doFinal(text.getBytes(UTF_8));
        char[] hex = new char[out.length * 2];
        for (int i = 0; i < out.length; i++) {
            hex[i * 2] = HEX[(out[i] >> 4) & 0xf];
            hex[i * 2 + 1] = HEX[out[i] & 0xf];
        }
        return new String(hex);
    }
}
