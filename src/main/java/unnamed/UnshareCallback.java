package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.HashMap;

/**
 * Finishes removing a share sent to this account: once the server dropped it, the item is updated on the device
 * side too; either way the caller's callback hears the outcome.
 */
class UnshareCallback implements OperationCallback {
    final CloudDevice owner;
    final OperationCallback callback;
    final MediaItem item;
    final HashMap options;

    UnshareCallback(CloudDevice owner, OperationCallback callback, MediaItem item, HashMap options) {
        this.owner = owner;
        this.callback = callback;
        this.item = item;
        this.options = options;
    }

    @Override
    public void onComplete(MediaDevice device, Exception error) {
        if (error == null) {
            CloudDevice.access$2800(owner, item, options, callback);
        } else if (callback != null) {
            callback.onComplete(owner, error);
        }
    }
}
