/*
 * Builds a three-button dialog in choice mode 2, with a red title separator. button1Label fills
 * negative slot 0, button2Label action slot 2 and button3Label positive slot 1, matching the
 * negative, action, positive order in which AlertDialogFragment.show passes them. With all three
 * labels set, both vertical separators show and closing without a click reports 0.
 */
package unnamed;

final class ShowThreeButtonDialogTask implements Runnable {

    final DialogHideListener listener;
    final String title;
    final String message;
    final String button1Label;
    final String button2Label;
    final String button3Label;

    ShowThreeButtonDialogTask(String pTitle, String pMessage, String pButton1Label, String pButton2Label, String pButton3Label, DialogHideListener pListener) {
        this.title = pTitle;
        this.message = pMessage;
        this.button1Label = pButton1Label;
        this.button2Label = pButton2Label;
        this.button3Label = pButton3Label;
        this.listener = pListener;
    }

    @Override
    public void run() {

        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(this.title);
        dialog.setMessage(this.message);
        dialog.setButtonLabel(this.button1Label, 0);
        dialog.setButtonLabel(this.button2Label, 2);
        dialog.setButtonLabel(this.button3Label, 1);
        dialog.setChoiceMode(2);
        dialog.showDialog(this.listener);
    }

}
