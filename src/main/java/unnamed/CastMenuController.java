/*
 * Builds the cast device picker from ChromeController's current route list and keeps that list in
 * a field, so a tapped entry's index maps back to its route. With an anchor view the routes go
 * into a PopupMenu; without one they go into an AlertDialog. Either way, a tap passes the route to
 * ChromeController.onRouteSelected. dismissPicker closes whichever of the two has been shown.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.media.MediaRouter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.altarel.IMP.ui.application.App;

import java.util.List;

/**
 * The device picker: lists the media routes (the phone first) and selects the one tapped.
 */
public class CastMenuController implements PopupMenu.OnMenuItemClickListener {
    private PopupMenu popup;
    private AlertDialog dialog;
    private List<MediaRouter.RouteInfo> routes;

    /** With no anchor (the speed test's picker), the routes are listed in a dialog. */
    public void showPicker(View anchor) {
        routes = ChromeController.getInstance().getRoutes();
        if (anchor == null) {
            // A null route list yields an empty array, so the dialog opens with no entries.
            CharSequence[] names = new CharSequence[routes != null ? routes.size() : 0];
            for (int i = 0; i < names.length; i++) {
                names[i] = routes.get(i).getName();
            }
            dialog = new AlertDialog.Builder(App.getInstance().getActivity()).setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    // which is the tapped position in the names array, and that array was built
                    // from routes in the same order.
                    ChromeController.getInstance().onRouteSelected(routes.get(which));
                }
            }).show();
            return;
        }
        popup = new PopupMenu(anchor.getContext(), anchor);
        Menu menu = popup.getMenu();
        if (routes != null) {
            for (int i = 0; i < routes.size(); i++) {
                // The item id and order are both the list index, and onMenuItemClick looks the
                // route up by that id.
                menu.add(Menu.NONE, i, i, routes.get(i).getName());
            }
        }
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    public void dismissPicker() {
        if (popup != null) {
            popup.dismiss();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        ChromeController.getInstance().onRouteSelected(routes.get(item.getItemId()));
        // Returning true marks the click as handled.
        return true;
    }
}
