package org.apache.tika.parser;

import java.io.IOException;
import java.io.Serializable;
import java.util.Set;

import org.apache.tika.detect.DefaultEncodingDetector;
import org.apache.tika.detect.EncodingDetector;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * A parser of text, which decodes with an encoding detector: the ParseContext's, else its own.
 */
public abstract class AbstractEncodingDetectorParser implements Serializable {

    private static final long serialVersionUID = 1L;

    private final EncodingDetector encodingDetector;

    protected AbstractEncodingDetectorParser() {
        this(new DefaultEncodingDetector());
    }

    protected AbstractEncodingDetectorParser(EncodingDetector encodingDetector) {
        this.encodingDetector = encodingDetector;
    }

    protected EncodingDetector getEncodingDetector(ParseContext context) {
        EncodingDetector detector = context.get(EncodingDetector.class);
        return detector != null ? detector : encodingDetector;
    }

    public abstract Set<MediaType> getSupportedTypes(ParseContext context);

    /**
     * Writes the document as XHTML to the handler, and its metadata to the Metadata.
     */
    public abstract void parse(TikaInputStream tis, ContentHandler handler, Metadata metadata,
                               ParseContext context) throws IOException, SAXException, TikaException;
}
