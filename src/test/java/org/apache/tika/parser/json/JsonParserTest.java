/*
 * Parses JSON through ParseHelper and checks the XHTML paragraphs, and the Content-Type and
 * Content-Encoding written back. It also covers warnings for malformed input under each
 * ExceptionReporting setting, and charset detection from byte-order marks, declared charsets and
 * the windows-1252 fallback.
 */
package org.apache.tika.parser.json;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;

import org.apache.tika.config.ExceptionReporting;
import org.apache.tika.metadata.HttpHeaders;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.ParseHelper;
import org.junit.jupiter.api.Test;

class JsonParserTest {

    private static String parse(byte[] input, Metadata metadata, ParseContext context)
            throws Exception {
        return ParseHelper.parse(new JsonParser(), input, metadata, context);
    }

    private static String parse(String input, Metadata metadata) throws Exception {
        return parse(input.getBytes(UTF_8), metadata, new ParseContext());
    }

    private static Metadata declared(String type) {
        Metadata metadata = new Metadata();
        metadata.set(HttpHeaders.CONTENT_TYPE, type);
        return metadata;
    }

    @Test
    void writesKeysAndValuesAsParagraphs() throws Exception {
        Metadata metadata = new Metadata();
        String xhtml = parse("{\"name\": \"Ann\", \"address\": {\"city\": \"Oslo\"}}", metadata);
        // A key whose value is an object gets a paragraph of its own, followed by one paragraph
        // per nested key and value.
        assertTrue(xhtml.contains("<p>name: Ann</p><p>address</p><p>city: Oslo</p>"), xhtml);
        assertEquals("application/json; charset=UTF-8", metadata.get(HttpHeaders.CONTENT_TYPE));

        Metadata lines = declared("application/x-ndjson");
        parse("{\"a\": 1}\n{\"a\": 2}\n", lines);
        // A declared JSON lines type survives, gaining only the detected charset.
        assertEquals("application/x-ndjson; charset=UTF-8", lines.get(HttpHeaders.CONTENT_TYPE));
    }

    @Test
    void malformedJsonKeepsTheTextAndWritesTheRestPlain() throws Exception {
        String truncated = "{\"a\": \"x\", \"b\": \"y";
        Metadata metadata = new Metadata();
        String xhtml = parse(truncated, metadata);
        // Text parsed before the error becomes key-value paragraphs, and the unparsed remainder is
        // written verbatim as one paragraph.
        assertTrue(xhtml.contains("<p>a: x</p><p>, \"b\": \"y</p>"), xhtml);
        String[] warnings = metadata.getValues(TikaCoreProperties.TIKA_META_EXCEPTION_WARNING);
        assertEquals(1, warnings.length);
        // The default BASIC level leaves out the underlying parser's message.
        assertFalse(warnings[0].contains("end-of-input"), warnings[0]);

        ParseContext full = new ParseContext();
        full.set(ExceptionReporting.class, new ExceptionReporting(ExceptionReporting.Level.FULL, 1000));
        metadata = new Metadata();
        parse(truncated.getBytes(UTF_8), metadata, full);
        assertTrue(metadata.get(TikaCoreProperties.TIKA_META_EXCEPTION_WARNING)
                .contains("end-of-input"));

        full.set(ExceptionReporting.class, new ExceptionReporting(ExceptionReporting.Level.FULL, 20));
        metadata = new Metadata();
        parse(truncated.getBytes(UTF_8), metadata, full);
        // With maxLength 20 the warning keeps only its first 20 characters.
        assertEquals("Malformed JSON at ch",
                metadata.get(TikaCoreProperties.TIKA_META_EXCEPTION_WARNING));
    }

    @Test
    void textThatIsNotJsonIsWrittenAsPlainText() throws Exception {
        Metadata metadata = declared("application/json");
        String xhtml = parse("hello world", metadata);
        assertTrue(xhtml.contains("<body><p>hello world</p></body>"), xhtml);
        // Input that is not JSON falls back to plain text, and Content-Type records text/plain
        // instead of the declared type.
        assertEquals("text/plain; charset=UTF-8", metadata.get(HttpHeaders.CONTENT_TYPE));
    }

    @Test
    void decodesEachEncoding() throws Exception {
        Metadata metadata = new Metadata();
        // In windows-1252 the é is the single byte 0xE9, followed by a quote byte; that is invalid
        // UTF-8, so detection falls back to windows-1252.
        String xhtml = parse("{\"caf\u00e9\": 1}".getBytes(Charset.forName("windows-1252")),
                metadata, new ParseContext());
        assertTrue(xhtml.contains("<p>caf\u00e9: 1</p>"), xhtml);
        assertEquals("windows-1252", metadata.get(HttpHeaders.CONTENT_ENCODING));

        // Encoded as UTF-8, U+FEFF becomes EF BB BF, which selects UTF-8; the reader then drops
        // the mark from the text.
        xhtml = parse("\uFEFF{\"k\": \"v\"}", new Metadata());
        assertTrue(xhtml.contains("<p>k: v</p>"), xhtml);
        assertFalse(xhtml.contains("\uFEFF"));

        metadata = new Metadata();
        // Here the mark becomes FF FE, which selects UTF-16LE.
        xhtml = parse("\uFEFF{\"k\": \"v\"}".getBytes(Charset.forName("UTF-16LE")), metadata,
                new ParseContext());
        assertTrue(xhtml.contains("<p>k: v</p>"), xhtml);
        assertEquals("UTF-16LE", metadata.get(HttpHeaders.CONTENT_ENCODING));

        // a declared charset wins over the bytes
        metadata = declared("application/json; charset=ISO-8859-1");
        xhtml = parse("{\"caf\u00e9\": 1}", metadata);
        // The UTF-8 bytes C3 A9 for é decode as the two ISO-8859-1 characters Ã and ©.
        assertTrue(xhtml.contains("<p>caf\u00c3\u00a9: 1</p>"), xhtml);

        // a character cut off by the end of the 8192 bytes read ahead is still UTF-8
        metadata = new Metadata();
        // The 7-character prefix and 8184 x's fill bytes 0 to 8190, so é's first byte C3 lands at
        // 8191, the last byte read ahead, and A9 falls outside. Decoding without end of input
        // treats the cut sequence as incomplete, not as an error.
        parse("{\"k\": \"" + "x".repeat(8184) + "\u00e9\"}", metadata);
        assertEquals("UTF-8", metadata.get(HttpHeaders.CONTENT_ENCODING));
    }
}
