/*
 * After upload confirmation and a media info fetch, this either starts the upload or shows the
 * done state when the item already has type 8 entries.
 */
package unnamed;

/**
 * Called after user confirmed to cache item to target service
 */
class UploadContinueCallback implements StateChangeListener {

    final NetworkCheckCallback parent;

    UploadContinueCallback(final NetworkCheckCallback aParent) {
        this.parent = aParent;
    }

    @Override
    public void onStateChanged(boolean why) {
        if (why) {
            // An empty filterItems(8) result means no entry exists yet, so an upload is started.
            // Otherwise the done state is shown.
            if (parent.listener.controller.mediaItem.filterItems(8).size() == 0) {
                parent.listener.controller.uploadIfRequired();
            } else {
                parent.listener.controller.showUploadDone();
            }
        }
    }

}
