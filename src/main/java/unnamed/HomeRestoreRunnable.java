/*
 * Runnable that holds a Bundle and, when run, passes it with Home to Home.initUiFor.
 */
package unnamed;

import android.os.Bundle;

import com.altarel.IMP.ui.application.Home;

public class HomeRestoreRunnable implements Runnable {
    final Home home;
    final Bundle bundle;

    public HomeRestoreRunnable(final Home home, final Bundle bundle) {
        this.home = home;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        Home.initUiFor(this.home, this.bundle);
    }
}
