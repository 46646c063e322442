package unnamed;

/**
 * Label order is first to negative (slot 0), second to action (slot 2) and third to positive (slot
 * 1). Mode 2 gives a red title separator.
 */
final class ShowThreeButtonDialogTask implements Runnable {

    final DialogHideListener listener;
    final String text;
    final String text2;
    final String text3;
    final String text4;
    final String text5;

    ShowThreeButtonDialogTask(String pTitle, String pMessage, String pButton1Label, String pButton2Label, String pButton3Label, DialogHideListener pListener) {
        this.text = pTitle;
        this.text2 = pMessage;
        this.text3 = pButton1Label;
        this.text4 = pButton2Label;
        this.text5 = pButton3Label;
        this.listener = pListener;
    }

    @Override
    public void run() {

        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(this.text);
        dialog.setMessage(this.text2);
        dialog.setButtonLabel(this.text3, 0);
        dialog.setButtonLabel(this.text4, 2);
        dialog.setButtonLabel(this.text5, 1);
        dialog.setChoiceMode(2);
        dialog.showDialog(this.listener);
    }

}
