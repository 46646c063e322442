/*
 * Runs when playback stops. It posts PlaybackFinishRunnable and, in Chromecast mode, clears the
 * cast playback callback.
 */
package unnamed;

/**
 * Called when playback stops
 */
class PlaybackStopCallback implements StateChangeListener {

    final VideoPlayerController controller;

    /**
     * The playback duration, used for analytics and the first-play check in
     * PlaybackFinishRunnable.
     */
    final long duration;

    final Runnable onFinished;

    PlaybackStopCallback(final VideoPlayerController aController, final long aDuration, final Runnable aOnFinished) {
        this.controller = aController;
        this.duration = aDuration;
        this.onFinished = aOnFinished;
    }

    @Override
    public void onStateChanged(boolean value) {
        // The boolean is ignored, so every state change starts a finish. PlaybackFinishRunnable's
        // handler check drops any repeats.
        controller.postToApp(new PlaybackFinishRunnable(this));
        if (AppConfig.chromecastMode) {
            // Clear the Chromecast playback callback
            ChromeController.getInstance().setPlaybackCallback(null);
        }
    }

}
