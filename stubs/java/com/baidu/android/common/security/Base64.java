/*
 * Stand-in for the product maker's Base64 helper (com.baidu.android.common.security), which can't
 * be had: standard Base64 (RFC 2045 alphabet) through java.util.Base64.
 */
package com.baidu.android.common.security;

import java.io.UnsupportedEncodingException;

public final class Base64 {

    private Base64() {
    }

    /**
     * The Base64 text of data, as a string of the given charset.
     */
    public static String encode(byte[] data, String charset) throws UnsupportedEncodingException {
        return new String(java.util.Base64.getEncoder().encode(data), charset);
    }

    /**
     * Decodes Base64 bytes; line breaks in them are skipped.
     */
    public static byte[] decode(byte[] data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
