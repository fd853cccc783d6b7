/*
 * Holds a media type whose type and subtype are lowercased and whose parameters sit in an
 * unmodifiable sorted map, so spellings differing only in case compare equal. parse builds
 * instances from header text, the Charset constructor derives a copy with a replaced charset, and
 * toString writes the canonical form that parsers store in Content-Type.
 */
package org.apache.tika.mime;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * An immutable media type: type/subtype, with parameters sorted by name.
 */
public final class MediaType implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Letters, digits, underscore and the listed punctuation; whitespace, '/' and ';' are
     * excluded, so each side of the slash must be one nonempty token.
     */
    private static final Pattern TOKEN = Pattern.compile("[\\w!#$&^`|~.+-]+");

    public static final MediaType OCTET_STREAM = application("octet-stream");

    private final String type;
    private final String subtype;
    private final SortedMap<String, String> parameters;

    private MediaType(String type, String subtype, SortedMap<String, String> parameters) {
        this.type = type.toLowerCase(Locale.ROOT);
        this.subtype = subtype.toLowerCase(Locale.ROOT);
        this.parameters = Collections.unmodifiableSortedMap(parameters);
    }

    /**
     * The same type with its charset parameter set to the charset's name.
     */
    public MediaType(MediaType type, Charset charset) {
        // Any existing charset is replaced, e.g. text/plain; charset=ascii with UTF-8 becomes
        // text/plain; charset=UTF-8, using the charset's canonical name.
        this(type.type, type.subtype, withCharset(type.parameters, charset));
    }

    private static SortedMap<String, String> withCharset(Map<String, String> parameters,
                                                         Charset charset) {
        // Copied because the source map is unmodifiable and belongs to the original instance.
        SortedMap<String, String> copy = new TreeMap<>(parameters);
        copy.put("charset", charset.name());
        return copy;
    }

    public static MediaType application(String subtype) {
        return new MediaType("application", subtype, new TreeMap<>());
    }

    public static MediaType text(String subtype) {
        return new MediaType("text", subtype, new TreeMap<>());
    }

    /**
     * Parses "type/subtype; name=value; ...". Parameters without a '=' are ignored.
     *
     * @return the type, or null for null or for text that is not a media type
     */
    public static MediaType parse(String string) {
        if (string == null) {
            return null;
        }
        String[] parts = string.split(";");
        // The -1 limit keeps trailing empty parts; the base must split into exactly two tokens, so
        // "text", "text/" and "a/b/c" all give null.
        String[] base = parts[0].strip().split("/", -1);
        if (base.length != 2 || !TOKEN.matcher(base[0]).matches() ||
                !TOKEN.matcher(base[1]).matches()) {
            return null;
        }
        SortedMap<String, String> parameters = new TreeMap<>();
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            // Skips parts with no '=' and parts with an empty name such as "=x"; names are
            // lowercased, values keep their case, and a repeated name keeps its last value.
            if (eq > 0) {
                parameters.put(parts[i].substring(0, eq).strip().toLowerCase(Locale.ROOT),
                        parts[i].substring(eq + 1).strip());
            }
        }
        return new MediaType(base[0], base[1], parameters);
    }

    /**
     * @return this type without its parameters
     */
    public MediaType getBaseType() {
        return parameters.isEmpty() ? this : new MediaType(type, subtype, new TreeMap<>());
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MediaType)) {
            return false;
        }
        MediaType other = (MediaType) o;
        // Parameters count, so application/json and application/json; charset=UTF-8 differ;
        // compare getBaseType() results to ignore them.
        return type.equals(other.type) && subtype.equals(other.subtype) &&
                parameters.equals(other.parameters);
    }

    @Override
    public int hashCode() {
        return (type.hashCode() * 31 + subtype.hashCode()) * 31 + parameters.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type).append('/').append(subtype);
        // The sorted map fixes the order, e.g. "text/plain; a=1; charset=UTF-8".
        parameters.forEach((name, value) -> sb.append("; ").append(name).append('=').append(value));
        return sb.toString();
    }
}
