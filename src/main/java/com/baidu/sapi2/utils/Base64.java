/*
 * Converts between bytes and Base64 text. encode reads its input three bytes at a time and splits
 * each group into four six-bit indexes into MAP. It pads the tail with '=' and breaks lines every
 * 76 characters. decode reverses this, skipping whitespace, and returns null on any other
 * unexpected character.
 */
package com.baidu.sapi2.utils;

import java.io.UnsupportedEncodingException;

public final class Base64 {
    /**
     * Table of 64 output characters indexed by a six-bit value; the character at position i is the
     * one decode maps back to i.
     */
    private static final byte[] MAP = new byte[]{65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 43, 47};

    public static byte[] decode(byte[] data) {
        return decode(data, data.length);
    }

    public static byte[] decode(byte[] data, int length) {
        // Upper bound on the output: each four input characters yield three bytes, so 8 characters
        // give 6; fewer than 4 characters give 0 and an empty array.
        int count = length / 4 * 3;
        byte[] result;
        if (count == 0) {
            result = new byte[0];
        } else {
            byte[] buffer = new byte[count];
            int end = length;

            int padding;
            // Skip trailing whitespace and '=' padding, counting the padding characters
            for(padding = 0; data[end - 1] == 61 || data[end - 1] == 10 || data[end - 1] == 13 || data[end - 1] == 32 || data[end - 1] == 9; --end) {
                if (data[end - 1] == 61) {
                    ++padding;
                }
            }

            count = 0;
            int charCount = 0;
            int bits = 0;

            byte value;
            int index;
            for(index = 0; index < end; ++index) {
                byte ch = data[index];
                // Whitespace anywhere in the input is skipped and does not count toward charCount.
                if (ch != 10 && ch != 13 && ch != 32 && ch != 9) {
                    if (ch >= 65 && ch <= 90) {
                        // Codes 65 to 90 map to 0 to 25, 97 to 122 to 26 to 51 (97 - 71 = 26), 48
                        // to 57 to 52 to 61 (48 + 4 = 52), and 43 and 47 to 62 and 63.
                        value = (byte)(ch - 65);
                    } else if (ch >= 97 && ch <= 122) {
                        value = (byte)(ch - 71);
                    } else if (ch >= 48 && ch <= 57) {
                        value = (byte)(ch + 4);
                    } else if (ch == 43) {
                        value = 62;
                    } else {
                        if (ch != 47) {
                            // Any other character, including an '=' that is not in the trailing
                            // padding, makes the whole decode return null.
                            return null;
                        }

                        value = 63;
                    }

                    // Each character adds six bits; only the low 24 bits are ever read, so older
                    // bits fall outside the masks.
                    bits = bits << 6 | value;
                    // After every fourth character the 24 accumulated bits are written out as
                    // three bytes, high byte first.
                    if (charCount % 4 == 3) {
                        buffer[count++] = (byte)((16711680 & bits) >> 16);
                        buffer[count++] = (byte)((65280 & bits) >> 8);
                        buffer[count++] = (byte)(255 & bits);
                    }

                    ++charCount;
                }
            }

            if (padding > 0) {
                // Shift the leftover bits as if the missing characters were zero. For "QQ==", two
                // characters give 12 bits and padding is 2, so the shift of 12 makes 24 bits and
                // only the top byte is written. With one '=', three characters give 18 bits,
                // shifted by 6, and two bytes are written.
                bits <<= 6 * padding;
                buffer[count++] = (byte)((16711680 & bits) >> 16);
                if (padding == 1) {
                    buffer[count++] = (byte)((65280 & bits) >> 8);
                }
            }

            // Trim to the number of bytes actually written.
            result = new byte[count];
            System.arraycopy(buffer, 0, result, 0, count);
        }

        return result;
    }

    public static String encode(byte[] data, String charsetName) throws UnsupportedEncodingException {
        int length = data.length;
        // Room for four characters per three bytes, one line break per 76 characters and three
        // spare slots for the padded tail; for 3 bytes this is 4 + 0 + 3 = 7 slots, of which 4 are
        // used.
        byte[] output = new byte[length * 4 / 3 + (length * 4 / 3 / 76 + 3)];
        int lineBreaks = 0;
        int pos = 0;
        int index = 0;

        int fullLength;
        // fullLength is the largest multiple of three not above length, so the loop handles only
        // whole three-byte groups.
        for(fullLength = length - length % 3; index < fullLength; index += 3) {
            output[pos++] = MAP[(data[index] & 255) >> 2];
            output[pos++] = MAP[(data[index] & 3) << 4 | (data[index + 1] & 255) >> 4];
            output[pos++] = MAP[(data[index + 1] & 15) << 2 | (data[index + 2] & 255) >> 6];
            output[pos++] = MAP[data[index + 2] & 63];
            // Insert a line break after every 76 encoded characters
            if ((pos - lineBreaks) % 76 == 0 && pos != 0) {
                output[pos++] = 10;
                lineBreaks++;
            }
        }

        // One leftover byte becomes two characters plus "==", two leftover bytes become three
        // characters plus "="; no line break follows the tail.
        switch(length % 3) {
            case 0:
            default:
                break;
            case 1:
                output[pos++] = MAP[(data[fullLength] & 255) >> 2];
                output[pos++] = MAP[(data[fullLength] & 3) << 4];
                output[pos++] = 61;
                output[pos++] = 61;
                break;
            case 2:
                output[pos++] = MAP[(data[fullLength] & 255) >> 2];
                output[pos++] = MAP[(data[fullLength] & 3) << 4 | (data[fullLength + 1] & 255) >> 4];
                output[pos++] = MAP[(data[fullLength + 1] & 15) << 2];
                output[pos++] = 61;
        }

        // Only the first pos slots hold output; an unknown charsetName throws
        // UnsupportedEncodingException.
        return new String(output, 0, pos, charsetName);
    }


}
