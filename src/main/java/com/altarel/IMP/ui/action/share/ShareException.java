package com.altarel.IMP.ui.action.share;

/** A failed share with a reason code (2: duplicate post, 4: post too long). */
public class ShareException extends unnamed.ShareException {
    private final int code;

    public ShareException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
