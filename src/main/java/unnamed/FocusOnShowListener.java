/*
 * When the dialog appears, moves focus to its first list row if it has items, otherwise to the
 * first visible button in the order positive, action, negative. With neither, focus is left alone.
 * It reads the fragment's fields directly, so it works only after createContentView has filled
 * them.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.View;

class FocusOnShowListener implements DialogInterface.OnShowListener{

    final AlertDialogFragment dialog;

    FocusOnShowListener(AlertDialogFragment pDialog) {
        this.dialog = pDialog;
    }

    @Override
    public void onShow(DialogInterface pDialog) {

        View owner = null;
        if(dialog.items != null && dialog.items.size() > 0) {

            owner = dialog.itemList.getChildAt(0);
        } else {
            if (dialog.positiveButton.getVisibility() == View.VISIBLE) {
                 owner = dialog.positiveButton;
            } else {
                if (dialog.actionButton.getVisibility() == View.VISIBLE) {
                    owner = dialog.actionButton;
                } else {
                    if (dialog.negativeButton.getVisibility() == View.VISIBLE) {
                        owner = dialog.negativeButton;
                    }
                }
            }
        }

        if (owner != null) {

            owner.requestFocus();
        }

    }
}
