package unnamed;

import java.util.HashMap;

/**
 * Hands the result of creating a collection (the new collection's id under "id") to the caller's
 * callback.
 */
class PendingCollectionCallback implements DeviceDataCallback {
    final CloudDevice owner;
    final OperationCallback callback;

    PendingCollectionCallback(CloudDevice owner, OperationCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onComplete(MediaDevice device, HashMap<String, Object> data, Exception error) {
        if (error == null && (data == null || data.get("id") == null)) {
            error = new Exception("The collection was not created");
        }
        if (callback != null) {
            callback.onComplete(owner, error);
        }
    }
}
