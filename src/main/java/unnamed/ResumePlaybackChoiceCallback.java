/*
 * Maps the choice dialog's result to a PlaybackChoice: 1 START_UPLOAD_CLOSE_PLAYER, 0
 * RESUME_PLAYBACK_DISCONNECT_CHROMECAST, 2 START_PLAYBACK_ANYHOW. Any other result calls no
 * listener at all.
 */
package unnamed;

class ResumePlaybackChoiceCallback implements DialogCallback {
    final ResumePlaybackPrompt prompt;

    ResumePlaybackChoiceCallback(ResumePlaybackPrompt prompt) {
        this.prompt = prompt;
    }

    @Override
    public void onDialogHidden(BaseDialog dialog, int result) {
        if (result == 1) {
            prompt.callback.onPlaybackChoice(PlaybackChoice.START_UPLOAD_CLOSE_PLAYER);
        } else if (result == 0) {
            prompt.callback.onPlaybackChoice(PlaybackChoice.RESUME_PLAYBACK_DISCONNECT_CHROMECAST);
        } else if (result == 2) {
            prompt.callback.onPlaybackChoice(PlaybackChoice.START_PLAYBACK_ANYHOW);
        }
    }
}
