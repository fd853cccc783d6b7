package org.apache.tika.detect;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.tika.metadata.HttpHeaders;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;

/**
 * The encoding detector of parsers that are given none. In order: a byte-order mark, the charset
 * of the declared Content-Type, UTF-8 when the first 8192 bytes decode as UTF-8, else
 * windows-1252.
 */
public class DefaultEncodingDetector implements EncodingDetector {

    private static final long serialVersionUID = 1L;

    private static final int LOOKAHEAD = 8192;

    private static final Charset WINDOWS_1252 = Charset.forName("windows-1252");

    @Override
    public Charset detect(InputStream stream, Metadata metadata) throws IOException {
        byte[] b = new byte[LOOKAHEAD];
        stream.mark(LOOKAHEAD);
        int n;
        try {
            n = IOUtils.read(stream, b);
        } finally {
            stream.reset();
        }
        if (n >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF) {
            return StandardCharsets.UTF_8;
        } else if (n >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE) {
            return StandardCharsets.UTF_16LE;
        } else if (n >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) {
            return StandardCharsets.UTF_16BE;
        }
        MediaType declared = MediaType.parse(metadata.get(HttpHeaders.CONTENT_TYPE));
        String name = declared == null ? null : declared.getParameters().get("charset");
        try {
            if (name != null && Charset.isSupported(name)) {
                return Charset.forName(name);
            }
        } catch (IllegalCharsetNameException e) {
            // not a charset name: the bytes decide
        }
        // Not at the end of input, so a sequence cut off by the lookahead's end is no error.
        boolean utf8 = !StandardCharsets.UTF_8.newDecoder()
                .decode(ByteBuffer.wrap(b, 0, n), CharBuffer.allocate(n), false).isError();
        return utf8 ? StandardCharsets.UTF_8 : WINDOWS_1252;
    }
}
