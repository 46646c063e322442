/*
 * Builds a dialog with a title, an HTML message, checkable rows and two buttons: button1Label goes
 * to the positive slot 1 and button2Label to the negative slot 0. Choice mode 1 gives a red title
 * separator and checkbox rows without dividers. multiChoice stays false, so taps toggle rows
 * without closing the dialog.
 */
package unnamed;

import java.util.List;

final class ShowListDialogTask implements Runnable {

    final DialogHideListener listener;
    final String title;
    final String message;
    final String button1Label;
    final String button2Label;
    final List items;

    ShowListDialogTask(String pTitle, String pMessage, String pButton1Label, String pButton2Label, List pItems, DialogHideListener pListener) {
        this.title = pTitle;
        this.message = pMessage;
        this.button1Label = pButton1Label;
        this.button2Label = pButton2Label;
        this.items = pItems;
        this.listener = pListener;
    }

    @Override
    public void run() {

        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(this.title);
        dialog.setMessage(this.message);
        dialog.setButtonLabel(this.button1Label, 1);
        dialog.setButtonLabel(this.button2Label, 0);
        dialog.setItems(this.items);
        dialog.setChoiceMode(1);
        dialog.showDialog(this.listener);
    }

}
