package com.altarel.IMP.activity.video.subtitles;

/**
 * Thrown by a parser when an error prevents it from building the subtitles at all.
 */
public class FatalParsingException extends Exception {

    public FatalParsingException(String message) {
        super(message);
    }
}
