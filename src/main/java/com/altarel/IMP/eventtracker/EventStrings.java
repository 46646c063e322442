package com.altarel.IMP.eventtracker;

import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.ui.application.App;

/**
 * Upsell texts an experiment may replace: the text stored under the key in the settings, else
 * the app's own string.
 */
public final class EventStrings {
    private EventStrings() {}

    /** Key names are stored with this prefix. */
    static final String PREFIX = "event_string_";

    /**
     * @param fallbackResId the app's string for the key; with null, null is the fallback
     */
    public static String getString(String key, Integer fallbackResId) {
        String value = AppSettings.getString(PREFIX + key, null);
        if (value != null) {
            return value;
        }
        return fallbackResId != null ? App.getInstance().getString(fallbackResId) : null;
    }

    public static void putString(String key, String value) {
        AppSettings.putString(PREFIX + key, value);
    }
}
