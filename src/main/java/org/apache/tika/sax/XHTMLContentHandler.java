/*
 * Wraps a SAX ContentHandler and emits namespaced XHTML events. startDocument opens html, writes
 * the metadata as meta elements in the head and opens body. The caller writes body content through
 * the element and characters methods, and endDocument closes what startDocument opened. Metadata
 * is read only at startDocument, so values set later do not reach the head.
 */
package org.apache.tika.sax;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes an XHTML document to the handler that it wraps: a head with the metadata, then the body
 * that the parser writes.
 */
public class XHTMLContentHandler {

    public static final String XHTML = "http://www.w3.org/1999/xhtml";

    private static final Attributes NO_ATTRIBUTES = new AttributesImpl();

    private final ContentHandler handler;
    private final Metadata metadata;

    public XHTMLContentHandler(ContentHandler handler, Metadata metadata, ParseContext context) {
        this.handler = handler;
        this.metadata = metadata;
    }

    /**
     * Starts the document, html, a head with a meta element per metadata value, and body.
     */
    public void startDocument() throws SAXException {
        handler.startDocument();
        // Binds the default prefix to the XHTML namespace so elements serialize unprefixed;
        // endDocument ends this mapping.
        handler.startPrefixMapping("", XHTML);
        startElement("html");
        startElement("head");
        for (String name : metadata.names()) {
            for (String value : metadata.getValues(name)) {
                // One meta per value, so a name with two values, such as two parse warnings,
                // yields two meta elements.
                AttributesImpl attributes = new AttributesImpl();
                attributes.addAttribute("", "name", "name", "CDATA", name);
                attributes.addAttribute("", "content", "content", "CDATA", value);
                startElement("meta", attributes);
                endElement("meta");
            }
        }
        endElement("head");
        startElement("body");
    }

    /**
     * Ends body and html, and the document.
     */
    public void endDocument() throws SAXException {
        endElement("body");
        endElement("html");
        handler.endPrefixMapping("");
        handler.endDocument();
    }

    public void startElement(String name) throws SAXException {
        startElement(name, NO_ATTRIBUTES);
    }

    public void startElement(String name, String attributeName, String attributeValue)
            throws SAXException {
        AttributesImpl attributes = new AttributesImpl();
        attributes.addAttribute("", attributeName, attributeName, "CDATA", attributeValue);
        startElement(name, attributes);
    }

    public void startElement(String name, Attributes attributes) throws SAXException {
        // The local name doubles as the qualified name, which fits the unprefixed mapping made in
        // startDocument.
        handler.startElement(XHTML, name, name, attributes);
    }

    /**
     * Each startElement needs its endElement before endDocument, or the handler receives unclosed
     * elements.
     */
    public void endElement(String name) throws SAXException {
        handler.endElement(XHTML, name, name);
    }

    public void element(String name, String text) throws SAXException {
        startElement(name);
        characters(text);
        endElement(name);
    }

    public void characters(String text) throws SAXException {
        // An empty string sends a zero-length characters event.
        characters(text.toCharArray(), 0, text.length());
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        handler.characters(ch, start, length);
    }
}
