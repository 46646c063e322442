/*
 * Turns a choice from a playback prompt into one action for the item and resume flag captured at
 * construction. START_UPLOAD starts an upload. START_PLAYBACK_ANYHOW sets the cast target and
 * opens the player. DISMISS does nothing. Any other action clears the cast target.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

class PlaybackActionListener implements PlaybackActionListenerType {
    final MediaItemManager owner;
    final MediaItem item;
    final boolean resume;

    PlaybackActionListener(MediaItemManager manager, MediaItem mediaItem, boolean resume) {
        owner = manager;
        item = mediaItem;
        this.resume = resume;
    }

    @Override
    public void onPlaybackAction(PlaybackAction action) {
        switch (action) {
            case START_UPLOAD:
                MediaItemManager.startUpload(item);
                break;
            case START_PLAYBACK_ANYHOW:
                try {
                    // The cast target is set before the player opens. If it throws, the player is
                    // not shown, and the manager's cast-error handler receives the item, the
                    // resume flag and the error code.
                    ChromeController.getInstance()
                            .setMediaItemToCast(item.resolveMatchingItem(true, -1), resume, true);
                    VideoPlayerController.showVideoPlayer(item, resume);
                } catch (CastErrorException error) {
                    MediaItemManager.handleCastError(owner, item, resume, error.getCode());
                }
                break;
            case DISMISS:
                // No operation
                break;
            // Clearing passes null and false flags; any cast error raised while clearing is
            // ignored.
            default:
                try {
                    ChromeController.getInstance().setMediaItemToCast(null, false, false);
                } catch (CastErrorException ignored) {
                }
                break;
        }
    }
}
