/*
 * Wraps Android's Log with a fixed tag and printf-style formatting, and debug and verbose output
 * can be switched off per instance. The default for that switch is a static flag read only in the
 * constructor. So setDebugEnabledByDefault affects only loggers created after the call, not
 * existing instances.
 */
package com.google.cast;

import android.util.Log;

public class Logger {
    private static boolean debugEnabledByDefault = false;
    private boolean debugEnabled;
    private String tag;

    public Logger(String tag) {
        this(tag, isDebugEnabledByDefault());
    }

    public Logger(String tag, boolean debugEnabled) {
        this.tag = tag;
        this.debugEnabled = debugEnabled;
    }

    public static boolean isDebugEnabledByDefault() {
        return debugEnabledByDefault;
    }

    public static void setDebugEnabledByDefault(boolean enabled) {
        debugEnabledByDefault = enabled;
    }

    /**
     * Formatting happens only when debug is enabled, so disabled debug calls skip the
     * String.format work.
     */
    public void d(String message, Object... args) {
        if (this.debugEnabled) {
            Log.d(this.tag, String.format(message, args));
        }
    }

    public void d(Throwable t, String message, Object... args) {
        if (this.debugEnabled) {
            Log.d(this.tag, String.format(message, args), t);
        }
    }

    /**
     * Error, info and warning messages are logged regardless of the debug setting.
     */
    public void e(String message, Object... args) {
        Log.e(this.tag, String.format(message, args));
    }

    public void e(Throwable t, String message, Object... args) {
        Log.e(this.tag, String.format(message, args), t);
    }

    public void i(String message, Object... args) {
        Log.i(this.tag, String.format(message, args));
    }

    public void i(Throwable t, String message, Object... args) {
        Log.i(this.tag, String.format(message, args), t);
    }

    public boolean isDebugEnabled() {
        return this.debugEnabled;
    }

    public void v(String message, Object... args) {
        if (this.debugEnabled) {
            Log.v(this.tag, String.format(message, args));
        }
    }

    public void w(String message, Object... args) {
        Log.w(this.tag, String.format(message, args));
    }

    public void w(Throwable t, String message, Object... args) {
        Log.w(this.tag, String.format(message, args), t);
    }
}
