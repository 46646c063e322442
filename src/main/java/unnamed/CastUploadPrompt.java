/*
 * Shows an upload-needed dialog before casting and reports the user's button choice to a
 * PlaybackActionListenerType through one of two dialog callback classes.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

public class CastUploadPrompt extends UploadPromptBase {
    protected PlaybackActionListenerType callback;

    public CastUploadPrompt(MediaItem mediaItem, int bitrateTier) {
        super(mediaItem, bitrateTier);
    }

    public void startCastPlayback(PlaybackActionListenerType callback) {
        // Stored before any dialog is shown, because both callback classes read it back from this
        // prompt when the dialog closes.
        this.callback = callback;

        DialogCallback ralCallback;
        // The uploader's in-service check picks the single-message dialog; otherwise the upload
        // and cancel choice dialog is shown.
        if (uploader.isItemInService(mediaItem, castController)) {
            ralCallback = new UploadPromptTitleCallback(this);
            showUploadRequiredDialog(ralCallback);

        } else {
            ralCallback = new UploadPromptChoiceCallback(this);
            showUploadRequiredForItem(mediaItem, ralCallback);
        }
    }
}
