/*
 * Finishes the chain after the library's async notification: it marks the item changed, then
 * passes the device from the original completion and any exception to the parent's callback, which
 * is skipped if null.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

class VirtualItemCompletionListener implements CompletionCallback2 {
    final VirtualItemCallback parent;
    final MediaItem item;
    final MediaDevice request;

    VirtualItemCompletionListener(VirtualItemCallback callback, MediaItem mediaItem, MediaDevice mediaRequest) {
        parent = callback;
        item = mediaItem;
        request = mediaRequest;
    }

    @Override
    public void onComplete(MediaLibrary library, Exception exception) {
        // This runs on both success and failure, always before the callback is told.
        item.notifyChanged();

        if (exception != null) {
            if (parent.listener != null) {
                parent.listener.onComplete(request, exception);
            }
        } else if (parent.listener != null) {
            parent.listener.onComplete(request, null);
        }
    }
}
