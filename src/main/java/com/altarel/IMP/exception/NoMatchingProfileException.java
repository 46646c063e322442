/*
 * Checked exception carrying the int status code given at construction; it is created without a
 * message.
 */
package com.altarel.IMP.exception;

public final class NoMatchingProfileException extends Exception {
    private static final long serialVersionUID = -8199706437690305719L;
    
    private int mStatusCode;

    public NoMatchingProfileException(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
