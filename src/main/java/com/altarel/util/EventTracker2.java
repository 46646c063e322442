package com.altarel.util;

import com.altarel.IMP.configuration.AppSettings;

/**
 * Tracks named app events: observers register for an event name and each tracked event is posted
 * to them, with its data and sender, through the NotificationCenter.
 */
public final class EventTracker2 {
    private static EventTracker2 instance;

    public static synchronized EventTracker2 getInstance() {
        if (instance == null) {
            instance = new EventTracker2();
        }
        return instance;
    }

    private EventTracker2() {
    }

    /** How often, in seconds, the tracked state is checked (setting "event.check.interval"). */
    public static long getCheckInterval() {
        return AppSettings.getLong("event.check.interval", 60L);
    }

    public void addObserver(NotificationObserver observer, String event) {
        NotificationCenter.getInstance().addObserver(observer, event);
    }

    public void removeObserver(NotificationObserver observer, String event) {
        NotificationCenter.getInstance().removeObserver(observer, event);
    }

    public void trackEvent(String event, Object data, Object sender) {
        NotificationCenter.getInstance().postNotification(event, data, sender);
    }
}
