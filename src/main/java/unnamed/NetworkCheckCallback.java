/*
 * Handles the upload confirmation popup. On confirm it fetches media info and passes control to
 * UploadContinueCallback.
 */
package unnamed;

/**
 * Called when the upload confirmation popup closes
 */
class NetworkCheckCallback implements BooleanCallback {

    final UploadClickListener listener;

    NetworkCheckCallback(final UploadClickListener aListener) {
        this.listener = aListener;
    }

    @Override
    public void onStateChanged(boolean confirm) {
        // If the user declines, nothing happens and the upload state is unchanged.
        if (confirm) {
            listener.controller.requestMediaInfo(new UploadContinueCallback(this));
        }
    }

}
