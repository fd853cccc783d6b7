package org.apache.tika.detect;

import java.io.IOException;
import java.io.Serializable;

import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;

/**
 * Tells a stream's media type. The stream is left at its start.
 */
public interface Detector extends Serializable {

    MediaType detect(TikaInputStream tis, Metadata metadata, ParseContext parseContext)
            throws IOException;
}
