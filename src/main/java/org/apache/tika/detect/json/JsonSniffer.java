package org.apache.tika.detect.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.async.ByteArrayFeeder;
import com.fasterxml.jackson.core.json.JsonReadFeature;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.tika.io.TikaInputStream;

/**
 * Strict JSON sniffing over a byte prefix: structural validity, not just a
 * looks-like-JSON guess. Uninteresting text fails fast, at the first byte
 * that rules out JSON. A non-UTF-8 prefix is converted to UTF-8, and trailing
 * bytes that end mid-character are not used.
 */
public final class JsonSniffer {

    public static final int PREFIX_LENGTH = 8192;

    public enum Verdict {
        NOT_JSON,
        WELL_FORMED, // well-formed, but only numbers, booleans or nulls, or with scalar roots
        JSON, // a single root valued document
        JSON_LINES //several root values
    }

    /**
     * The lenient features let relaxed JSON, such as comments or single quotes, count. The parser
     * uses this same factory, so both accept the same syntax. Field names are not interned, which
     * keeps names taken from the input out of the JVM string pool.
     */
    public static final JsonFactory FACTORY = JsonFactory.builder()
            .enable(JsonReadFeature.ALLOW_JAVA_COMMENTS)
            .enable(JsonReadFeature.ALLOW_SINGLE_QUOTES)
            .enable(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES)
            .enable(JsonReadFeature.ALLOW_TRAILING_COMMA)
            .enable(JsonReadFeature.ALLOW_NON_NUMERIC_NUMBERS)
            .enable(JsonReadFeature.ALLOW_LEADING_ZEROS_FOR_NUMBERS)
            .enable(JsonReadFeature.ALLOW_LEADING_PLUS_SIGN_FOR_NUMBERS)
            .enable(JsonReadFeature.ALLOW_LEADING_DECIMAL_POINT_FOR_NUMBERS)
            .enable(JsonReadFeature.ALLOW_TRAILING_DECIMAL_POINT_FOR_NUMBERS)
            .enable(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS)
            .enable(JsonReadFeature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER)
            .disable(JsonFactory.Feature.INTERN_FIELD_NAMES)
            .build();

    private static final Charset UTF_32BE = Charset.forName("UTF-32BE");

    private static final Charset UTF_32LE = Charset.forName("UTF-32LE");

    private JsonSniffer() {
    }

    public static int readPrefix(TikaInputStream tis, byte[] buf) throws IOException {
        // The mark spans the whole buffer, so reset returns to the start and callers can read the
        // same prefix again. An empty stream gives 0.
        tis.mark(buf.length);
        try {
            return IOUtils.read(tis, buf);
        } finally {
            tis.reset();
        }
    }

    /**
     * @return false when the bytes cannot start a JSON document, so text
     * can be ruled out from its first few bytes without scanning more
     */
    public static boolean plausibleStart(byte[] b, int len) {
        int i = 0;
        while (i < len && isSkippable(b[i] & 0xFF)) {
            i++;
        }
        // A head made only of skippable bytes passes, which leaves the decision to sniff. '/' is
        // allowed because the factory accepts comments.
        return i >= len || b[i] == '{' || b[i] == '[' || b[i] == '/';
    }

    private static boolean isSkippable(int c) {
        // NUL and byte-order-mark bytes are skipped so that UTF-16/32 text, and text behind a
        // mark, reach their first structural character.
        return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == 0 || c == 0xEF ||
                c == 0xBB || c == 0xBF || c == 0xFE || c == 0xFF;
    }

    /**
     * Detects a JSON text's charset from its opening bytes: a byte-order mark,
     * null padding, or the position of null bytes give it away.
     */
    public static Charset charset(byte[] b, int len) {
        int b0 = len > 0 ? b[0] & 0xFF : -1;
        int b1 = len > 1 ? b[1] & 0xFF : -1;
        int b2 = len > 2 ? b[2] & 0xFF : -1;
        int b3 = len > 3 ? b[3] & 0xFF : -1;
        // The UTF-32LE mark FF FE 00 00 begins with the UTF-16LE one, so the two nulls after it
        // decide between them. In the same way, three nulls are tested before one. Without a mark,
        // the nulls around the first ASCII character give the width: 00 00 00 7B is UTF-32BE and
        // 7B 00 is UTF-16LE. Missing bytes read as -1, which matches neither 0 nor a positive
        // value.
        if (b0 == 0xFF && b1 == 0xFE) {
            return b2 == 0 && b3 == 0 ? UTF_32LE : StandardCharsets.UTF_16LE;
        } else if (b0 == 0xFE && b1 == 0xFF) {
            return StandardCharsets.UTF_16BE;
        } else if (b0 == 0 && b1 == 0 && b2 == 0xFE && b3 == 0xFF) {
            return UTF_32BE;
        } else if (b0 == 0 && b1 == 0 && b2 == 0 && b3 > 0) {
            return UTF_32BE;
        } else if (b0 > 0 && b1 == 0 && b2 == 0 && b3 == 0) {
            return UTF_32LE;
        } else if (b0 == 0 && b1 > 0) {
            return StandardCharsets.UTF_16BE;
        } else if (b0 > 0 && b1 == 0) {
            return StandardCharsets.UTF_16LE;
        }
        return StandardCharsets.UTF_8;
    }

    /**
     * @return the length of the byte-order mark at the start of the bytes
     */
    public static int bomLength(byte[] b, int len) {
        int b0 = len > 0 ? b[0] & 0xFF : -1;
        int b1 = len > 1 ? b[1] & 0xFF : -1;
        int b2 = len > 2 ? b[2] & 0xFF : -1;
        int b3 = len > 3 ? b[3] & 0xFF : -1;
        if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF) {
            return 3;
        } else if (b0 == 0xFF && b1 == 0xFE) {
            return b2 == 0 && b3 == 0 ? 4 : 2;
        } else if (b0 == 0xFE && b1 == 0xFF) {
            return 2;
        } else if (b0 == 0 && b1 == 0 && b2 == 0xFE && b3 == 0xFF) {
            return 4;
        }
        return 0;
    }

    public static Verdict sniff(byte[] b, int len) {
        if (len <= 0 || !plausibleStart(b, len)) {
            return Verdict.NOT_JSON;
        }
        Charset charset = charset(b, len);
        int dataStart = bomLength(b, len);
        int dataLen = len;
        byte[] data;
        if (!StandardCharsets.UTF_8.equals(charset)) {
            data = toUtf8(b, dataStart, len, charset);
            dataStart = 0;
            dataLen = data.length;
        } else {
            // non-ASCII bytes are masked so that text in another charset, or a
            // multi-byte sequence cut off at the end of the prefix, does not
            // fail the parse
            data = maskHighBytes(b, dataStart, len);
        }
        int count = 0;
        int depth = 0;
        boolean rootSeen = false;
        boolean multipleRoots = false;
        boolean nonContainerRoot = false;
        boolean structured = false; // field names or strings, not just numbers
        try (JsonParser p = FACTORY.createNonBlockingByteArrayParser()) {
            ((ByteArrayFeeder) p.getNonBlockingInputFeeder()).feedInput(data, dataStart, dataLen);
            JsonToken t;
            // No end of input is ever signalled, so a document cut off by the end of the prefix
            // yields NOT_AVAILABLE and ends the loop instead of failing. Only bytes that are
            // already wrong give NOT_JSON.
            while ((t = p.nextToken()) != null && t != JsonToken.NOT_AVAILABLE) {
                if (depth == 0) {
                    boolean container =
                            t == JsonToken.START_OBJECT || t == JsonToken.START_ARRAY;
                    // rootSeen is set only when a root container closes, so any later token at
                    // depth 0 starts a further root.
                    if (rootSeen) {
                        multipleRoots = true;
                        nonContainerRoot |= !container;
                    } else if (!container) {
                        // the first root value must be an object or an array
                        return Verdict.NOT_JSON;
                    }
                }
                switch (t) {
                    case START_OBJECT:
                    case START_ARRAY:
                        depth++;
                        break;
                    case END_OBJECT:
                    case END_ARRAY:
                        if (--depth == 0) {
                            rootSeen = true;
                        }
                        break;
                    case FIELD_NAME:
                    case VALUE_STRING:
                        structured = true;
                        break;
                    default:
                        break;
                }
                count++;
            }
        } catch (IOException | RuntimeException e) {
            // malformed input
            return Verdict.NOT_JSON;
        }
        // The count is 0 when the prefix holds only whitespace or comments.
        if (count == 0) {
            return Verdict.NOT_JSON;
        } else if (structured && !nonContainerRoot) {
            // field names or strings put this beyond numeric data mistaken
            // for a bare number, and more than one root makes these lines
            return multipleRoots ? Verdict.JSON_LINES : Verdict.JSON;
        }
        // only numbers, booleans and nulls, or scalar roots after the first:
        // well-formed, but too weak a sign of JSON content
        return Verdict.WELL_FORMED;
    }

    private static byte[] maskHighBytes(byte[] b, int start, int len) {
        int i = start;
        while (i < len && b[i] >= 0) {
            i++;
        }
        // When no byte is high, the original array is returned without a copy. Bytes before start
        // are copied but never fed to the parser.
        if (i == len) {
            return b;
        }
        byte[] masked = Arrays.copyOf(b, len);
        while (i < len) {
            if (masked[i] < 0) {
                masked[i] = 'x';
            }
            i++;
        }
        return masked;
    }

    private static byte[] toUtf8(byte[] b, int start, int len, Charset charset) {
        int chunk = charset == UTF_32BE || charset == UTF_32LE ? 4 : 2;
        // This rounds down to whole code units: 8191 bytes of UTF-16 after a 2-byte mark give
        // 8188.
        int usable = (len - start) / chunk * chunk;
        String s = new String(b, start, usable, charset);
        // getBytes would otherwise encode the lone surrogate as a replacement character.
        if (!s.isEmpty() && Character.isHighSurrogate(s.charAt(s.length() - 1))) {
            // drop a high surrogate only half-taken by the byte range
            s = s.substring(0, s.length() - 1);
        }
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
