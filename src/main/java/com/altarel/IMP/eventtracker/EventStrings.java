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
     * @param fallback the app's string resource id for the key, or the fallback text itself; with
     *                 null, null is the fallback
     */
    public static String getString(String key, Object fallback) {
        String value = AppSettings.getString(PREFIX + key, null);
        if (value != null) {
            return value;
        }
        if (fallback instanceof Integer) {
            return App.getInstance().getString((Integer) fallback);
        }
        return (String) fallback;
    }

    public static void putString(String key, String value) {
        AppSettings.putString(PREFIX + key, value);
    }
}
