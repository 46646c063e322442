package unnamed;

/**
 * The first label becomes the negative button (slot 0) and the second the positive (slot 1). Mode
 * 2 gives checkbox styling and a red title separator.
 */
final class ShowTwoButtonDialogTask implements Runnable {

    final DialogHideListener listener;
    final String text;
    final String text2;
    final String text3;
    final String text4;

    ShowTwoButtonDialogTask(String pTitle, String pMessage, String pButton1Label, String pButton2Label, DialogHideListener pListener) {
        this.text = pTitle;
        this.text2 = pMessage;
        this.text3 = pButton1Label;
        this.text4 = pButton2Label;
        this.listener = pListener;
    }

    @Override
    public void run() {

        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(this.text);
        dialog.setMessage(this.text2);
        dialog.setButtonLabel(this.text3, 0);
        dialog.setButtonLabel(this.text4, 1);
        dialog.setChoiceMode(2);
        dialog.showDialog(this.listener);
    }
}
