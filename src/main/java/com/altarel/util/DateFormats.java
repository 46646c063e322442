package com.altarel.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The date formats of the user's locale that texts show: full date, day and month, short date.
 */
public final class DateFormats {
    private static DateFormats instance;

    private DateFormats() {
    }

    public static synchronized DateFormats getInstance() {
        if (instance == null) {
            instance = new DateFormats();
        }
        return instance;
    }

    /** Weekday, day, month and year, e.g. "Tuesday, December 15, 2026". */
    public DateFormat getFullDateFormat() {
        return DateFormat.getDateInstance(DateFormat.FULL);
    }

    /** Day and month only, e.g. "December 15". */
    public DateFormat getDayMonthFormat() {
        Locale locale = Locale.getDefault();
        return new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(locale, "MMMMd"), locale);
    }

    /** Short date, e.g. "12/15/26". */
    public DateFormat getShortFormat() {
        return DateFormat.getDateInstance(DateFormat.SHORT);
    }
}
