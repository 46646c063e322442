/*
 * Shared state and dialogs for prompts shown when an item must be uploaded before casting. The
 * constructor takes the MediaItemManager singleton and the device registered under type 8, which
 * subclasses pass to the uploader's in-service check. bitrateTier 2 switches both upload-required
 * dialogs to the large-video texts and adds a Play button; any other tier uses the plain texts.
 * Button presses go to the given DialogCallback, whose result codes the subclasses turn into
 * playback outcomes.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import android.content.res.Resources;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

public abstract class UploadPromptBase {
    protected MediaItem mediaItem;
    protected MediaItemManager uploader;
    protected CloudDevice castController;
    protected int bitrateTier;

    public UploadPromptBase(MediaItem mediaItem, int bitrateTier) {
        this.mediaItem = mediaItem;
        uploader = MediaItemManager.getInstance();
        // The cast throws ClassCastException if the device found for type 8 is not a CloudDevice.
        castController = (CloudDevice) DeviceManager.getInstance().getDeviceByType(8);
        this.bitrateTier = bitrateTier;
    }

    protected void showUploadRequiredDialog(DialogCallback ralCallback) {
        Resources res = App.getInstance().getResources();

        String title = res.getString(bitrateTier == 2 ? R.string.videoplayer_title_largevideo : R.string.videoplayer_title_uploadrequired_chromecast);
        String message = res.getString(bitrateTier == 2 ? R.string.videoplayer_message_already_uploading_bitrate : R.string.videoplayer_message_already_uploading);

        // Tier 2 shows Cancel and Play buttons; any other tier shows a single OK.
        if (bitrateTier == 2) {
            AlertDialogFragment.show(title, message, res.getString(R.string.dialog_button_cancel), res.getString(R.string.dialog_button_play), ralCallback);
        } else {
            AlertDialogFragment.show(title, message, res.getString(R.string.dialog_button_ok), ralCallback);
        }
    }


    protected void showUploadRequiredForItem(MediaItem mediaItem, DialogCallback ralCallback) {
        Resources res = App.getInstance().getResources();

        String title = res.getString((bitrateTier == 2) ? R.string.videoplayer_title_largevideo : R.string.videoplayer_title_uploadrequired_chromecast);
        String message = res.getString((bitrateTier == 2) ? R.string.videoplayer_message_uploadrequiredforcast_bitrate : R.string.videoplayer_message_uploadrequiredforcast);

        String upload = res.getString(R.string.dialog_button_upload);
        String cancel = res.getString(R.string.dialog_button_cancel);

        // Tier 2 adds Play as a third button after Upload and Cancel.
        if (bitrateTier == 2) {
            AlertDialogFragment.show(title, message, upload, cancel, res.getString(R.string.dialog_button_play), ralCallback);
        } else {
            AlertDialogFragment.show(title, message, upload, cancel, ralCallback);
        }
    }

    public void showAlreadyUploadedDialog(DialogCallback ralCallback) {
        Resources res = App.getInstance().getResources();

        String title = res.getString(R.string.videoplayer_title_upload_already_completed);
        // The item's title is substituted into the message's format string, and this dialog
        // ignores bitrateTier.
        String message = res.getString(R.string.videoplayer_message_video_already_uploaded, mediaItem.getTitle());

        AlertDialogFragment.show(title, message, res.getString(R.string.dialog_button_ok), ralCallback);
    }
}
