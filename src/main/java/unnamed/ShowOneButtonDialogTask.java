/*
 * Builds a dialog with a title, a message and only the positive button, in choice mode 2, so the
 * title separator is red. Back or dismiss reports 1 when the label is non-empty.
 */
package unnamed;

final class ShowOneButtonDialogTask implements Runnable {

    final DialogHideListener listener;
    final String title;
    final String message;
    final String buttonLabel;

    ShowOneButtonDialogTask(String pTitle, String pMessage, String pButtonLabel, DialogHideListener pListener) {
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
        dialog.setChoiceMode(2);
        dialog.showDialog(this.listener);
    }
}
