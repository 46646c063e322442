/*
 * Runs 250 ms after a finish. It restores the saved screen orientation, hides the controls, clears
 * the controller's finishing flag and runs any finish callback on the activity.
 */
package unnamed;

import com.altarel.IMP.ui.application.App;

/**
 * Resets some state after playback stops
 */
class PlaybackResetRunnable implements Runnable {

    final PlaybackFinishRunnable finisher;

    PlaybackResetRunnable(final PlaybackFinishRunnable aFinisher) {
        this.finisher = aFinisher;
    }

    @Override
    public void run() {
        App.getInstance().getActivity().setRequestedOrientation(finisher.callback.controller.savedOrientation);
        finisher.callback.controller.showControls(false);

        synchronized (finisher.callback.controller.lock) {
            // finishing is cleared under controller.lock, matching how the other shared flags are
            // written.
            finisher.callback.controller.finishing = false;
        }

        if (finisher.callback.onFinished != null) {
            App.getInstance().runOnActivity(finisher.callback.onFinished);
        }
        // Clearing the handler last allows the next PlaybackFinishRunnable to run.
        finisher.callback.controller.handler = null;
    }

}
