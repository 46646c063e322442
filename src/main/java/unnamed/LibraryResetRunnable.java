/*
 * Runnable whose only action is calling ChromeController.getInstance and discarding the result.
 */
package unnamed;

import com.altarel.IMP.ui.application.Home;

public class LibraryResetRunnable implements Runnable {
    final Home home;

    public LibraryResetRunnable(final Home home) {
        this.home = home;
    }

    @Override
    public void run() {
        ChromeController.getInstance();
    }
}
