package com.albedor.android.girders.core.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility methods for streams.
 */
public final class IOUtils {

    private static final String DEFAULT_CHARSET = "UTF-8";

    private static final int BUFFER_SIZE = 4096;

    private IOUtils() {
        // just to prevent instantiation
    }

    /**
     * Reads the whole <code>inputStream</code> into a {@link String}. The stream is not closed.
     *
     * @param inputStream the stream to read
     * @param charset     the charset of the content, <code>null</code> reads UTF-8
     * @return the content of the stream
     * @throws IOException if the stream cannot be read or the charset is not supported
     */
    public static String readString(InputStream inputStream, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString(charset == null ? DEFAULT_CHARSET : charset);
    }
}
