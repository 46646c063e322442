/*
 * Builds a two-button dialog in choice mode 2, with a red title separator. button1Label fills
 * negative slot 0 and button2Label positive slot 1, which is why AlertDialogFragment.show passes
 * negativeLabel first. Closing without a click reports 0 when the negative label is non-empty.
 */
package unnamed;

final class ShowTwoButtonDialogTask implements Runnable {

    final DialogHideListener listener;
    final String title;
    final String message;
    final String button1Label;
    final String button2Label;

    ShowTwoButtonDialogTask(String pTitle, String pMessage, String pButton1Label, String pButton2Label, DialogHideListener pListener) {
        this.title = pTitle;
        this.message = pMessage;
        this.button1Label = pButton1Label;
        this.button2Label = pButton2Label;
        this.listener = pListener;
    }

    @Override
    public void run() {

        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(this.title);
        dialog.setMessage(this.message);
        dialog.setButtonLabel(this.button1Label, 0);
        dialog.setButtonLabel(this.button2Label, 1);
        dialog.setChoiceMode(2);
        dialog.showDialog(this.listener);
    }
}
