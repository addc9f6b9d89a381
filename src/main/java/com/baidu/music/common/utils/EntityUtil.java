package com.baidu.music.common.utils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads response bodies. The requests ask for gzip, so a gzip body is unpacked here.
 */
public class EntityUtil {

    private static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * The body as text, unpacked when its Content-Encoding is gzip, decoded with the charset the
     * response names or UTF-8. Null for a null entity.
     */
    public static String toString(HttpEntity entity) throws IOException {
        if (entity == null) {
            return null;
        }
        Header encoding = entity.getContentEncoding();
        if (encoding == null || encoding.getValue() == null
                || !encoding.getValue().toLowerCase().contains("gzip")) {
            return EntityUtils.toString(entity, DEFAULT_CHARSET);
        }
        String charset = EntityUtils.getContentCharSet(entity);
        InputStream in = new GZIPInputStream(entity.getContent());
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString(charset != null ? charset : DEFAULT_CHARSET);
        } finally {
            in.close();
        }
    }
}
