/*
 * Runnable that shows an error dialog with the stored title and message on the controller.
 */
package unnamed;

import com.altarel.RealPlayerCloud.R;

/**
 * Shows an error dialog
 */
class ErrorDialogRunnable implements Runnable {

    final VideoPlayerController controller;

    final String title;

    final String message;

    ErrorDialogRunnable(final VideoPlayerController aController, final String aTitle, final String aMessage) {
        this.controller = aController;
        this.title = aTitle;
        this.message = aMessage;
    }

    @Override
    public void run() {
        // The dialog gets a single OK button, whose label is read from resources when the runnable
        // runs.
        controller.showErrorDialog(title, message, controller.getString(R.string.dialog_button_ok));
    }

}
