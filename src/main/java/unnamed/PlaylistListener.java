package unnamed;

/**
 * Listener for handling playlist load events in HLS streaming.
 * <p>
 * This interface provides callbacks for monitoring playlist loading progress, errors,
 * and updates during HLS stream playback.
 * </p>
 */
public interface PlaylistListener {
    /**
     * Called when the playlist response has been received.
     * 
     * @param sender The playlist manager
     * @param request The connection request used to download the playlist
     */
    void onPlaylistRequested(HlsPlaylistManager sender, ConnectionRequest request);
    
    /**
     * Called when downloading or parsing the playlist failed.
     * 
     * @param sender The playlist manager
     * @param request The connection request used to download the playlist
     * @param exception The exception that occurred
     */
    void onPlaylistError(HlsPlaylistManager sender, ConnectionRequest request, Exception exception);
    
    /**
     * Called when the playlist has been updated.
     * 
     * @param sender The playlist manager
     * @param request The connection request used to download the playlist
     * @param isCompleted Whether the playlist download is completed
     */
    void onPlaylistUpdated(HlsPlaylistManager sender, ConnectionRequest request, boolean isCompleted);
}
