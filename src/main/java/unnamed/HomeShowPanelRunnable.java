/*
 * Opens Home's sliding menu by calling showMenu; HomeHideThenRunRunnable closes the same menu.
 */
package unnamed;

import com.altarel.IMP.ui.application.Home;

public class HomeShowPanelRunnable implements Runnable {
    final Home home;

    public HomeShowPanelRunnable(final Home home) {
        this.home = home;
    }

    @Override
    public void run() {
        this.home.getSlidingMenu().showMenu();
    }
}
