package com.baidu.share;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密分享数据包的字段。
 * <p>
 * AES in CBC mode. The key is built from the device's ANDROID_ID and the share permission, so
 * the apps of the device that hold that permission build the same key. The random IV is put in
 * front of the cipher text, and the whole is Base64 encoded.
 */
public class Crypto {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Null stays null, since the receiver and data fields may be absent.
     */
    static String encrypt(Context context, String text) throws Exception {
        if (text == null) {
            return null;
        }
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(context), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    private static SecretKeySpec key(Context context) throws Exception {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] key = md5.digest((androidId + ShareConstants.getSharePermission()).getBytes("UTF-8"));
        return new SecretKeySpec(key, "AES");
    }
}
