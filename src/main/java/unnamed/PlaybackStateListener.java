/*
 * Forwards media action events to the app thread: start pauses playback, update may refresh the
 * title, and a state change restores the view and resumes playback.
 */
package unnamed;

/**
 * Listen for player state changes
 */
class PlaybackStateListener implements PlayerEventListener {

    /**
     * Written by PausePlaybackRunnable and read by ViewStateRunnable, so it links one action's
     * start to its end.
     */
    boolean wasPlaying;

    final VideoPlayerController controller;

    PlaybackStateListener(final VideoPlayerController aController) {
        this.controller = aController;
    }

    @Override
    public void onActionStarted(MediaActionManager mediaActionManager, int type) {
        controller.postToApp(new PausePlaybackRunnable(this));
    }

    @Override
    public void onActionUpdate(MediaActionManager mediaActionManager, int type) {
        controller.postToApp(new TitleUpdateRunnable(this, type));
    }

    @Override
    public void onActionStateChanged(MediaActionManager mgr, int type, boolean succeeded) {
        controller.postToApp(new ViewStateRunnable(this, type, succeeded));
    }

}
