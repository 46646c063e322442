/*
 * Disables the given view and then starts Home's content, either from an intent or as a first run.
 * The launch happens only when no splash fragment is present and no intent is pending.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.altarel.IMP.ui.application.Home;

public class HomeLaunchRunnable implements Runnable {
    final Home home;
    final View view;
    final boolean useIntent;
    final Intent intent;
    final Bundle bundle;

    public HomeLaunchRunnable(final Home home, final View view, final boolean useIntent, final Intent intent, final Bundle bundle) {
        this.home = home;
        this.view = view;
        this.useIntent = useIntent;
        this.intent = intent;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        try {
            // The view stays unclickable even when the launch is skipped.
            if (this.view != null) {
                this.view.setClickable(false);
            }
            // Both conditions must hold; if a splash fragment exists or an intent is pending,
            // nothing launches.
            if (Home.getSplashFragment(this.home) == null && !Home.hasPendingIntent(this.home)) {
                // When true, handleIntentFor gets the intent and the bundle; when false,
                // initFirstRunFor gets the bundle alone.
                if (this.useIntent) {
                    Home.handleIntentFor(this.home, this.intent, this.bundle);
                }
                else {
                    Home.initFirstRunFor(this.home, this.bundle);
                }
            }
        }
        catch (Exception ex) {
            // Any exception, including one from the launch calls, is logged and the view is made
            // clickable again, so it is not left disabled after a failed launch.
            Log.e("HomeLaunchRunnable", "Launch failed", ex);
            if (this.view != null) {
                this.view.setClickable(true);
            }
        }
    }
}
