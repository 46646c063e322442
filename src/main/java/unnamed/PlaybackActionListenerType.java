package unnamed;

/**
 * Told what the user chose in a cast prompt.
 */
interface PlaybackActionListenerType {
    void onPlaybackAction(PlaybackAction action);
}
