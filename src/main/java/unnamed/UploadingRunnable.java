/*
 * Sets the controller's uploadState to Uploading, so the next upload click shows the cancel
 * dialog.
 */
package unnamed;

class UploadingRunnable implements Runnable {

    final VideoPlayerController controller;

    UploadingRunnable(final VideoPlayerController aController) {
        this.controller = aController;
    }

    @Override
    public void run() {
        controller.uploadState = UploadState.Uploading;
    }

}
