/*
 * Decodes a text stream in the detected charset and writes all of it as a single XHTML paragraph.
 * It records the charset in the metadata first, so the document head shows it.
 */
package org.apache.tika.parser.csv;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Set;

import org.apache.tika.detect.AutoDetectReader;
import org.apache.tika.detect.EncodingDetector;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.HttpHeaders;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AbstractEncodingDetectorParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.XHTMLContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Plain text, written in one paragraph.
 */
public class TextAndCSVParser extends AbstractEncodingDetectorParser {

    private static final long serialVersionUID = 1L;

    private static final MediaType TEXT_PLAIN = MediaType.text("plain");

    public TextAndCSVParser(EncodingDetector encodingDetector) {
        super(encodingDetector);
    }

    @Override
    public Set<MediaType> getSupportedTypes(ParseContext context) {
        return Set.of(TEXT_PLAIN);
    }

    @Override
    public void parse(TikaInputStream tis, ContentHandler handler, Metadata metadata,
                      ParseContext context) throws IOException, SAXException, TikaException {
        // Closing the reader must not close the caller's stream.
        tis.setCloseShield();
        // The reader drops a leading byte-order mark and throws TikaException when the detector
        // returns null; the finally below still removes the shield.
        try (AutoDetectReader reader =
                     new AutoDetectReader(tis, metadata, getEncodingDetector(context))) {
            Charset charset = reader.getCharset();
            // Any declared type is replaced, e.g. by "text/plain; charset=windows-1252". Both
            // values must be set before startDocument, which copies the metadata into the head.
            metadata.set(HttpHeaders.CONTENT_TYPE, new MediaType(TEXT_PLAIN, charset).toString());
            metadata.set(HttpHeaders.CONTENT_ENCODING, charset.name());
            XHTMLContentHandler xhtml = new XHTMLContentHandler(handler, metadata, context);
            xhtml.startDocument();
            xhtml.startElement("p");
            char[] buffer = new char[8192];
            int n;
            // Copies up to 8192 characters per read; empty input yields an empty paragraph.
            while ((n = reader.read(buffer)) != -1) {
                xhtml.characters(buffer, 0, n);
            }
            xhtml.endElement("p");
            xhtml.endDocument();
        } finally {
            tis.removeCloseShield();
        }
    }
}
