package com.altarel.util;

/**
 * Receives the notifications it was added for at NotificationCenter, which holds it weakly, so
 * registrants must keep it reachable.
 */
public interface NotificationObserver {
    public void handleNotification(String notification, Object data, Object sender);
}
