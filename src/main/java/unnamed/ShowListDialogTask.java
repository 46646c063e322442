package unnamed;

import java.util.List;

/**
 * The first label is positive (slot 1) and the second negative (slot 0). Mode 1 shows checkbox
 * rows, and since multiChoice stays false, clicks toggle them without closing.
 */
final class ShowListDialogTask implements Runnable {

    final DialogHideListener listener;
    final String text;
    final String text2;
    final String text3;
    final String text4;
    final List items;

    ShowListDialogTask(String pTitle, String pMessage, String pButton1Label, String pButton2Label, List pItems, DialogHideListener pListener) {
        this.text = pTitle;
        this.text2 = pMessage;
        this.text3 = pButton1Label;
        this.text4 = pButton2Label;
        this.items = pItems;
        this.listener = pListener;
    }

    @Override
    public void run() {

        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(this.text);
        dialog.setMessage(this.text2);
        dialog.setButtonLabel(this.text3, 1);
        dialog.setButtonLabel(this.text4, 0);
        dialog.setItems(this.items);
        dialog.setChoiceMode(1);
        dialog.showDialog(this.listener);
    }

}
