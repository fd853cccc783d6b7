/*
 * Runs ParseFile end to end on temporary files and captures its output and error streams.
 */
package org.apache.tika.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParseFileTest {

    @TempDir
    Path dir;

    @Test
    void parsesADetectedFileAndRefusesAnUnsupportedType() throws Exception {
        Path json = Files.writeString(dir.resolve("a.json"), "{\"name\": \"Ann\"}");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // With no type argument the JSON detector decides, and the parser rewrites Content-Type to
        // include the detected charset.
        assertEquals(0, ParseFile.run(new String[]{json.toString()}, new PrintStream(out, true),
                new PrintStream(err, true)));
        assertTrue(out.toString().contains("<p>name: Ann</p>"), out.toString());
        assertTrue(out.toString().contains("Content-Type: application/json; charset=UTF-8"));

        Path srt = Files.writeString(dir.resolve("a.srt"), "1\n00:00:01,000 --> 00:00:02,000\nHi\n");
        // The subtitle text is not JSON, so detection yields application/octet-stream, which
        // neither parser lists, and run returns 1.
        assertEquals(1, ParseFile.run(new String[]{srt.toString()}, new PrintStream(out, true),
                new PrintStream(err, true)));
        // Reusing err works because the first run wrote nothing to it.
        assertEquals("No parser supports application/octet-stream", err.toString().strip());
    }
}
