/*
 * Runs one parse from the command line. The media type comes from the second argument or, failing
 * that, from the JSON detector reading the opened file. A parser is taken whose supported types
 * hold that type's base type, and it writes indented XHTML to the output stream, followed by the
 * metadata. Usage and unsupported-type messages go to the error stream, and exceptions from
 * reading or parsing propagate out of run and main.
 */
package org.apache.tika.example;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.tika.detect.json.JsonDetector;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.HttpHeaders;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AbstractEncodingDetectorParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.json.JsonParser;
import org.apache.tika.parser.subtitle.SubtitleParser;

/**
 * Does the host program's part on the command line: takes a file and, optionally, its declared
 * content type (else the JSON detector's answer), parses it with the parser that supports that
 * type, and prints the XHTML and then the metadata, one name and value a line.
 */
public class ParseFile {

    public static void main(String[] args) throws Exception {
        System.exit(run(args, System.out, System.err));
    }

    /**
     * @return the exit status: 0 when the file was parsed
     */
    static int run(String[] args, PrintStream out, PrintStream err) throws Exception {
        if (args.length == 0) {
            err.println("usage: ParseFile FILE [TYPE]");
            // Status 2 marks a missing file argument, apart from 1 for an unsupported type.
            return 2;
        }
        try (TikaInputStream tis = TikaInputStream.get(Files.newInputStream(Path.of(args[0])))) {
            Metadata metadata = new Metadata();
            ParseContext context = new ParseContext();
            // Detection reads from tis before parsing; a Detector leaves the stream at its start,
            // so the parser still sees the whole file.
            String declared = args.length > 1 ? args[1] :
                    new JsonDetector().detect(tis, metadata, context).toString();
            MediaType type = MediaType.parse(declared);
            AbstractEncodingDetectorParser parser = null;
            for (AbstractEncodingDetectorParser candidate :
                    List.of(new JsonParser(), new SubtitleParser())) {
                // Base types are compared, so "application/json; charset=UTF-8" still matches a
                // parser listing application/json. With no break, the last matching candidate
                // wins, and a type that failed to parse matches nothing.
                if (type != null && candidate.getSupportedTypes(context).contains(type.getBaseType())) {
                    parser = candidate;
                }
            }
            if (parser == null) {
                err.println("No parser supports " + declared);
                return 1;
            }
            // Set before parsing so the parser's encoding detector can use a declared charset
            // parameter; the parser may replace this value.
            metadata.set(HttpHeaders.CONTENT_TYPE, declared);
            TransformerHandler xhtml =
                    ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
            xhtml.getTransformer().setOutputProperty(OutputKeys.INDENT, "yes");
            xhtml.setResult(new StreamResult(out));
            parser.parse(tis, xhtml, metadata, context);
            out.println();
            // Names print in the order first set, so Content-Type comes first even after the
            // parser replaces its value.
            for (String name : metadata.names()) {
                for (String value : metadata.getValues(name)) {
                    out.println(name + ": " + value);
                }
            }
            return 0;
        }
    }
}
