package unnamed;

import com.google.cast.MediaProtocolMessageStream;

/**
 * Listener for events coming from a {@link MediaProtocolMessageStream}
 */
interface CastMessageStreamListener {

    /**
     * Called when the player drops from PLAYING or STOPPED back to IDLE.
     */
    void onStateReset();
    void onVolumeChanged(double volume);
    void onPlayerStateChanged(MediaProtocolMessageStream.PlayerState newState);
    void onContentChanged(ChromeContentInfo mediaItem, boolean firstUpdate);

}
