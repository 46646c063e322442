/*
 * Checked exception signalling that HLS content is not ready, carrying a retry time that defaults
 * to 0 when none is given.
 */
package com.altarel.IMP.exception;

public final class HlsNotReadyException extends Exception {

    private static final long serialVersionUID = -8168796657513843249L;

    private long mRetryTime;

    public HlsNotReadyException(long retryTime) {
        mRetryTime = retryTime;
    }
    
    public HlsNotReadyException() {
        this(0);
    }

    public long getRetryTime() {
        return mRetryTime;
    }
}
