/*
 * Checks that the JSON detector tells JSON from JSON lines by content and reports octet-stream
 * otherwise. It also checks that a prior magic-byte result can decide between the two.
 */
package org.apache.tika.detect.json;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.junit.jupiter.api.Test;

class JsonDetectorTest {

    private static MediaType detect(String text, Metadata metadata) throws Exception {
        // Each input is encoded as UTF-8 and wrapped in a fresh stream that supports mark and
        // reset.
        try (TikaInputStream tis = TikaInputStream.get(new ByteArrayInputStream(text.getBytes(UTF_8)))) {
            return new JsonDetector().detect(tis, metadata, new ParseContext());
        }
    }

    @Test
    void detectsJsonAndJsonLinesByStructure() throws Exception {
        assertEquals(JsonDetector.JSON, detect("{\"a\": \"b\"}", new Metadata()));
        assertEquals(JsonDetector.JSON_LINES, detect("{\"a\": 1}\n{\"a\": 2}\n", new Metadata()));
        assertEquals(MediaType.OCTET_STREAM, detect("plain text", new Metadata()));
        // A top-level array is reported as octet-stream, not as JSON.
        assertEquals(MediaType.OCTET_STREAM, detect("[1, 2, 3]", new Metadata()));
        Metadata magic = new Metadata();
        magic.set(TikaCoreProperties.CONTENT_TYPE_MAGIC_DETECTED, "application/x-ndjson");
        // A single object is reported as JSON lines when magic detection already found x-ndjson.
        assertEquals(JsonDetector.JSON_LINES, detect("{\"a\": \"b\"}", magic));
    }
}
