/*
 * Reopens the player for the controller's current item using the static restart state.
 */
package unnamed;

/**
 * Restarts playback of the current media item
 */
class RestartPlaybackRunnable implements Runnable {

    final VideoPlayerController controller;

    RestartPlaybackRunnable(final VideoPlayerController aController) {
        this.controller = aController;
    }

    @Override
    public void run() {
        // Resume is requested only when restartReason is DoRestartWithResume. The static
        // finishCallback is passed along again.
        VideoPlayerController.showVideoPlayerWithVeil(controller.mediaItem, (VideoPlayerController.restartReason == RestartState.DoRestartWithResume), VideoPlayerController.finishCallback);
    }

}
