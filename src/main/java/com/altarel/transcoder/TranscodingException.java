package com.altarel.transcoder;

/**
 * Failure of a transcode, carrying the state the transcoder ended in.
 */
public class TranscodingException extends Exception {
    private final HelixVideoTranscoder.State state;

    public TranscodingException(HelixVideoTranscoder.State state, String message) {
        super(message);
        this.state = state;
    }

    public HelixVideoTranscoder.State getState() {
        return state;
    }
}
