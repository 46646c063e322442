package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * Runs once the user confirmed an upload over the mobile network: uploads the item.
 */
class UploadConfirmedTask implements Runnable {

    final MediaItem item;

    UploadConfirmedTask(final MediaItem anItem) {
        this.item = anItem;
    }

    @Override
    public void run() {
        VideoPlayerController.uploadItem(item);
    }
}
