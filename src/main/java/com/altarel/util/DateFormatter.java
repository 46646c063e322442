package com.altarel.util;

import java.text.DateFormat;
import java.util.Date;

/**
 * Formats dates for display in the user's locale, in the medium date style. One instance is
 * shared; DateFormat is not thread safe, so formatting is synchronized.
 */
public final class DateFormatter {
    private static DateFormatter instance;

    private final DateFormat dateFormat;

    private DateFormatter() {
        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    }

    public static synchronized DateFormatter getInstance() {
        if (instance == null) {
            instance = new DateFormatter();
        }
        return instance;
    }

    public DateFormat getDateFormat() {
        return dateFormat;
    }

    /**
     * Returns an empty string for a null date.
     */
    public synchronized String format(Date date) {
        return date == null ? "" : dateFormat.format(date);
    }
}
