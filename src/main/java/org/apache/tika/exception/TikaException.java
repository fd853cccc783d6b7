package org.apache.tika.exception;

/**
 * A document could not be detected or parsed.
 */
public class TikaException extends Exception {

    private static final long serialVersionUID = 1L;

    public TikaException(String message) {
        super(message);
    }
}
