/*
 * When the drawer closes, hides the cloud info in Home's menu fragment; HomeDrawerOpenedListener
 * shows it again.
 */
package unnamed;

import com.altarel.IMP.ui.application.Home;

public class HomeDrawerClosedListener implements DrawerClosedListener {
    final Home home;

    public HomeDrawerClosedListener(final Home home) {
        this.home = home;
    }

    @Override
    public void onClosed() {
        Home.getMenuFragment(this.home).setCloudInfoVisible(false);
    }
}
