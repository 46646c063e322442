package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * Opens the item captured at construction in the video player later, resuming at its saved point.
 */
final class ItemPlaybackRunnable implements Runnable {
    final MediaItem item;

    ItemPlaybackRunnable(MediaItem itemToPlay) {
        item = itemToPlay;
    }

    @Override
    public void run() {
        VideoPlayerController.showVideoPlayer(item, true);
    }
}
