/*
 * Runs a parser over an in-memory byte array and returns the serialized XHTML, so parser tests can
 * assert on markup text.
 */
package org.apache.tika.parser;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;

/**
 * Parses bytes as ParseFile does and returns the XHTML.
 */
public final class ParseHelper {

    private ParseHelper() {
    }

    public static String parse(AbstractEncodingDetectorParser parser, byte[] input,
                               Metadata metadata, ParseContext context) throws Exception {
        StringWriter xhtml = new StringWriter();
        // Unlike ParseFile, this sets no indent option, and tests match elements written back to
        // back, as in "<p>a</p><p>b</p>".
        TransformerHandler handler =
                ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
        handler.setResult(new StreamResult(xhtml));
        try (TikaInputStream tis = TikaInputStream.get(new ByteArrayInputStream(input))) {
            parser.parse(tis, handler, metadata, context);
        }
        // The text is complete only after the parser's endDocument; the metadata argument is
        // filled in place for the caller to inspect.
        return xhtml.toString();
    }
}
