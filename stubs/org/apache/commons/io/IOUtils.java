/*
 * Stand-in for the IOUtils class of the org.apache.commons.io library, which is not fetched for
 * this project: only the two calls that the parsers and the detector make.
 */
package org.apache.commons.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Reads until the buffer is full or the stream ends.
     *
     * @return the number of bytes read, 0 for an empty stream
     */
    public static int read(InputStream input, byte[] buffer) throws IOException {
        int total = 0;
        while (total < buffer.length) {
            int n = input.read(buffer, total, buffer.length - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }

    /**
     * Skips exactly {@code toSkip} bytes, or throws EOFException when the stream ends first.
     */
    public static void skipFully(InputStream input, long toSkip) throws IOException {
        long remaining = toSkip;
        while (remaining > 0) {
            long n = input.skip(remaining);
            if (n <= 0) {
                // skip may return 0 before the end; a read tells the end apart
                if (input.read() < 0) {
                    throw new EOFException("Stream ended with " + remaining + " bytes left to skip");
                }
                n = 1;
            }
            remaining -= n;
        }
    }
}
