/*
 * Requests focus on the sign-in view of Home's menu fragment, then dismisses the
 * CreateAccountDialog, matching the second variant except for the dialog type.
 */
package unnamed;

import com.altarel.IMP.ui.application.Home;

public class HomeFocusThenCompleteRunnable3 implements Runnable {
    final Home home;
    final CreateAccountDialog completion;

    public HomeFocusThenCompleteRunnable3(final Home home, final CreateAccountDialog completion) {
        this.home = home;
        this.completion = completion;
    }

    @Override
    public void run() {
        Home.getMenuFragment(this.home).getSignInView().requestFocus();
        this.completion.dismiss();
    }
}
