/*
 * Tests a parser that turns WebVTT and SubRip text into XHTML, with one div per cue or note. Each
 * parse goes through a helper that stores the content type in fresh metadata before running the
 * parser. Other tests call the parser's time normalizer, line reader and tag cleaner directly.
 * Metadata checks cover the language taken from a WebVTT header and a charset appended to the
 * content type.
 */
package org.apache.tika.parser.subtitle;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.tika.metadata.HttpHeaders;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.ParseHelper;
import org.junit.jupiter.api.Test;

class SubtitleParserTest {

    private static String parse(String text, String type, Metadata metadata) throws Exception {
        // The type is set before parsing, and the tests read it back with a charset added.
        metadata.set(HttpHeaders.CONTENT_TYPE, type);
        return ParseHelper.parse(new SubtitleParser(), text.getBytes(UTF_8), metadata,
                new ParseContext());
    }

    @Test
    void writesWebVttCuesAndNotes() throws Exception {
        Metadata metadata = new Metadata();
        String xhtml = parse("WEBVTT\nLanguage: fr\n\nSTYLE\n::cue { color: red }\n\n" +
                "NOTE about this\n\nintro\n00:01.000 --> 00:04.5\n<v Bob>Hi &amp; <b>bye</b>\n",
                "text/vtt", metadata);
        // The STYLE block gives no output and the NOTE text becomes its own div. The time 00:04.5
        // is padded to 00:00:04.500. The voice and bold tags are dropped while the entity stays
        // escaped.
        assertTrue(xhtml.contains("<div class=\"note\"><p>about this</p></div>" +
                "<div class=\"cue\" data-start=\"00:00:01.000\" data-end=\"00:00:04.500\" " +
                "data-id=\"intro\"><p>Hi &amp; bye</p></div>"), xhtml);
        assertFalse(xhtml.contains("color"), xhtml);
        assertEquals("fr", metadata.get(TikaCoreProperties.LANGUAGE));
        assertEquals("text/vtt; charset=UTF-8", metadata.get(HttpHeaders.CONTENT_TYPE));
    }

    @Test
    void writesSubRipCues() throws Exception {
        Metadata metadata = new Metadata();
        String xhtml = parse("1\n00:00:01,5 --> 00:00:03,000\n<i>Hello</i> {\\an8}there\n",
                "application/x-subrip", metadata);
        // The comma separator becomes a dot, 01,5 is padded to 01.500, and the {\an8} block is
        // removed.
        assertTrue(xhtml.contains("<div class=\"cue\" data-start=\"00:00:01.500\" " +
                "data-end=\"00:00:03.000\" data-id=\"1\"><p>Hello there</p></div>"), xhtml);
        assertEquals("application/x-subrip; charset=UTF-8", metadata.get(HttpHeaders.CONTENT_TYPE));
    }

    @Test
    void normalizesTimes() throws Exception {
        assertEquals("01:02:03.000", SubtitleParser.normalizeTime("1:02:03"));
        assertEquals("00:02:03.500", SubtitleParser.normalizeTime("02:03.5"));
        // A fourth field of 05 comes out as 050 milliseconds.
        assertEquals("01:02:03.050", SubtitleParser.normalizeTime("1:02:03:05"));
        // A minutes field of 99 is out of range, so the result is null.
        assertNull(SubtitleParser.normalizeTime("10:99:01.001"));
        String xhtml = parse("00:99:00,000 --> 00:00:02,000\nText\n", "application/x-subrip",
                new Metadata());
        // A start time that fails to normalize drops only the data-start attribute, not the cue.
        assertTrue(xhtml.contains("<div class=\"cue\" data-end=\"00:00:02.000\">"), xhtml);
    }

    private static List<String> lines(String text) throws Exception {
        SubtitleParser.LineReader reader = new SubtitleParser.LineReader(new StringReader(text));
        List<String> lines = new ArrayList<>();
        // The reader returns null once the text is used up.
        for (String line = reader.next(); line != null; line = reader.next()) {
            lines.add(line);
        }
        return lines;
    }

    @Test
    void readsEachLineEnding() throws Exception {
        assertEquals(List.of("a", "b"), lines("a\nb\n"));
        assertEquals(List.of("a", "b"), lines("a\r\nb"));
        assertEquals(List.of("a", "b"), lines("a\rb\r"));
        assertEquals(List.of("a", "", "b"), lines("a\r\rb"));
        assertEquals(List.of("a", ""), lines("a\r\r"));
        // The sequence CR CR LF gives no empty line, unlike the CR CR in the two cases above.
        assertEquals(List.of("a", "b"), lines("a\r\r\nb"));
    }

    @Test
    void cleansSubRipTagPairsOnly() {
        // An opening tag is removed even without a closing tag, while a stray less-than sign
        // stays.
        assertEquals("open", SubtitleParser.clean("<i>open", false));
        assertEquals("a <x", SubtitleParser.clean("<span>a</span> <x", false));
        // The differently cased <C> pairs with </c> and the outer <c> is kept.
        assertEquals("<c>x", SubtitleParser.clean("<c><C>x</c>", false));
        assertEquals("a < b <3", SubtitleParser.clean("a < b <3", false));
        // A closing tag that carries attributes is not matched, so both tags stay.
        assertEquals("<q>x</q a=1>", SubtitleParser.clean("<q>x</q a=1>", false));
    }
}
