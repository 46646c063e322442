package unnamed;

/**
 * Shows only a positive button. Mode 2 gives a red separator, while ShowSingleButtonDialogTask
 * uses mode 0 and a blue one.
 */
final class ShowOneButtonDialogTask implements Runnable {

    final DialogHideListener listener;
    final String text;
    final String text2;
    final String text3;

    ShowOneButtonDialogTask(String pTitle, String pMessage, String pButtonLabel, DialogHideListener pListener) {
        this.text = pTitle;
        this.text2 = pMessage;
        this.text3 = pButtonLabel;
        this.listener = pListener;
    }

    @Override
    public void run() {

        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(this.text);
        dialog.setMessage(this.text2);
        dialog.setButtonLabel(this.text3, 1);
        dialog.setChoiceMode(2);
        dialog.showDialog(this.listener);
    }
}
