package org.apache.tika.parser.subtitle;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tika.annotation.TikaComponent;
import org.apache.tika.detect.AutoDetectReader;
import org.apache.tika.detect.EncodingDetector;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.HttpHeaders;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AbstractEncodingDetectorParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.XHTMLContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Text and basic structure extraction for the subtitle formats WebVTT ({@code text/vtt}) and SubRip ({@code
 * application/x-subrip}).
 * <p>
 * Each cue becomes a {@code <div class="cue">} carrying {@code data-start}, {@code data-end} and, when the cue has an
 * identifier, {@code data-id} attributes; the cue's text lines are joined by newlines inside a {@code <p>}. WebVTT
 * NOTE blocks become {@code <div class="note">}, STYLE and REGION blocks are skipped, and a {@code Language:} line in
 * the WEBVTT header sets the language metadata.
 * <p>
 * Cue markup is cleaned of tags, of SSA override codes (SubRip) and of entities (WebVTT); a leading BOM, CRLF and lone
 * CR line endings are handled.
 */
@TikaComponent
public class SubtitleParser extends AbstractEncodingDetectorParser {

    private static final long serialVersionUID = 4127915370255834561L;

    static final MediaType VTT = MediaType.text("vtt");
    static final MediaType SUBRIP = MediaType.application("x-subrip");
    private static final Set<MediaType> SUPPORTED_TYPES = Set.of(VTT, SUBRIP);

    // One pathological line must not buffer an unbounded amount of heap.
    static final int MAX_LINE_CHARS = 65_536;

    private static final String TIME = "((?:\\d{1,9}:)?\\d{1,2}:\\d{1,2}(?:[.,:]\\d{1,3})?)";
    // The end capture is optional rather than mandatory: some files omit it.
    private static final Pattern TIMING =
            Pattern.compile("^\\s*" + TIME + "\\s*-->(?:\\s*" + TIME + ")?");
    private static final Pattern LANGUAGE_HEADER =
            Pattern.compile("Language\\s*:\\s*(\\S.{0,63})", Pattern.CASE_INSENSITIVE);
    // A tag either closes ('>') or runs to the end of the line.
    private static final Pattern VTT_TAG = Pattern.compile("<[^>]*>?");
    // Known SubRip inline tags vs. everything else. Files may open '<i>' and omit '</i>', so a
    // blanket '<[^>]*>' would read an opener plus all text up to the next '>' as a "tag":
    // removal is limited to the known vocabulary, and a leftover '<' only gets matched
    // open/close pairs unwrapped.
    private static final Pattern SRT_TAG =
            Pattern.compile("</?(?:i|b|u|s|font)(?:\\s[^<>]*)?>", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the slash of a closer, group 2 the name and group 3 any attributes. The name must
     * start with a letter, so "<3" and "a < b" are not tags.
     */
    private static final Pattern ANY_TAG = Pattern.compile("<(/?)([A-Za-z][\\w-]*)(\\s[^<>]*)?>");
    private static final Pattern SSA_OVERRIDE = Pattern.compile("\\{\\\\[^{}]*}");
    /**
     * The digit limits keep the numeric forms within int range: at most 9,999,999 decimal or
     * 0xFFFFFF hex.
     */
    private static final Pattern VTT_ENTITY = Pattern.compile("&(amp|lt|gt|nbsp|lrm|rlm|#\\d{1,7}|#[xX][0-9a-fA-F]{1,6});");

    public SubtitleParser() {
        super();
    }

    public SubtitleParser(EncodingDetector encodingDetector) {
        super(encodingDetector);
    }

    @Override
    public Set<MediaType> getSupportedTypes(ParseContext context) {
        return SUPPORTED_TYPES;
    }

    @Override
    public void parse(TikaInputStream tis, ContentHandler handler, Metadata metadata,
                      ParseContext context) throws IOException, SAXException, TikaException {
        MediaType declared = MediaType.parse(metadata.get(HttpHeaders.CONTENT_TYPE));
        // Only a declared text/vtt base type selects WebVTT, whatever its parameters such as
        // charset. Any other declared type is parsed as SubRip.
        MediaType type = declared != null && VTT.equals(declared.getBaseType()) ? VTT : SUBRIP;
        // Closing the reader must not close the caller's stream.
        tis.setCloseShield();
        try (AutoDetectReader reader =
                     new AutoDetectReader(tis, metadata, getEncodingDetector(context))) {
            Charset charset = reader.getCharset();
            metadata.set(HttpHeaders.CONTENT_TYPE, new MediaType(type, charset).toString());
            metadata.set(HttpHeaders.CONTENT_ENCODING, charset.name());
            XHTMLContentHandler xhtml = new XHTMLContentHandler(handler, metadata, context);
            xhtml.startDocument();
            try {
                new CueWriter(xhtml, metadata, type == VTT).write(new LineReader(reader));
            } finally {
                // endDocument runs even if writing fails. CueWriter has already closed any open p
                // and div by then, so the elements stay balanced.
                xhtml.endDocument();
            }
        } finally {
            tis.removeCloseShield();
        }
    }

    /**
     * Zero-pads a timestamp to the form {@code HH:MM:SS.mmm}. The hours group is optional in the input, and the
     * fraction may follow a {@code .}, {@code ,} or {@code :} separator. Returns null for out-of-range minutes or
     * seconds (e.g. {@code 10:99:01.001}).
     */
    static String normalizeTime(String raw) {
        int[] starts = new int[4];
        int[] ends = new int[4];
        int n = 0;
        boolean fraction = false;
        // Splits raw at every non-digit into digit groups. This relies on raw having matched TIME,
        // which gives two to four non-empty groups and keeps n within the arrays.
        for (int i = 0; i <= raw.length(); i++) {
            if (i == raw.length() || !isDigit(raw.charAt(i))) {
                ends[n++] = i;
                if (i < raw.length()) {
                    fraction |= raw.charAt(i) != ':';
                    starts[n] = i + 1;
                }
            }
        }
        // A non-colon separator or a fourth group marks the last group as the fraction.
        fraction |= n == 4;
        // Three colon-separated groups read as h:m:s, never m:s:fraction. "1:02:03,5" gives
        // "01:02:03.500", "02:03.5" gives "00:02:03.500", and "1:02:03" gives "01:02:03.000".
        int whole = fraction ? n - 1 : n;
        // Hours may have up to nine digits and are not range-checked. pad2 pads only values below
        // 10, so 123 hours print as "123".
        long h = whole == 3 ? Long.parseLong(raw, starts[0], ends[0], 10) : 0;
        int m = Integer.parseInt(raw, starts[whole - 2], ends[whole - 2], 10);
        int s = Integer.parseInt(raw, starts[whole - 1], ends[whole - 1], 10);
        if (m > 59 || s > 59) {
            return null;
        }
        StringBuilder sb = new StringBuilder(16);
        pad2(sb, h).append(':');
        pad2(sb, m).append(':');
        pad2(sb, s).append('.');
        if (fraction) {
            sb.append(raw, starts[n - 1], ends[n - 1]);
            // The fraction is right-padded as a decimal: ".5" means 500 ms and ".05" means 050.
            for (int i = ends[n - 1] - starts[n - 1]; i < 3; i++) {
                sb.append('0');
            }
        } else {
            sb.append("000");
        }
        return sb.toString();
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static StringBuilder pad2(StringBuilder sb, long v) {
        return (v < 10 ? sb.append('0') : sb).append(v);
    }

    /**
     * Strips cue markup from one line of text, decoding entities in VTT. The no-'<' fast path avoids the regex work on
     * the common tag-free line.
     */
    static String clean(String line, boolean vtt) {
        boolean tag = line.indexOf('<') >= 0;
        if (vtt) {
            if (!tag) {
                return decodeEntities(line);
            }
            // Tags are removed before entities are decoded, so "&lt;b&gt;" ends as the literal
            // text "<b>" rather than being stripped. A '<' with no '>' removes the rest of the
            // line.
            return decodeEntities(VTT_TAG.matcher(line).replaceAll(""));
        }
        if (tag) {
            line = SRT_TAG.matcher(line).replaceAll("");
            if (line.indexOf('<') >= 0) {
                line = unwrapTagPairs(line);
            }
        }
        return line.indexOf('{') < 0 ? line : SSA_OVERRIDE.matcher(line).replaceAll("");
    }

    /**
     * Fallback for '<' still standing after the known-tag pass: removes only tags that form an
     * open/close pair of the same name. Unmatched tags keep their markup rather than risk deleting
     * content.
     */
    private static String unwrapTagPairs(String line) {
        Map<String, ArrayDeque<int[]>> open = new HashMap<>();
        boolean[] drop = new boolean[line.length()];
        boolean any = false;
        Matcher m = ANY_TAG.matcher(line);
        while (m.find()) {
            // Locale.ROOT keeps the case fold independent of locale, so "<B>" pairs with "</b>".
            String name = m.group(2).toLowerCase(Locale.ROOT);
            if (m.group(1).isEmpty()) {
                // A stack per tag name pairs each closer with the nearest unclosed opener of that
                // name, so nested same-name tags unwrap from the inside out. For example,
                // "<span>a</span> <x" becomes "a <x".
                open.computeIfAbsent(name, k -> new ArrayDeque<>()).push(new int[]{m.start(), m.end()});
                continue;
            }
            ArrayDeque<int[]> opens = open.get(name);
            // A closer carrying attributes is not treated as a closing tag.
            if (m.group(3) != null && !m.group(3).isBlank() || opens == null || opens.isEmpty()) {
                // A closer with no earlier opener of its name stays in the text, as does an opener
                // that is never closed.
                continue;
            }
            int[] o = opens.pop();
            markRange(drop, o[0], o[1]);
            markRange(drop, m.start(), m.end());
            any = true;
        }
        if (!any) {
            return line;
        }
        StringBuilder sb = new StringBuilder(line.length());
        for (int i = 0; i < line.length(); i++) {
            if (!drop[i]) {
                sb.append(line.charAt(i));
            }
        }
        return sb.toString();
    }

    private static void markRange(boolean[] drop, int start, int end) {
        for (int i = start; i < end; i++) {
            drop[i] = true;
        }
    }

    private static String decodeEntities(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        Matcher m = VTT_ENTITY.matcher(s);
        StringBuilder sb = new StringBuilder(s.length());
        while (m.find()) {
            // quoteReplacement is needed because an entity such as "&#36;" decodes to "$", which
            // appendReplacement would read as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(entity(m.group(1), m.group())));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String entity(String name, String raw) {
        switch (name) {
            case "amp":
                return "&";
            case "lt":
                return "<";
            case "gt":
                return ">";
            case "nbsp":
                return "\u00a0";
            case "lrm":
                return "\u200E";
            case "rlm":
                return "\u200F";
            default:
                boolean hex = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X');
                int cp = Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10);
                // Zero, surrogates and values beyond U+10FFFF keep the entity text as written.
                boolean ok = cp > 0 && Character.isValidCodePoint(cp) && (cp < 0xD800 || cp > 0xDFFF);
                return ok ? new String(Character.toChars(cp)) : raw;
        }
    }

    /**
     * Streams cue blocks into XHTML: one {@code div.cue} per cue, with its timings and identifier as
     * attributes, and one {@code div.note} per WebVTT NOTE block.
     */
    private static final class CueWriter {
        private enum Block {NONE, HEADER, NOTE, SKIP, CUE}

        private final XHTMLContentHandler xhtml;
        private final Metadata metadata;
        private final boolean vtt;
        private Block block = Block.NONE;
        private AttributesImpl pendingCue;
        private String pendingId;
        private boolean divOpen;
        private boolean pOpen;
        // Memoized timing match for the last line checked.
        private String timingLine;
        private Matcher timingMatch;

        CueWriter(XHTMLContentHandler xhtml, Metadata metadata, boolean vtt) {
            this.xhtml = xhtml;
            this.metadata = metadata;
            this.vtt = vtt;
        }

        void write(LineReader lines) throws IOException, SAXException {
            boolean blockStart = true;
            boolean first = true;
            try {
                for (String line = lines.next(); line != null; ) {
                    // The lookahead is read before the current line is handled, because an
                    // identifier is recognized only by the timing line after it. The same String
                    // instance later becomes line, which lets the timing memo hit.
                    String next = lines.next(); // lookahead: does this line introduce a timing line?
                    if (first && line.startsWith("\uFEFF")) {
                        line = line.substring(1);
                    }
                    if (line.isBlank()) {
                        closeP();
                        // Inside a cue, a blank line ends the paragraph but keeps the div open.
                        // Text that follows without a new timing line joins the same cue as a new
                        // <p>; a timing line, NOTE, STYLE or REGION closes it.
                        if (block != Block.CUE) {
                            closeDiv();
                            block = Block.NONE;
                        }
                        blockStart = true;
                    } else if (blockStart && vtt && startMetaBlock(line, first)) {
                        blockStart = false;
                    } else {
                        line(line, next, blockStart);
                        blockStart = false;
                    }
                    first = false;
                    line = next;
                }
            } finally {
                closeP();
                closeDiv();
            }
        }

        /** WEBVTT header, NOTE and style/region blocks; returns whether {@code line} opened one. */
        private boolean startMetaBlock(String line, boolean first) throws SAXException {
            if (first && startsWithKeyword(line, "WEBVTT")) {
                block = Block.HEADER;
            } else if (startsWithKeyword(line, "NOTE")) {
                closeDiv();
                block = Block.NOTE;
                // The rest of the NOTE line is note text. text() strips it, and note text is never
                // cleaned of markup.
                text(line.substring(4));
            } else if (startsWithKeyword(line, "STYLE") || startsWithKeyword(line, "REGION")) {
                closeDiv();
                block = Block.SKIP;
            } else {
                return false;
            }
            return true;
        }

        private void line(String line, String next, boolean blockStart) throws SAXException {
            // A timing line ends the header even without a blank line before it. block becomes
            // NONE so the line is then handled as a cue.
            if (block == Block.HEADER && timing(line) != null) {
                block = Block.NONE;
            }
            switch (block) {
                case HEADER:
                    Matcher m = LANGUAGE_HEADER.matcher(line);
                    // matches() requires the whole line to be the Language field. The value starts
                    // with a non-space and is kept to 64 characters.
                    if (m.matches()) {
                        metadata.set(TikaCoreProperties.LANGUAGE, m.group(1).strip());
                    }
                    return;
                case NOTE:
                    text(line);
                    return;
                case SKIP:
                    return;
                default:
                    Matcher timing = timing(line);
                    if (timing != null) {
                        // A timing line always starts a new cue. A previous cue with no text
                        // leaves no div, since closeDiv drops its pending attributes.
                        closeDiv();
                        block = Block.CUE;
                        pendingCue = new AttributesImpl();
                        pendingCue.addAttribute("", "class", "class", "CDATA", "cue");
                        addTime("data-start", timing.group(1));
                        if (timing.group(2) != null) {
                            addTime("data-end", timing.group(2));
                        }
                        if (pendingId != null) {
                            pendingCue.addAttribute("", "data-id", "data-id", "CDATA", pendingId);
                            pendingId = null;
                        }
                    } else if (timing(next) == null || !(vtt ? blockStart : isCueNumber(line))) {
                        text(line);
                    } else {
                        // A line right before a timing line is the cue identifier: in WebVTT when it
                        // starts the block, in SubRip only when it is numeric.
                        pendingId = line.strip();
                    }
            }
        }

        /**
         * The line's timing match, or null when the line is not a timing line. Memoized, since each
         * line is checked both as the lookahead and as the current line.
         */
        private Matcher timing(String s) {
            // Compared by reference: the memo hits when the lookahead instance comes back as the
            // current line. An equal string on another line is simply matched again.
            if (s != timingLine) {
                timingLine = s;
                // The "-->" check keeps the regex off ordinary text lines. find() with the ^
                // anchor accepts only a timing at the line start and ignores anything after the
                // times.
                timingMatch = s != null && s.contains("-->") ? TIMING.matcher(s) : null;
                if (timingMatch != null && !timingMatch.find()) {
                    timingMatch = null;
                }
            }
            return timingMatch;
        }

        private void addTime(String name, String raw) {
            String t = normalizeTime(raw);
            // An out-of-range time omits that attribute; the cue is still written.
            if (t != null) {
                pendingCue.addAttribute("", name, name, "CDATA", t);
            }
        }

        private static boolean isCueNumber(String line) {
            String s = line.strip();
            if (s.isEmpty()) {
                return false;
            }
            for (int i = 0; i < s.length(); i++) {
                if (!isDigit(s.charAt(i))) {
                    return false;
                }
            }
            return true;
        }

        /**
         * The keyword must be followed by a space, a tab or the line end, so "NOTEBOOK" does not
         * open a NOTE block.
         */
        private static boolean startsWithKeyword(String line, String keyword) {
            return line.startsWith(keyword) && (line.length() == keyword.length() ||
                    line.charAt(keyword.length()) == ' ' || line.charAt(keyword.length()) == '\t');
        }

        private void text(String line) throws SAXException {
            String cleaned = block == Block.NOTE ? line.strip() : clean(line, vtt).strip();
            if (cleaned.isEmpty()) {
                return;
            }
            if (!divOpen) {
                if (block == Block.NOTE) {
                    xhtml.startElement("div", "class", "note");
                } else if (pendingCue != null) {
                    xhtml.startElement("div", pendingCue);
                } else {
                    // Text with no timing line before it still gets a bare cue div. block becomes
                    // CUE so that a following blank line keeps the div open.
                    xhtml.startElement("div", "class", "cue");
                    block = Block.CUE;
                }
                pendingCue = null;
                divOpen = true;
            }
            if (!pOpen) {
                xhtml.startElement("p");
                pOpen = true;
            } else {
                xhtml.characters("\n");
            }
            xhtml.characters(cleaned);
        }

        private void closeP() throws SAXException {
            if (pOpen) {
                xhtml.endElement("p");
                pOpen = false;
            }
        }

        private void closeDiv() throws SAXException {
            closeP();
            if (divOpen) {
                xhtml.endElement("div");
                divOpen = false;
            }
            pendingCue = null;
        }
    }

    /**
     * Character-level line reader with a hard per-line cap. Accepts {@code \r}, {@code \n} and
     * {@code \r\n} line separators. Over-long lines are split at the cap, so one pathological line
     * cannot buffer without bound.
     */
    static final class LineReader {
        private final Reader reader;
        private final char[] buf = new char[8192];
        /**
         * crs counts pending carriage returns: 1 after a line ended by CR, 2 after a second CR.
         * "a\r\nb" reads as "a","b"; "a\r\rb" as "a","","b"; "a\r\r\nb" as "a","b" with no empty
         * line.
         */
        private int pos, len, crs;

        LineReader(Reader reader) {
            this.reader = reader;
        }

        String next() throws IOException {
            StringBuilder sb = null;
            for (; ; ) {
                if (pos == len) {
                    len = reader.read(buf);
                    pos = 0;
                    // read returns -1 at the end. len is reset to 0 so pos == len, and later calls
                    // read again and keep returning null. A last line without a separator is still
                    // returned; a trailing separator adds no empty line.
                    if (len <= 0) {
                        len = 0;
                        if (crs == 2) { // a pending second CR ended an empty line
                            crs = 0;
                            return "";
                        }
                        return sb == null ? null : sb.toString();
                    }
                }
                char c = buf[pos++];
                if (crs == 1) { // the previous line ended with CR
                    crs = 0;
                    if (c == '\n') {
                        continue;
                    } else if (c == '\r') {
                        crs = 2;
                        continue;
                    }
                } else if (crs == 2) { // a second CR is an empty line, unless followed by LF
                    crs = 0;
                    if (c == '\n') {
                        continue;
                    }
                    // Steps back so the character just read starts the next line. pos is at least
                    // 1 here because it was just advanced in the current buffer.
                    pos--;
                    return "";
                }
                if (sb == null) {
                    sb = new StringBuilder();
                }
                if (c == '\n') {
                    return sb.toString();
                } else if (c == '\r') {
                    crs = 1;
                    return sb.toString();
                }
                sb.append(c);
                // Returns the first 65,536 characters as one line. The rest of that physical line
                // comes back from the next call.
                if (sb.length() >= MAX_LINE_CHARS) {
                    return sb.toString();
                }
            }
        }
    }
}
