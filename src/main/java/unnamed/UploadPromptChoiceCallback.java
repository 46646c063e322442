/*
 * Maps the upload choice dialog's result to a PlaybackAction: 1 START_UPLOAD, 2
 * START_PLAYBACK_ANYHOW, and any other result DISMISS, so the listener always gets exactly one
 * action.
 */
package unnamed;

class UploadPromptChoiceCallback implements DialogCallback {
    final CastUploadPrompt prompt;

    UploadPromptChoiceCallback(CastUploadPrompt prompt) {
        this.prompt = prompt;
    }

    @Override
    public void onDialogHidden(BaseDialog dialog, int result) {
        if (result == 1) {
            prompt.callback.onPlaybackAction(PlaybackAction.START_UPLOAD);
        } else if (result == 2) {
            prompt.callback.onPlaybackAction(PlaybackAction.START_PLAYBACK_ANYHOW);
        } else {
            prompt.callback.onPlaybackAction(PlaybackAction.DISMISS);
        }
    }
}
