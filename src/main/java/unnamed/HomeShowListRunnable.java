/*
 * Shows the CameraRollDialog instance with the captured item list, passing null as its hide
 * listener.
 */
package unnamed;

import com.altarel.IMP.ui.application.Home;

import java.util.List;

public class HomeShowListRunnable implements Runnable {
    final Home home;
    final List items;

    public HomeShowListRunnable(final Home home, final List items) {
        this.home = home;
        this.items = items;
    }

    @Override
    public void run() {
        CameraRollDialog.getInstance().showWithItems(this.items, (DialogHideListener)null);
    }
}
