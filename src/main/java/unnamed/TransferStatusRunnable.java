/*
 * Runs on the activity thread to log a transfer status and write it onto the controller's upload
 * button.
 */
package unnamed;

class TransferStatusRunnable implements Runnable {

    final TransferProgressListener listener;

    final String status;

    TransferStatusRunnable(final TransferProgressListener aListener, final String aString) {
        this.listener = aListener;
        this.status = aString;
    }

    @Override
    public void run() {
        AppLog.verbose("RP-VideoPlayer", "transfer: " + status);
        listener.controller.uploadButton.setText(status);
    }

}
