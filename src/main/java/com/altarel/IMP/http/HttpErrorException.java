/*
 * IOException that carries an HTTP status code beside its description.
 */
package com.altarel.IMP.http;

import java.io.IOException;

/**
 * Thrown when an HTTP error is encountered.
 *
 */
public final class HttpErrorException extends IOException {

    private final int mCode;

    public HttpErrorException(int code, String desc) {
        // A null description becomes an empty string, so getMessage returns "" rather than null.
        super(desc != null ? desc : "");
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
