package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * Runs after the video player finishes resolving the media item
 */
class ResolveResultRunnable implements Runnable {

    final MediaResolveErrorListener listener;

    final Exception error;

    final MediaItem item;

    ResolveResultRunnable(final MediaResolveErrorListener aListener, final Exception anError, final MediaItem aMediaItem) {
        this.listener = aListener;
        this.error = anError;
        this.item = aMediaItem;
    }

    @Override
    public void run() {
        // don't fire if we were interrupted
        synchronized (listener.owner.lock) {
            // Checked under the owner's lock, so a resolve result that arrives after the owner has
            // finished is dropped instead of opening the player.
            if (listener.owner.finished) {
                return;
            }
        }
        if (error == null) {
            // Resolving of item completed
            VideoPlayerController.showVideoPlayerWithCallback(item, listener.owner.autoStart, DialogCallback.of(listener.owner.resultListener), null);
            // clear the finish callback
            listener.owner.resultListener = null;
            // The callback was handed to the player just above; clearing it first means the owner
            // no longer holds it when notified.
            listener.owner.finishWithResult();
        } else {
            // Resolving of item failed
            error.printStackTrace();
            listener.owner.showPlaybackError();
        }
    }

}
