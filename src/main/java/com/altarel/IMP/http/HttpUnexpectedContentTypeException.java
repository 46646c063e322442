package com.altarel.IMP.http;

import java.io.IOException;

/**
 * Thrown when an unexpected Content-Type HTTP header value is encountered.
 *
 */
public final class HttpUnexpectedContentTypeException extends IOException {

    public HttpUnexpectedContentTypeException(String contentType) {
        // A null content type appears as the text "null" in the message.
        super("unexpected content type: " + contentType);
    }
}
