/*
 * Click handler for a SignInDialog button. On a TV device it shows the missing-account error
 * instead of running the action; elsewhere it runs the action through Home.runWithInterstitial.
 */
package unnamed;

import android.view.View;

import com.altarel.IMP.ui.application.Home;

public class HomeClickRunnable implements View.OnClickListener {
    final Home home;
    final Runnable action;
    final SignInDialog completion;

    public HomeClickRunnable(final Home home, final Runnable action, final SignInDialog completion) {
        this.home = home;
        this.action = action;
        this.completion = completion;
    }

    @Override
    public void onClick(final View view) {
        if (DeviceType.getInstance().isTv()) {
            this.home.showMissingAccountError();
        }
        else {
            this.home.runWithInterstitial(this.action);
        }
        // The dialog is dismissed on both branches.
        this.completion.dismiss();
    }
}
