package unnamed;

/**
 * The exception thrown on transcoding errors, carrying the resulting state.
 */
public class TranscodeException extends Exception {
    /**
     * Callers return this state as the result or use it to decide on a retry.
     */
    private TranscodeState state;

    public TranscodeException(TranscodeState s) {
        state = s;
    }

    public TranscodeException(TranscodeState s, String message) {
        this(s);
    }

    public TranscodeState getState() {
        return state;
    }
}
