package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.HashMap;

/**
 * Finishes a cloud delete: once the server removed the item, the item is removed on the device
 * side too; either way the caller's callback hears the outcome.
 */
class DeleteCallback implements DeviceCallback {
    final CloudDevice owner;
    final OperationCallback callback;
    final MediaItem item;
    final HashMap options;

    DeleteCallback(CloudDevice owner, OperationCallback callback, MediaItem item, HashMap options) {
        this.owner = owner;
        this.callback = callback;
        this.item = item;
        this.options = options;
    }

    @Override
    public void onError(MediaDevice device, Exception error) {
        if (error == null) {
            CloudDevice.removeItemLocally(owner, item, options, callback);
        } else if (callback != null) {
            callback.onComplete(owner, error);
        }
    }
}
