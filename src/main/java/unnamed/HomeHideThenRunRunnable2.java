/*
 * Closes Home's sliding menu with false passed to closeMenu, dismisses the CreateAccountDialog,
 * and only then runs the follow-up Runnable.
 */
package unnamed;

import com.altarel.IMP.ui.application.Home;

public class HomeHideThenRunRunnable2 implements Runnable {
    final Home home;
    final CreateAccountDialog completion;
    final Runnable next;

    public HomeHideThenRunRunnable2(final Home home, final CreateAccountDialog completion, final Runnable next) {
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
