package org.apache.tika.metadata;

public interface TikaCoreProperties {

    /**
     * A warning about a parse that went on; several may be added.
     */
    String TIKA_META_EXCEPTION_WARNING = "X-Parse-Warning";

    /**
     * The type that an earlier detection by magic bytes found.
     */
    String CONTENT_TYPE_MAGIC_DETECTED = "X-Content-Type-Magic-Detected";

    /**
     * The document's language.
     */
    String LANGUAGE = "Language";
}
