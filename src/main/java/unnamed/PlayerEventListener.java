package unnamed;

/**
 * Told by MediaActionManager as an action on the played item starts, updates and ends.
 */
public interface PlayerEventListener {
    void onActionStarted(MediaActionManager manager, int type);

    void onActionUpdate(MediaActionManager manager, int type);

    void onActionStateChanged(MediaActionManager manager, int type, boolean succeeded);
}
