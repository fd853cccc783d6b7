/*
 * Classifies a stream as application/json, application/x-ndjson or octet-stream by peeking at
 * prefixes without consuming them. A cheap 16-byte look first rules out streams whose first byte,
 * after whitespace, nulls and BOM bytes, is not a brace, bracket or slash. Only then is an
 * 8192-byte prefix parsed by JsonSniffer, and its verdict is mapped to a media type.
 */
package org.apache.tika.detect.json;

import java.io.IOException;

import org.apache.tika.annotation.TikaComponent;
import org.apache.tika.detect.Detector;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;

/**
 * Detects application/json (and application/x-ndjson) by structure, not by
 * charset guessing.
 */
@TikaComponent
public class JsonDetector implements Detector {

    private static final long serialVersionUID = -4718365402973214680L;

    public static final MediaType JSON = MediaType.application("json");

    public static final MediaType JSON_LINES = MediaType.application("x-ndjson");

    private static final int HEAD_LENGTH = 16;

    @Override
    public MediaType detect(TikaInputStream tis, Metadata metadata, ParseContext parseContext)
            throws IOException {
        if (tis == null) {
            return MediaType.OCTET_STREAM;
        }
        // readPrefix marks and resets the stream, so this peek and the longer one below both start
        // at the same byte.
        byte[] head = new byte[HEAD_LENGTH];
        int n = JsonSniffer.readPrefix(tis, head);
        // An empty stream gives n of 0; a head made only of skippable bytes still passes
        // plausibleStart and goes on to the full sniff.
        if (n == 0 || !JsonSniffer.plausibleStart(head, n)) {
            return MediaType.OCTET_STREAM;
        }
        byte[] prefix = new byte[JsonSniffer.PREFIX_LENGTH];
        n = JsonSniffer.readPrefix(tis, prefix);
        switch (JsonSniffer.sniff(prefix, n)) {
            case JSON:
                // a single record already claimed the stream as JSON Lines by
                // magic bytes, so keep that type instead of downgrading it
                return JSON_LINES.toString()
                        .equals(metadata.get(TikaCoreProperties.CONTENT_TYPE_MAGIC_DETECTED)) ?
                        JSON_LINES : JSON;
            case JSON_LINES:
                return JSON_LINES;
            // NOT_JSON and WELL_FORMED both end here, so a prefix of only numbers, booleans and
            // nulls is not reported as JSON.
            default:
                return MediaType.OCTET_STREAM;
        }
    }
}
