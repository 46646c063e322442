/*
 * Once media info is fetched, the controller's current item is shared through MediaItemManager
 * together with its upload tracker.
 */
package unnamed;

/**
 * Shares the media item once media info is available
 */
class ShareConfirmCallback implements StateChangeListener {

    final UploadClickListener listener;

    final MediaItemManager manager;

    ShareConfirmCallback(final UploadClickListener aListener, final MediaItemManager aManager) {
        this.listener = aListener;
        this.manager = aManager;
    }

    @Override
    public void onStateChanged(boolean why) {
        // A false result, meaning the info request failed or returned nothing, shares nothing.
        if (why) {
            manager.processItem(listener.controller.mediaItem, listener.controller.uploadTracker);
        }
    }

}
