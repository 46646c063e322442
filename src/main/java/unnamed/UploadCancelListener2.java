/*
 * Handles the upload-cancel dialog. A result of 1 closes the item's sessions with the stored
 * device.
 */
package unnamed;

/**
 * Called after user dismissed dialog with uploading cancel prompt
 */
class UploadCancelListener2 implements DialogHideListener {

    final UploadClickListener listener;

    final MediaItemManager manager;

    final MediaDevice device;

    UploadCancelListener2(final UploadClickListener aListener, final MediaItemManager aManager, final MediaDevice aDevice) {
        this.listener = aListener;
        this.manager = aManager;
        this.device = aDevice;
    }

    @Override
    public void onDialogHidden(BaseDialog dialog, int which) {
        // Any other result leaves the upload running.
        if (which == 1) {
            // cancel upload
            manager.closeSessions(listener.controller.mediaItem, device);
        }
    }

}
