package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * Deferred by MediaItemManager.startUpload until the user has signed in to the cloud; then hands
 * the item to the cloud device.
 */
class CloudRemovalTask implements Runnable {
    final MediaItem item;

    CloudRemovalTask(MediaItem item) {
        this.item = item;
    }

    @Override
    public void run() {
        MediaItemManager.uploadToCloud(item);
    }
}
