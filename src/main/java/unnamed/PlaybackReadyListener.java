package unnamed;

/**
 * Told once a video view's player is ready to play (prepared, with its size known and a pending seek done).
 */
public interface PlaybackReadyListener {
    void onPlaybackReady();
}
