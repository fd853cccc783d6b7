package org.apache.tika.io;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The stream that detectors and parsers read: it supports mark and reset, so that a prefix can be
 * read and read again, and a close shield keeps it open while a reader over it is closed.
 */
public class TikaInputStream extends FilterInputStream {

    private int closeShields;

    private TikaInputStream(InputStream stream) {
        super(stream);
    }

    public static TikaInputStream get(InputStream stream) {
        return new TikaInputStream(new BufferedInputStream(stream));
    }

    /**
     * Until the matching {@link #removeCloseShield()}, close() leaves the underlying stream open.
     * Shields nest.
     */
    public void setCloseShield() {
        closeShields++;
    }

    public void removeCloseShield() {
        closeShields--;
    }

    @Override
    public void close() throws IOException {
        if (closeShields == 0) {
            super.close();
        }
    }
}
