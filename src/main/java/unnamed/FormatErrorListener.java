/*
 * Cancels its download task once the format error dialog is hidden, ignoring the result.
 */
package unnamed;

class FormatErrorListener implements DialogHideListener {
    FormatErrorListener(AbstractDownloadTask task) {
        owner = task;
    }

    @Override
    public void onDialogHidden(BaseDialog dialog, int result) {
        owner.cancel();
    }

    final AbstractDownloadTask owner;
}
