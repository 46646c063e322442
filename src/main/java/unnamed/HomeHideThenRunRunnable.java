/*
 * Closes Home's sliding menu with false passed to closeMenu, dismisses the SignInDialog, and only
 * then runs the follow-up Runnable.
 */
package unnamed;

import com.altarel.IMP.ui.application.Home;

public class HomeHideThenRunRunnable implements Runnable {
    final Home home;
    final SignInDialog completion;
    final Runnable next;

    public HomeHideThenRunRunnable(final Home home, final SignInDialog completion, final Runnable next) {
        this.home = home;
        this.completion = completion;
        this.next = next;
    }

    @Override
    public void run() {
        this.home.getSlidingMenu().closeMenu(false);
        this.completion.dismiss();
        // A null follow-up is allowed and simply ends the run after the dismissal.
        if (this.next != null) {
            this.next.run();
        }
    }
}
