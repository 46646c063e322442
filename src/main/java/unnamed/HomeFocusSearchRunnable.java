/*
 * Calls onResume2 on Home's active page, casts the result to WebVideoHomeFragment and updates its
 * multi-select mode.
 */
package unnamed;

import com.altarel.IMP.ui.application.Home;

public class HomeFocusSearchRunnable implements Runnable {
    final Home home;

    public HomeFocusSearchRunnable(final Home home) {
        this.home = home;
    }

    @Override
    public void run() {
        ((WebVideoHomeFragment)Home.getActivePage(this.home).onResume2()).updateMultiSelectMode();
    }
}
