package org.apache.tika.detect;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;

import org.apache.tika.metadata.Metadata;

/**
 * Tells the charset of a text stream.
 */
public interface EncodingDetector extends Serializable {

    /**
     * Reads ahead from a stream that supports mark, and leaves it at its start.
     *
     * @return the charset, or null when it cannot tell
     */
    Charset detect(InputStream stream, Metadata metadata) throws IOException;
}
