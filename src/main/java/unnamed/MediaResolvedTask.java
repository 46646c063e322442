/*
 * Acts on a resolved local item. It opens the video player with the item and closes the waiting
 * fragment, or shows a playback error when the item is null.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

class MediaResolvedTask implements Runnable {
    final MediaResolveListener listener;
    final MediaItem item;

    MediaResolvedTask(MediaResolveListener mediaResolveListener, MediaItem mediaItem) {
        listener = mediaResolveListener;
        item = mediaItem;
    }


    public void run() {
        // Does nothing if the fragment already finished, for example after the back key was
        // released during the lookup.
        synchronized (listener.owner.lock) {
            if (listener.owner.finished) {
                return;
            }
        }
        if (item != null) {
            VideoPlayerController.showVideoPlayerWithCallback(item, listener.owner.autoStart, DialogCallback.of(listener.owner.resultListener), null);
            // Cleared before finishWithResult because the listener now belongs to the new player.
            // Otherwise it would be notified twice.
            listener.owner.resultListener = null;
            listener.owner.finishWithResult();
        } else {
            listener.owner.showPlaybackError();
        }
    }
}
