package unnamed;

/**
 * Held only weakly by NotificationCenter, so registrants must keep it reachable.
 */
public interface Observer extends com.altarel.util.NotificationObserver {
    /**
     * @param notification
     *            notification identifier
     * @param data
     *            notification data
     * @param sender
     *            notification source
     */
    public void handleNotification(String notification, Object data, Object sender);
}
