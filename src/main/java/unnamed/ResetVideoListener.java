/*
 * Handles the resume prompt. Any non-zero result clears the item's saved resume point before
 * playback restarts.
 */
package unnamed;

/**
 * Called when the alert dialog is dismissed.
 */
class ResetVideoListener implements DialogHideListener {

    final VideoPlayerController controller;

    ResetVideoListener(final VideoPlayerController aController) {
        this.controller = aController;
    }

    @Override
    public void onDialogHidden(BaseDialog dialog, int which) {
        // A result of 0 keeps the resume point.
        if (which != 0) {
            VideoPlayerController.clearResumePoint(controller.mediaItem);
        }
        controller.restartPlayback();
    }

}
