package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Hears how a choice list (an AlertDialogFragment with list entries) was closed: a picked entry
 * (result 1000 + its position) or the confirm button gives onDismiss with the checked entries,
 * with the picked position in selected; any other result gives onCancel. onHide follows either.
 */
public abstract class ShowIntentChoiceDialogListener implements DialogHideListener {
    /** Position of the picked entry, -1 when none. */
    protected int selected = -1;

    @Override
    public void onDialogHidden(BaseDialog dialog, int resultCode) {
        ArrayList<ListEntry> checked = new ArrayList<ListEntry>();
        List<ListEntry> entries = dialog instanceof AlertDialogFragment ? ((AlertDialogFragment) dialog).items : null;
        int firstChecked = -1;
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).isChecked()) {
                    checked.add(entries.get(i));
                    if (firstChecked < 0) {
                        firstChecked = i;
                    }
                }
            }
        }
        if (resultCode >= 1000) {
            selected = resultCode - 1000;
            onDismiss(checked);
        } else if (resultCode == 1 && firstChecked >= 0) {
            selected = firstChecked;
            onDismiss(checked);
        } else {
            onCancel();
        }
        onHide();
    }

    public abstract void onDismiss(ArrayList<ListEntry> list);

    public void onHide() {
    }

    public void onCancel() {
    }
}
