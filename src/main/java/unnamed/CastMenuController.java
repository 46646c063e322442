package unnamed;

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
    private List<MediaRouter.RouteInfo> routes;

    /** With no anchor (the speed test's picker), the menu hangs from the activity's window. */
    public void showPicker(View anchor) {
        routes = ChromeController.getInstance().getRoutes();
        if (anchor == null) {
            anchor = App.getInstance().getActivity().getWindow().getDecorView();
        }
        popup = new PopupMenu(anchor.getContext(), anchor);
        Menu menu = popup.getMenu();
        if (routes != null) {
            for (int i = 0; i < routes.size(); i++) {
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
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        ChromeController.getInstance().onRouteSelected(routes.get(item.getItemId()));
        return true;
    }
}
