/*
 * Builds the same one-button dialog as ShowOneButtonDialogTask, but in choice mode 0, so the title
 * separator is blue. The label sits in positive slot 1, and closing without a click reports 1 when
 * the label is non-empty.
 */
package unnamed;

final class ShowSingleButtonDialogTask implements Runnable {

    final DialogHideListener listener;
    final String title;
    final String message;
    final String buttonLabel;

    ShowSingleButtonDialogTask(String pTitle, String pMessage, String pButtonLabel, DialogHideListener pListener) {
        this.title = pTitle;
        this.message = pMessage;
        this.buttonLabel = pButtonLabel;
        this.listener = pListener;
    }

    @Override
    public void run() {

        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(this.title);
        dialog.setMessage(this.message);
        dialog.setButtonLabel(this.buttonLabel, 1);
        dialog.setChoiceMode(0);
        dialog.showDialog(this.listener);
    }
}
