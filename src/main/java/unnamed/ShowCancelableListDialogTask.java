/*
 * Builds a list dialog with a title, the given rows and a single Cancel button in the negative
 * slot, in choice mode 0, and shows it with the stored listener. The cancel label is looked up
 * when the task runs, through the activity that App returns at that moment.
 */
package unnamed;

import android.app.Activity;

import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

import java.util.List;

final class ShowCancelableListDialogTask implements Runnable {

    final String title;
    final List items;
    final boolean multiChoice;
    final DialogHideListener callback;

    ShowCancelableListDialogTask(String pTitle, List pItems, boolean pMultiChoice, DialogHideListener pListener) {
        this.title = pTitle;
        this.items = pItems;
        this.multiChoice = pMultiChoice;
        this.callback = pListener;
    }

    @Override
    public void run() {

        App app = App.getInstance();
        Activity activity = app.getActivity();
        String cancelLabel = activity.getResources().getString(R.string.dialog_button_cancel);
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(this.title);
        dialog.setButtonLabel(cancelLabel, 0);
        dialog.setItems(this.items);
        dialog.setMultiChoice(this.multiChoice);
        dialog.setChoiceMode(0);
        dialog.showDialog(this.callback);
    }
}
