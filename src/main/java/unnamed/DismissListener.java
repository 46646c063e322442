/*
 * Restarts playback on the controller whenever a dialog it listens to is hidden, whatever button
 * was used.
 */
package unnamed;

/**
 * Called when shown dialog is dismissed
 */
class DismissListener implements DialogHideListener {

    final VideoPlayerController controller;

    DismissListener(final VideoPlayerController aController) {
        this.controller = aController;
    }

    @Override
    public void onDialogHidden(BaseDialog dialog, int which) {
        controller.restartPlayback();
    }

}
