package unnamed;

/**
 * Receives the caption text to show as the subtitles are played, or null to clear it.
 */
public interface LogListener {
    void onMessage(String message);
}
