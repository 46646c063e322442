/*
 * Requests focus on the sign-out view of Home's menu fragment and then dismisses the
 * SignOutDialog, in that order; variants 2 and 3 do the same with the sign-in view.
 */
package unnamed;

import com.altarel.IMP.ui.application.Home;

public class HomeFocusThenCompleteRunnable implements Runnable {
    final Home home;
    final SignOutDialog completion;

    public HomeFocusThenCompleteRunnable(final Home home, final SignOutDialog completion) {
        this.home = home;
        this.completion = completion;
    }

    @Override
    public void run() {
        Home.getMenuFragment(this.home).getSignOutView().requestFocus();
        this.completion.dismiss();
    }
}
