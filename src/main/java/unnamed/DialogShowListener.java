package unnamed;

import android.content.DialogInterface;
import android.view.WindowManager;

/**
 * When the rename dialog shows, its window lets the soft keyboard come up for the name field.
 */
final class DialogShowListener implements DialogInterface.OnShowListener {
    private final RenameDialogFragment owner;

    DialogShowListener(RenameDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        if (dialog instanceof android.app.Dialog && ((android.app.Dialog) dialog).getWindow() != null) {
            ((android.app.Dialog) dialog).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }
}
