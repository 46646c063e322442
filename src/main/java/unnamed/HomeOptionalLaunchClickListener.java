/*
 * Click listener that makes the same launch choice as HomeLaunchRunnable: handleIntentFor when
 * useIntent is true, initFirstRunFor otherwise. It skips the splash and pending-intent checks,
 * leaves the clicked view as it is, and lets any exception propagate.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.altarel.IMP.ui.application.Home;

public class HomeOptionalLaunchClickListener implements View.OnClickListener {
    final Home home;
    final boolean useIntent;
    final Intent intent;
    final Bundle bundle;

    public HomeOptionalLaunchClickListener(final Home home, final boolean useIntent, final Intent intent, final Bundle bundle) {
        this.home = home;
        this.useIntent = useIntent;
        this.intent = intent;
        this.bundle = bundle;
    }

    @Override
    public void onClick(final View view) {
        if (this.useIntent) {
            Home.handleIntentFor(this.home, this.intent, this.bundle);
        }
        else {
            Home.initFirstRunFor(this.home, this.bundle);
        }
    }
}
