/*
 * Handles clicks on the share and upload buttons. Share fetches media info and then shares. Upload
 * acts on uploadState: it starts an upload, offers to cancel one, or reports that it is done.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import android.view.View;

import com.altarel.RealPlayerCloud.R;

class UploadClickListener implements View.OnClickListener {

    final VideoPlayerController controller;

    UploadClickListener(final VideoPlayerController aController) {
        this.controller = aController;
    }

    @Override
    public void onClick(View v) {
        MediaItemManager mim = MediaItemManager.getInstance();
        // The trigger source is set before either path, so analytics records the player as the
        // origin.
        MediaAnalytics.getInstance().setTriggerSource(17);

        if (v == controller.shareButton) {
            controller.requestMediaInfo(new ShareConfirmCallback(this, mim));
        }
        else {
            // The type 8 device is looked up on every upload click, but only the cancel dialog
            // uses it.
            MediaDevice device = DeviceManager.getInstance().getDeviceByType(8);

            // upload (WaitForUpload) | cancel (Uploading) | done dialog (UploadDone)
            if (controller.uploadState == UploadState.WaitForUpload) {
                // If the user is not signed in to the cloud, a confirm popup is shown first. On
                // confirm, NetworkCheckCallback fetches info and continues.
                if (!LibraryUtils.isCloudSignedIn()) {
                    new ConfirmPopup(controller.uploadButton, new NetworkCheckCallback(this)).show();
                }
                else {
                    controller.uploadIfRequired();
                }
            }
            else if (controller.uploadState == UploadState.Uploading) {
                // While uploading, the dialog offers cancel or OK. UploadCancelListener2 acts only
                // on a result of 1.
                AlertDialogFragment.show(R.string.videoplayer_title_upload, R.string.videoplayer_message_upload,
                        R.string.videoplayer_button_cancelupload, R.string.dialog_button_ok, null, new UploadCancelListener2(this, mim, device));
            }
            else if (controller.uploadState == UploadState.UploadDone) {
                // When the upload is done, a dialog reports it and no listener is attached.
                AlertDialogFragment.show(R.string.videoplayer_title_uploaded, R.string.videoplayer_message_uploaded,
                        R.string.dialog_button_ok, null);
            }
        }
    }

}
