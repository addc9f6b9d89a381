package com.baidu.voicerecognition.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip compression of the statistics batch.
 */
final class GZIP {

    private GZIP() {
    }

    /**
     * The gzip stream of data, or null if it could not be written.
     */
    static byte[] gZip(byte[] data) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(bos);
            gzip.write(data);
            gzip.finish();
            gzip.close();
        } catch (IOException e) {
            return null;
        }
        return bos.toByteArray();
    }
}
