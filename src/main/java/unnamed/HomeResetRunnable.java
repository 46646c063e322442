/*
 * Follows the same cast chain as HomeRefreshRunnable through NavigationFragment and
 * VideoPageFragment, but ends with openHomeFive instead of openHomeFour.
 */
package unnamed;

import com.altarel.IMP.ui.application.Home;

public class HomeResetRunnable implements Runnable {
    final Home home;

    public HomeResetRunnable(final Home home) {
        this.home = home;
    }

    @Override
    public void run() {
        ((VideoPageFragment)((NavigationFragment)Home.getActivePage(this.home)).onResume2()).openHomeFive();
    }
}
