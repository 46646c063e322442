package unnamed;

/**
 * This exception is a signal to try again later.
 */
public class RetryAfterException extends Exception {
    private long retryAfter = 0;

    public RetryAfterException() {
        this(0);
    }

    /**
     * Seconds to wait before retrying, where 0 means the server gave no hint.
     */
    public RetryAfterException(long retryAfter) {
        this.retryAfter = retryAfter;
    }

    public long getRetryAfter() {
        return retryAfter;
    }
}
