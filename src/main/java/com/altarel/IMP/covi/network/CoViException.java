/*
 * Unchecked exception that carries a status code; the message-only constructor leaves statusCode
 * at 0.
 */
package com.altarel.IMP.covi.network;

public class CoViException extends RuntimeException {
    public final int statusCode;

    public CoViException(String message) {
        super(message);
        statusCode = 0;
    }

    public CoViException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }
}
