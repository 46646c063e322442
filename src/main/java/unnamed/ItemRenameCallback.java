/*
 * Completion hook for MediaDevice.renameItem: once the library's async notify finishes, it ends
 * the item's update begun before setTitle. It then passes any error to the caller's
 * OperationCallback, reporting the stored target device; with a null callback the result is
 * dropped.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

class ItemRenameCallback implements CompletionCallback2 {
    final OperationCallback callback;
    final MediaItem item;
    final MediaDevice owner;
    final MediaDevice device;

    ItemRenameCallback(MediaDevice owner, MediaItem item, OperationCallback callback, MediaDevice target) {
        this.owner = owner;
        this.item = item;
        this.callback = callback;
        this.device = target;
    }

    @Override
    public void onComplete(MediaLibrary library, Exception error) {
        this.item.endUpdate();
        if (this.callback != null) {
            this.callback.onComplete(this.device, error);
        }
    }
}
