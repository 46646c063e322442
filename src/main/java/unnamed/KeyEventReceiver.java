package unnamed;

/**
 * Receives the key events that a fragment hands on: key down, key up and keyboard shortcuts.
 * Each method returns true when the key was consumed.
 */
public interface KeyEventReceiver {
    boolean handleKeyDown(int keyCode);

    boolean handleKeyUp(int keyCode);

    boolean handleKeyShortcut(int keyCode);
}
