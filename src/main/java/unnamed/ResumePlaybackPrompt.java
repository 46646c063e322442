/*
 * Resume variant of the upload prompt: it stores the PlaybackChoiceListener, then shows the
 * single-message dialog if the uploader reports the item in service, otherwise the upload choice
 * dialog.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

public class ResumePlaybackPrompt extends UploadPromptBase {
    protected PlaybackChoiceListener callback;

    public ResumePlaybackPrompt(MediaItem mediaItem, int bitrateTier) {
        super(mediaItem, bitrateTier);
    }

    public void startResumePlayback(PlaybackChoiceListener callback) {
        // Must be set before the dialog is shown, because both callback classes read it back from
        // this prompt.
        this.callback = callback;

        DialogCallback ralCallback;
        if (uploader.isItemInService(mediaItem, castController)) {
            ralCallback = new ResumePlaybackCallback(this);
            showUploadRequiredDialog(ralCallback);

        } else {
            ralCallback = new ResumePlaybackChoiceCallback(this);
            showUploadRequiredForItem(mediaItem, ralCallback);
        }
    }
}
