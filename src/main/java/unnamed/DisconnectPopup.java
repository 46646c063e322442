/*
 * Shows a single menu item at the given view; choosing it calls disconnect on the ChromeController
 * singleton.
 */
package unnamed;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * The popup over the cast controls that ends the cast session.
 */
public class DisconnectPopup implements PopupMenu.OnMenuItemClickListener {
    private PopupMenu popup;

    public void show(View anchor) {
        // Each show replaces the kept reference, so dismissPopup reaches only the most recently
        // shown popup.
        popup = new PopupMenu(anchor.getContext(), anchor);
        popup.getMenu().add(Menu.NONE, 1, 0, "Disconnect");
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    public void dismissPopup() {
        if (popup != null) {
            popup.dismiss();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        ChromeController.getInstance().disconnect();
        return true;
    }
}
