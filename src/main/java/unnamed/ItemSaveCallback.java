/*
 * Completion hook for MediaDevice.updatePlayback: it closes the item's update batch and reports to
 * the OperationCallback, with a null error on success. A failure is logged after the callback
 * runs, and only if a callback was given.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

class ItemSaveCallback implements CompletionCallback2 {
    final MediaDevice device;
    final MediaItem item;
    final OperationCallback callback;

    ItemSaveCallback(MediaDevice owner, MediaItem item, OperationCallback callback) {
        this.device = owner;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public void onComplete(MediaLibrary library, Exception error) {
        // Runs before the null check, so the update is closed even without a callback.
        this.item.endUpdate();
        if (this.callback != null) {
            if (error == null) {
                this.callback.onComplete(this.device, null);
            } else {
                this.callback.onComplete(this.device, error);
                Logger2.error("RP-Device", "failed to update media item:", error);
            }
        }
    }
}
