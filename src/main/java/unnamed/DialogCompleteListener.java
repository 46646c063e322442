/*
 * Restarts playback when the error dialog is hidden, then clears the controller's errorShown flag
 * so another error dialog can appear.
 */
package unnamed;

/**
 * Called from dismissed error dialog
 */
class DialogCompleteListener implements DialogHideListener {

    final VideoPlayerController controller;

    DialogCompleteListener(final VideoPlayerController aController) {
        this.controller = aController;
    }

    @Override
    public void onDialogHidden(BaseDialog dialog, int which) {
        controller.restartPlayback();
        // reset error dialog indicator
        synchronized (controller.lock) {
            // The flag is written under controller.lock, the same lock the controller's other
            // shared state uses.
            controller.errorShown = false;
        }
    }

}
