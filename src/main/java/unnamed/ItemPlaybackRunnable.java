package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * Runs playItem later for the item captured at construction.
 */
final class ItemPlaybackRunnable implements Runnable {
    final MediaItem item;

    ItemPlaybackRunnable(MediaItem itemToPlay) {
        item = itemToPlay;
    }

    @Override
    public void run() {
        MediaItemManager.playItem(item);
    }
}
