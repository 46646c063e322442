package com.altarel.IMP.eventtracker;

import com.altarel.IMP.configuration.AppSettings;

/**
 * Values the event tracker keeps in the settings between sessions.
 */
public final class EventTrackerConstants {
    private EventTrackerConstants() {}

    /** The product id of the plan the user bought last; null until one is bought. */
    public static final Key currentPlanKey = new Key("event_tracker_current_plan");

    public static final class Key {
        private final String name;

        Key(String name) {
            this.name = name;
        }

        public String get() {
            return AppSettings.getString(name, null);
        }

        public void set(String value) {
            AppSettings.putString(name, value);
        }
    }
}
