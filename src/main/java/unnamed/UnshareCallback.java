package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.HashMap;

/**
 * Finishes removing a share sent to this account: once the server dropped it, the item is removed on the device
 * side too; either way the caller's callback hears the outcome (the same finish as a delete's).
 */
class UnshareCallback implements OperationCallback {
    final DeleteCallback finish;

    UnshareCallback(CloudDevice owner, OperationCallback callback, MediaItem item, HashMap options) {
        this.finish = new DeleteCallback(owner, callback, item, options);
    }

    @Override
    public void onComplete(MediaDevice device, Exception error) {
        finish.onError(device, error);
    }
}
