/*
 * Result 1 of the single-message resume dialog reports RESUME_PLAYBACK_DISCONNECT_CHROMECAST;
 * every other result reports START_PLAYBACK_ANYHOW to the prompt's stored listener.
 */
package unnamed;

class ResumePlaybackCallback implements DialogCallback {
    final ResumePlaybackPrompt prompt;

    ResumePlaybackCallback(ResumePlaybackPrompt prompt) {
        this.prompt = prompt;
    }

    @Override
    public void onDialogHidden(BaseDialog dialog, int result) {
        if (result == 1) {
            prompt.callback.onPlaybackChoice(PlaybackChoice.RESUME_PLAYBACK_DISCONNECT_CHROMECAST);
        } else {
            prompt.callback.onPlaybackChoice(PlaybackChoice.START_PLAYBACK_ANYHOW);
        }
    }
}
