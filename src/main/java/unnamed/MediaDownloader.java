package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * Queues a download of a media item's cloud copy into the library with the transfer manager,
 * without waiting for it.
 */
class MediaDownloader {
    /**
     * @param target   the device the downloaded item is stored on; null for the download's default
     * @param listener hears the transfer's progress and end; may be null
     */
    void download(MediaItem item, MediaDevice target, TransferListener listener) {
        CloudDownloadTask task = new CloudDownloadTask(target, item);
        if (listener != null) {
            task.setCallback(listener);
        }
        TransferManager.getInstance().enqueue(task);
    }
}
