/*
 * Loads the resolved URI into the active view. It sets the title and controls, seeks to the saved
 * position, and after 500 ms runs PostPrepareRunnable to start playback.
 */
package unnamed;

import android.net.Uri;
import android.os.Handler;

/**
 * Set video playback URL and starts playback
 */
class SetVideoUrlRunnable implements Runnable {

    final VideoPlayerController controller;

    final Uri uri;

    final int tier;

    final int seekPosition;

    SetVideoUrlRunnable(final VideoPlayerController aController, final Uri aUri, final int aTier, final int aSeekPosition) {
        this.controller = aController;
        this.uri = aUri;
        this.tier = aTier;
        this.seekPosition = aSeekPosition;
    }

    @Override
    public void run() {
        // The transfer session is refreshed before the title and controls are set up.
        controller.updateTransferSession();

        // Set title
        controller.mediaController.setTitleText(controller.getPlayerTitle(controller.mediaItem));

        synchronized (controller.lock) {
            if (controller.isHelixPlayback) {
                // For Helix playback the duration is set from retryCount, read under the lock.
                controller.mediaController.setDuration(controller.retryCount);
            }
        }
        boolean isOnChromecast = false;
        if (AppConfig.chromecastMode && ChromeController.getInstance().isPlaybackActive()) {
            isOnChromecast = true;
        }
        // Focus loss pauses playback only when nothing is casting.
        controller.mediaController.setShouldPausePlaybackOnFocusLoss(!isOnChromecast);
        controller.mediaController.setEnabled(false);
        // temporarily disable media controller auto hiding
        controller.mediaController.show(3600000);

        // Set the video's URL
        AppLog.debug("RP-VideoPlayer", "setVideoUrl: " + uri);
        // The tier is passed with the URI to setDataSource.
        controller.getActiveView().setDataSource(uri, tier);

        // seek to the saved position unless playing on Chromecast
        if (seekPosition != 0 && !isOnChromecast) {
            // A position of 0 means there is nothing to seek to. While casting, the local seek is
            // skipped.
            controller.getActiveView().seekTo(seekPosition);
        }

        // The Handler uses the current thread's looper, so PostPrepareRunnable runs on that same
        // thread.
        new Handler().postDelayed(new PostPrepareRunnable(this), 500);
    }

}
