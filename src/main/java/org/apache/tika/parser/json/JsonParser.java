/*
 * Extracts text from JSON and JSON Lines input as XHTML paragraphs. parse sniffs an 8192-byte
 * prefix without consuming it, and input judged NOT_JSON goes whole to TextAndCSVParser. Otherwise
 * it picks a reader, records the charset in metadata and streams Jackson tokens through write.
 * TailReader wraps that reader and keeps the text read past the last completed token, so that
 * after a Jackson syntax error writeRest can emit that text and everything after it as one plain
 * paragraph.
 */
package org.apache.tika.parser.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.tika.annotation.TikaComponent;
import org.apache.tika.config.ExceptionReporting;
import org.apache.tika.detect.AutoDetectReader;
import org.apache.tika.detect.EncodingDetector;
import org.apache.tika.detect.json.JsonDetector;
import org.apache.tika.detect.json.JsonSniffer;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.HttpHeaders;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AbstractEncodingDetectorParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.csv.TextAndCSVParser;
import org.apache.tika.sax.XHTMLContentHandler;
import org.apache.tika.utils.ExceptionUtils;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Input that is not JSON is handed to {@link TextAndCSVParser}.
 */
@TikaComponent
public class JsonParser extends AbstractEncodingDetectorParser {

    private static final long serialVersionUID = 6309915468827151347L;

    private static final Set<MediaType> SUPPORTED_TYPES =
            Set.of(JsonDetector.JSON, JsonDetector.JSON_LINES);

    public JsonParser() {
        super();
    }

    public JsonParser(EncodingDetector encodingDetector) {
        super(encodingDetector);
    }

    @Override
    public Set<MediaType> getSupportedTypes(ParseContext context) {
        return SUPPORTED_TYPES;
    }

    @Override
    public void parse(TikaInputStream tis, ContentHandler handler, Metadata metadata,
                      ParseContext context) throws IOException, SAXException, TikaException {
        byte[] prefix = new byte[JsonSniffer.PREFIX_LENGTH];
        int n = JsonSniffer.readPrefix(tis, prefix);
        // Only NOT_JSON is diverted; a WELL_FORMED prefix, such as an array of numbers, is still
        // parsed as JSON below.
        if (JsonSniffer.sniff(prefix, n) == JsonSniffer.Verdict.NOT_JSON) {
            new TextAndCSVParser(getEncodingDetector(context))
                    .parse(tis, handler, metadata, context);
            return;
        }
        // closing the readers below must not close the caller's stream
        tis.setCloseShield();
        // The finally block removes the shield even when parsing throws, so the caller can still
        // close its stream.
        try {
            // UTF-8 is also what charset returns when there is no BOM or null-byte pattern, so
            // that case goes to AutoDetectReader to settle the real encoding.
            Charset charset = JsonSniffer.charset(prefix, n);
            Reader reader;
            if (StandardCharsets.UTF_8.equals(charset)) {
                AutoDetectReader adr =
                        new AutoDetectReader(tis, metadata, getEncodingDetector(context));
                charset = adr.getCharset();
                reader = adr;
            } else {
                // The BOM bytes are skipped before decoding, e.g. 2 for FF FE 7B 00 (UTF-16LE) or
                // 4 for FF FE 00 00 (UTF-32LE), so the reader starts at the first character.
                IOUtils.skipFully(tis, JsonSniffer.bomLength(prefix, n));
                reader = new InputStreamReader(tis, charset);
            }
            // A declared type keeps its base type, e.g. application/x-ndjson, and only its
            // parameters are replaced by the charset; when parse gives null, application/json is
            // used.
            MediaType type = MediaType.parse(metadata.get(HttpHeaders.CONTENT_TYPE));
            type = type == null ? JsonDetector.JSON : type.getBaseType();
            metadata.set(HttpHeaders.CONTENT_TYPE, new MediaType(type, charset).toString());
            metadata.set(HttpHeaders.CONTENT_ENCODING, charset.name());
            XHTMLContentHandler xhtml = new XHTMLContentHandler(handler, metadata, context);
            xhtml.startDocument();
            // Every character Jackson pulls through TailReader is kept as pending until write
            // commits past it.
            TailReader tail = new TailReader(reader);
            try (com.fasterxml.jackson.core.JsonParser jp = JsonSniffer.FACTORY.createParser(tail)) {
                try {
                    write(jp, xhtml, tail);
                } catch (JsonProcessingException e) {
                    metadata.add(TikaCoreProperties.TIKA_META_EXCEPTION_WARNING,
                            warning(e, jp, context));
                    // Continues from the last completed token: first the pending characters
                    // Jackson already buffered, then whatever the underlying reader still holds.
                    writeRest(tail, xhtml);
                }
            } finally {
                // Runs after the fallback or an exception, so the document is closed once
                // startDocument has run.
                xhtml.endDocument();
            }
        } finally {
            tis.removeCloseShield();
        }
    }

    /**
     * Turns tokens into paragraphs: a key before a scalar gives "key: value", or just the key if
     * the value text is empty; a key before an object or array is written alone; unkeyed scalars
     * are written only when non-empty. For {"a":1,"b":{"c":""}} the paragraphs are "a: 1", "b" and
     * "c".
     */
    private static void write(com.fasterxml.jackson.core.JsonParser jp,
                              XHTMLContentHandler xhtml, TailReader tail)
            throws IOException, SAXException {
        String key = null;
        JsonToken t;
        while ((t = jp.nextToken()) != null) {
            switch (t) {
                case FIELD_NAME:
                    key = jp.currentName();
                    break;
                case START_OBJECT:
                case START_ARRAY:
                    if (key != null) {
                        xhtml.element("p", key);
                        key = null;
                    }
                    break;
                case END_OBJECT:
                case END_ARRAY:
                    break;
                default:
                    String value = jp.getText();
                    if (key != null) {
                        xhtml.element("p", value.isEmpty() ? key : key + ": " + value);
                        key = null;
                    } else if (!value.isEmpty()) {
                        xhtml.element("p", value);
                    }
                    break;
            }
            // A FIELD_NAME is not committed, so a failure before its value re-emits the key in the
            // plain-text fallback.
            if (t != JsonToken.FIELD_NAME) {
                tail.commit(jp.currentLocation().getCharOffset());
            }
        }
    }

    /**
     * The message gives the offset where parsing stopped; Jackson's own message is added only at
     * FULL reporting, and the result is cut to the configured maximum length.
     */
    private static String warning(JsonProcessingException e, com.fasterxml.jackson.core.JsonParser jp,
                                  ParseContext context) {
        String warning = "Malformed JSON at character " +
                jp.currentLocation().getCharOffset() + "; the rest is written as plain text";
        ExceptionReporting reporting = ExceptionReporting.get(context);
        if (reporting.getLevel() == ExceptionReporting.Level.FULL) {
            // the message without Jackson's location suffix; the offset is given above
            warning = warning + ": " + e.getOriginalMessage();
        }
        return ExceptionUtils.truncate(warning, reporting.getMaxLength());
    }

    /**
     * The paragraph is opened lazily, only once there is text, so an error with nothing left
     * writes no empty element.
     */
    private static void writeRest(TailReader tail, XHTMLContentHandler xhtml)
            throws IOException, SAXException {
        boolean open = false;
        String pending = tail.uncommitted();
        if (!pending.isEmpty()) {
            xhtml.startElement("p");
            open = true;
            xhtml.characters(pending);
        }
        char[] buffer = new char[8192];
        int n;
        // readRest gives -1 once this TailReader is closed, which ends the loop without reading
        // the delegate.
        while ((n = tail.readRest(buffer)) != -1) {
            if (n > 0 && !open) {
                xhtml.startElement("p");
                open = true;
            }
            xhtml.characters(buffer, 0, n);
        }
        if (open) {
            xhtml.endElement("p");
        }
    }

    /**
     * Keeps the characters read but not yet written, so that after a parse
     * error the rest of the input can be written as plain text.
     */
    private static final class TailReader extends Reader {

        //pending text is dropped once it would exceed the longest string
        //the parser accepts
        private static final int MAX_PENDING =
                JsonSniffer.FACTORY.streamReadConstraints().getMaxStringLength();

        private final Reader delegate;
        private final StringBuilder pending = new StringBuilder();
        /**
         * Absolute character offset of pending's first character; committed is absolute too, so
         * committed minus pendingStart is how many pending characters are already written.
         */
        private long pendingStart;
        private long committed;
        private boolean closed;

        TailReader(Reader delegate) {
            this.delegate = delegate;
        }

        /**
         * Marks the text up to the given character offset as written.
         */
        void commit(long charOffset) {
            // Only stores the offset; trim cuts pending lazily on the next read or uncommitted
            // call.
            committed = charOffset;
        }

        String uncommitted() {
            trim();
            return pending.toString();
        }

        int readRest(char[] cbuf) throws IOException {
            return closed ? -1 : delegate.read(cbuf, 0, cbuf.length);
        }

        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
            // Dropping committed text first keeps pending limited to what the parser read past its
            // last complete token.
            trim();
            int read = delegate.read(cbuf, off, len);
            if (read > 0) {
                // If this read would pass MAX_PENDING, the pending text and the new characters are
                // all discarded and pendingStart moves past them, which bounds memory by the
                // parser's string limit.
                if (pending.length() + read > MAX_PENDING) {
                    pendingStart += (long) pending.length() + read;
                    pending.setLength(0);
                } else {
                    pending.append(cbuf, off, read);
                }
            }
            return read;
        }

        private void trim() {
            // Capped by pending's length because committed can lie beyond discarded text; e.g.
            // pendingStart 100, 30 pending chars and committed 120 drop 20 and move pendingStart
            // to 120. A committed offset behind pendingStart gives a negative drop and nothing
            // changes.
            long drop = Math.min(committed - pendingStart, pending.length());
            if (drop > 0) {
                pending.delete(0, (int) drop);
                pendingStart += drop;
            }
        }

        @Override
        public void close() throws IOException {
            // Set before closing the delegate, so readRest stops even if that close throws.
            closed = true;
            delegate.close();
        }
    }
}
