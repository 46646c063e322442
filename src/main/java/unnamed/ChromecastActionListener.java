/*
 * Carries out the user's choice from the Chromecast resume prompt. It can close the player and
 * start a cloud upload, fall back to the main engine, or disconnect casting and resume local
 * playback.
 */
package unnamed;

/**
 * Invoked when user confirms action on chromecast prompt
 */
class ChromecastActionListener implements PlaybackChoiceListener {

    final VideoPlayerController controller;

    final ResumePlaybackPrompt prompt;

    ChromecastActionListener(final VideoPlayerController aController, final ResumePlaybackPrompt aPrompt) {
        this.controller = aController;
        this.prompt = aPrompt;
    }

    @Override
    public void onPlaybackChoice(PlaybackChoice choice) {
        switch (choice) {
            // Playback restarts and the cast item is cleared before media info is requested.
            // UploadPromptCallback then uploads, or shows this prompt again.
            case START_UPLOAD_CLOSE_PLAYER:
                // close player
                controller.restartPlayback();
                try {
                    // A CastErrorException from clearing the cast item is swallowed, so the upload
                    // request below still runs.
                    ChromeController.getInstance().setMediaItemToCast(null, false, false);
                } catch (CastErrorException e) {
                    // ignored
                }
                // request media info, then upload
                controller.requestMediaInfo(new UploadPromptCallback(this));
                // Both branches that end here clear resumeAfterPlayback. START_PLAYBACK_ANYHOW
                // leaves it unchanged.
                controller.resumeAfterPlayback = false;
                break;
            case START_PLAYBACK_ANYHOW:
                controller.resetToMainEngine();
                break;
            case RESUME_PLAYBACK_DISCONNECT_CHROMECAST:
                try {
                    // disconnect from Chromecast
                    ChromeController.getInstance().disconnect();
                    // After disconnecting, the default route is selected so output returns to the
                    // device. Any failure in either call is only logged, and playback resumes
                    // anyway.
                    ChromeController.getInstance().onRouteSelected(ChromeController.getInstance().getDefaultRoute());
                } catch (Exception e) {
                    AppLog.error("RP-ChromeCast", e.getMessage());
                }
                // The media controller and the active view are both started so that the controls
                // and the video agree.
                controller.mediaController.play();
                controller.getActiveView().start();
                controller.resumeAfterPlayback = false;
                break;
            default:
                // unknown action
                break;
        }
    }

}
