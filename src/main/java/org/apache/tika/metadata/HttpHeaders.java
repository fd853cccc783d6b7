/*
 * Metadata names for a document's declared content type and its charset.
 */
package org.apache.tika.metadata;

public interface HttpHeaders {

    String CONTENT_TYPE = "Content-Type";

    String CONTENT_ENCODING = "Content-Encoding";
}
