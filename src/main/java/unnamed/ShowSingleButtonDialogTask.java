package unnamed;

/**
 * Same as ShowOneButtonDialogTask except for mode 0, which gives a blue title separator and
 * check-icon styling.
 */
final class ShowSingleButtonDialogTask implements Runnable {

    final DialogHideListener listener;
    final String text;
    final String text2;
    final String text3;

    ShowSingleButtonDialogTask(String pText, String pText2, String pText3, DialogHideListener pListener) {
        this.text = pText;
        this.text2 = pText2;
        this.text3 = pText3;
        this.listener = pListener;
    }

    @Override
    public void run() {

        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(this.text);
        dialog.setMessage(this.text2);
        dialog.setButtonLabel(this.text3, 1);
        dialog.setChoiceMode(0);
        dialog.showDialog(this.listener);
    }
}
