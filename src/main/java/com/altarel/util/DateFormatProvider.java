package com.altarel.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Hands out the fixed, locale-independent date-time format the library writes into stored
 * values and hashes ("yyyy-MM-dd HH:mm:ss"). SimpleDateFormat is not thread safe, so each call
 * gets its own.
 */
public final class DateFormatProvider {
    private static DateFormatProvider instance;

    private DateFormatProvider() {
    }

    public static synchronized DateFormatProvider getInstance() {
        if (instance == null) {
            instance = new DateFormatProvider();
        }
        return instance;
    }

    public SimpleDateFormat getDateTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }
}
