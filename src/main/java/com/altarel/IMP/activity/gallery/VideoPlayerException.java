package com.altarel.IMP.activity.gallery;

/**
 * A failure to get a video ready to play, with its error type (0 unknown, 1 HLS not ready yet, 3 and 4 no
 * playable profile) and, for some types, extra information such as the server's retry time.
 */
public class VideoPlayerException extends Exception {
    private final Integer mErrorType;
    private final Object mExtras;

    public VideoPlayerException(String message, Throwable cause, int errorType) {
        this(message, cause, errorType, null);
    }

    public VideoPlayerException(String message, Throwable cause, int errorType, Object extras) {
        super(message, cause);
        mErrorType = errorType;
        mExtras = extras;
    }

    public Integer getErrorType() {
        return mErrorType;
    }

    public Object getExtras() {
        return mExtras;
    }
}
