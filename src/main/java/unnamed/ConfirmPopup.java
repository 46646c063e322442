package unnamed;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * Asks under a button whether to go on (for example, to upload over a mobile network); the
 * callback gets true for OK and false for Cancel or a dismissal.
 */
public class ConfirmPopup implements PopupMenu.OnMenuItemClickListener, PopupMenu.OnDismissListener {
    private final View anchor;
    private final BooleanCallback callback;
    private boolean answered;

    public ConfirmPopup(View anchor, BooleanCallback callback) {
        this.anchor = anchor;
        this.callback = callback;
    }

    public void show() {
        PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);
        popup.getMenu().add(Menu.NONE, 1, 0, android.R.string.ok);
        popup.getMenu().add(Menu.NONE, 2, 1, android.R.string.cancel);
        popup.setOnMenuItemClickListener(this);
        popup.setOnDismissListener(this);
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        answered = true;
        callback.onStateChanged(item.getItemId() == 1);
        return true;
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        if (!answered) {
            answered = true;
            callback.onStateChanged(false);
        }
    }
}
