/*
 * Handles a choice from the feedback prompt. LIKE, DO_NOT_LIKE and NEED_HELP open the feedback
 * dialog, RATE_US opens a store page, and any other option does nothing.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.Home;

class ReviewListenerImpl implements ReviewListener {
    ReviewListenerImpl(SettingsFragment fragment, NavigationFragment page) {
        this.fragment = fragment;
        this.page = page;
    }

    @Override
    public void onOptionSelected(FeedbackOption option) {
        if (option == FeedbackOption.LIKE || option == FeedbackOption.DO_NOT_LIKE || option == FeedbackOption.NEED_HELP) {
            // When cloud sign-in is missing, the dialog is shown from ReviewRetryRunnable after
            // Home.runAfterAd, instead of right away; this casts the current activity to Home.
            if (!LibraryUtils.isCloudSignedIn()) {
                Home home = (Home)App.getInstance().getActivity();
                home.runAfterAd(new ReviewRetryRunnable(this, option));
                return;
            }

            this.fragment.showFeedbackDialog(option, this.page);
        } else if (option == FeedbackOption.RATE_US) {
            // MARKET_URI is tried first. If no activity can handle it, the same VIEW intent is
            // sent with PLAY_STORE_URI, and a failure there is not caught.
            try {
                this.fragment.context.startActivity(new Intent("android.intent.action.VIEW", AppUtils.MARKET_URI));
            } catch (ActivityNotFoundException e) {
                this.fragment.context.startActivity(new Intent("android.intent.action.VIEW", AppUtils.PLAY_STORE_URI));
            }
        }

    }

    final SettingsFragment fragment;
    final NavigationFragment page;
}
