package com.altarel.IMP.purchase;

/**
 * A purchase request to the cloud failed (no answer, or an error status).
 */
public class RequestFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public RequestFailedException(String message) {
        super(message);
    }

    public RequestFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
