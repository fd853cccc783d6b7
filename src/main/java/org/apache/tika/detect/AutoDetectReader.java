package org.apache.tika.detect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;

/**
 * Reads a stream in the charset that an encoding detector finds. A leading byte-order mark is
 * not returned as a character. Closing the reader closes the stream.
 */
public class AutoDetectReader extends BufferedReader {

    private final Charset charset;

    public AutoDetectReader(InputStream stream, Metadata metadata, EncodingDetector detector)
            throws IOException, TikaException {
        this(stream, detect(stream, metadata, detector));
    }

    private AutoDetectReader(InputStream stream, Charset charset) throws IOException {
        super(new InputStreamReader(stream, charset));
        this.charset = charset;
        mark(1);
        if (read() != '\uFEFF') {
            reset();
        }
    }

    private static Charset detect(InputStream stream, Metadata metadata,
                                  EncodingDetector detector) throws IOException, TikaException {
        Charset charset = detector.detect(stream, metadata);
        if (charset == null) {
            throw new TikaException("Failed to detect the character encoding");
        }
        return charset;
    }

    public Charset getCharset() {
        return charset;
    }
}
