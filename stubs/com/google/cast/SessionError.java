// Stand-in for the old Cast SDK's com.google.cast.SessionError: why a session failed or ended.
package com.google.cast;

public final class SessionError {
    public static final int CATEGORY_NETWORK = 1;
    public static final int FAILED = 1;

    private final int category;
    private final int code;

    SessionError(int category, int code) {
        this.category = category;
        this.code = code;
    }

    @Override
    public String toString() {
        return "SessionError{category=" + category + ", code=" + code + "}";
    }
}
