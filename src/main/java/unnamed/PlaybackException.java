/*
 * Throwable carrying a message, an optional cause, an integer error code and an optional payload;
 * the three-argument constructor leaves the payload null. Both fields are fixed at construction.
 */
package unnamed;

class PlaybackException extends Throwable {
    private int errorCode;
    private Object payload;

    public PlaybackException(String msg, Throwable t, int code) {
        this(msg, t, code, null);
    }

    public PlaybackException(String msg, Throwable t, int code, Object payload) {
        super(msg, t);
        this.errorCode = code;
        this.payload = payload;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public Object getPayload() {
        return this.payload;
    }
}
