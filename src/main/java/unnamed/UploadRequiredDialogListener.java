package unnamed;

/**
 * Closes the "upload required" prompt: the upload button (any non-zero result) asks for the
 * upload; the player closes either way.
 */
class UploadRequiredDialogListener implements DialogHideListener {

    final VideoPlayerController controller;

    UploadRequiredDialogListener(final VideoPlayerController aController) {
        this.controller = aController;
    }

    @Override
    public void onDialogHidden(BaseDialog dialog, int which) {
        if (which != 0) {
            VideoPlayerController.requestUpload(controller.mediaItem);
        }
        controller.restartPlayback();
    }
}
