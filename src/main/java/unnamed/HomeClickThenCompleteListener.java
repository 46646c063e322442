/*
 * Click handler for a CreateAccountDialog button that hands the stored action to Home.runAfterAd
 * and then dismisses the dialog, without the TV check that HomeClickRunnable makes.
 */
package unnamed;

import android.view.View;

import com.altarel.IMP.ui.application.Home;

public class HomeClickThenCompleteListener implements View.OnClickListener {
    final Home home;
    final Runnable action;
    final CreateAccountDialog completion;

    public HomeClickThenCompleteListener(final Home home, final Runnable action, final CreateAccountDialog completion) {
        this.home = home;
        this.action = action;
        this.completion = completion;
    }

    @Override
    public void onClick(final View view) {
        this.home.runAfterAd(this.action);
        this.completion.dismiss();
    }
}
