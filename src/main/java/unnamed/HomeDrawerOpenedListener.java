/*
 * When the drawer opens, shows the cloud info in Home's menu fragment, reversing what
 * HomeDrawerClosedListener hides.
 */
package unnamed;

import com.altarel.IMP.ui.application.Home;

public class HomeDrawerOpenedListener implements DrawerOpenedListener {
    final Home home;

    public HomeDrawerOpenedListener(final Home home) {
        this.home = home;
    }

    @Override
    public void onOpened() {
        Home.getMenuFragment(this.home).setCloudInfoVisible(true);
    }
}
