/*
 * Tears down a playback session. It reports analytics, posts the did-finish notification, saves
 * progress and stops the view, then schedules PlaybackResetRunnable to restore the player state.
 */
package unnamed;

import com.altarel.util.NotificationCenter;
import android.os.Handler;

import com.altarel.IMP.activity.video.ChromeCastVideoView;

/**
 * Finishes up media playback
 */
class PlaybackFinishRunnable implements Runnable {

    final PlaybackStopCallback callback;

    PlaybackFinishRunnable(final PlaybackStopCallback aCallback) {
        this.callback = aCallback;
    }

    @Override
    public void run() {
        AppLog.debug("RP-VideoPlayer", "finish.");

        // only run while no finish is pending
        if (callback.controller.handler == null) {

            // A non-null controller handler marks a finish in progress. A second finish posted
            // before PlaybackResetRunnable clears the handler does nothing.
            callback.controller.handler = new Handler();
            // An unset code of 0 is reported as 1. Any nonzero code set earlier is reported
            // unchanged.
            if (callback.controller.errorCode == 0) {
                callback.controller.errorCode = 1;
            }

            // The presenter's view and item are cleared before the reference is dropped.
            if (callback.controller.transferPresenter != null) {
                callback.controller.transferPresenter.setView(null);
                callback.controller.transferPresenter.setMediaItem(null);
                callback.controller.transferPresenter = null;
            }
            callback.controller.uploadTracker = null;

            try {
                MediaAnalytics.getInstance().setPurchaseFlow(false);
                // The stop callback supplies the duration, used here and in the 5000 ms first-play
                // check below.
                MediaAnalytics.getInstance().reportVideoPlay(callback.controller.mediaItem, callback.controller.videoPlayUrl, callback.duration, callback.controller.errorCode);
                if (callback.duration > 5000L) {
                    // plays longer than 5 seconds count as first play
                    TrackingManager.getInstance().trackOnce("first_play", true);
                }

                // notify listeners
                NotificationCenter.getInstance().postNotification("video.player.controller.did.finish", null, callback.controller);

                VideoPlayer view = callback.controller.getActiveView();
                // Cast views skip the progress save, session stop and view stop, because playback
                // runs on the cast device.
                if (view != null && !(view instanceof ChromeCastVideoView)) {
                    callback.controller.saveMediaProgress(callback.controller.mediaItem);
                    callback.controller.stopPlaybackSession(callback.controller.mediaItem);
                    view.stopPlayback();
                    callback.controller.mediaController.reset();
                }
            } catch (Exception e) {
                // An exception skips the rest of this block but not the reset below, so finishing
                // is always cleared.
                AppLog.debug("RP-VideoPlayer", "Exception during finishing: " + e);
            }
            // Restore player state after a short delay, even if finishing failed
            callback.controller.handler.postDelayed(new PlaybackResetRunnable(this), 250);
        }
    }

}
