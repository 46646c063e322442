package unnamed;

import android.content.ContentValues;

/**
 * After a library item's new title is saved in the library, sends it to the cloud (request 5);
 * a failed save goes straight to the caller's callback.
 */
class SaveCompletionCallback implements CompletionCallback2 {
    final CloudDevice owner;
    final MediaLibraryItem item;
    final OperationCallback callback;
    final MediaDevice device;

    SaveCompletionCallback(CloudDevice owner, MediaLibraryItem item, OperationCallback callback, MediaDevice device) {
        this.owner = owner;
        this.item = item;
        this.callback = callback;
        this.device = device;
    }

    @Override
    public void onComplete(MediaLibrary library, Exception error) {
        if (error != null || owner.mRequestHandler == null) {
            if (callback != null) {
                callback.onComplete(device, error);
            }
            return;
        }
        TaskParams params = new TaskParams();
        params.libraryItem = item;
        params.callback = callback;
        ContentValues values = new ContentValues();
        values.put("title", item.getTitle());
        params.values = values;
        owner.mRequestHandler.dispatch(5, params);
    }
}
