/*
 * For the single-message upload dialog, result 1 reports DISMISS and every other result
 * START_PLAYBACK_ANYHOW to the prompt's stored listener.
 */
package unnamed;

class UploadPromptTitleCallback implements DialogCallback {
    final CastUploadPrompt prompt;

    UploadPromptTitleCallback(CastUploadPrompt prompt) {
        this.prompt = prompt;
    }

    @Override
    public void onDialogHidden(BaseDialog dialog, int result) {
        if (result == 1) {
            prompt.callback.onPlaybackAction(PlaybackAction.DISMISS);
        } else {
            prompt.callback.onPlaybackAction(PlaybackAction.START_PLAYBACK_ANYHOW);
        }
    }
}
