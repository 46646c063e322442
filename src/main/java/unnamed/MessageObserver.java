package unnamed;

import com.altarel.util.NotificationObserver;

/**
 * An observer of the older layer: NotificationCenter's notifications reach its onNotification.
 */
public interface MessageObserver extends NotificationObserver {
    void onNotification(String name, Object data, Object sender);

    @Override
    default void handleNotification(String notification, Object data, Object sender) {
        onNotification(notification, data, sender);
    }
}
