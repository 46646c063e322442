/*
 * Restarts playback on the controller when the dialog is hidden, whatever the dialog result was.
 */
package unnamed;

/**
 * Restarts playback when the dialog is dismissed
 */
class PromptDismissListener implements DialogHideListener {

    final VideoPlayerController controller;

    PromptDismissListener(final VideoPlayerController aController) {
        this.controller = aController;
    }

    @Override
    public void onDialogHidden(BaseDialog dialog, int result) {
        controller.restartPlayback();
    }

}
