/*
 * Sets uploadState to WaitForUpload and shows the call-to-action label for code 4 on the upload
 * button.
 */
package unnamed;

/**
 * Switches the upload button to the wait-for-upload state
 */
class WaitForUploadRunnable implements Runnable {

    final VideoPlayerController controller;

    WaitForUploadRunnable(final VideoPlayerController aController) {
        this.controller = aController;
    }

    @Override
    public void run() {
        controller.uploadState = UploadState.WaitForUpload;
        // The label comes from MediaCtaHelper rather than a string resource.
        controller.uploadButton.setText(MediaCtaHelper.getCtaLabel(4));
    }

}
