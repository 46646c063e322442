package com.altarel.util;

/**
 * The name the newer classes use for a NotificationCenter observer.
 */
public interface NotificationListener extends NotificationObserver {
}
