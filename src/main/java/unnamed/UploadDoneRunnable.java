/*
 * Moves the upload button to the done state. It sets uploadState, changes the label and icons,
 * then fetches media info again and ignores the result.
 */
package unnamed;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

/**
 * Called once upload has finished
 */
class UploadDoneRunnable implements Runnable {

    final VideoPlayerController controller;

    UploadDoneRunnable(final VideoPlayerController aController) {
        this.controller = aController;
    }

    @Override
    public void run() {
        // update upload button indicators
        controller.uploadState = UploadState.UploadDone;
        controller.uploadButton.setText(R.string.videoplayer_message_uploadcompleted);
        // Replacing both icons means later press and release swaps in ButtonTouchListener use the
        // done images.
        controller.uploadIconNormal = new BitmapDrawable(BitmapFactory.decodeResource(App.getInstance().getResources(), R.drawable.icon_player_upload_done_normal));
        controller.uploadIconHighlight = new BitmapDrawable(BitmapFactory.decodeResource(App.getInstance().getResources(), R.drawable.icon_player_upload_done_highlight));
        // The normal icon is applied at once so the button changes without waiting for a touch.
        controller.toggleUploadButton(controller.uploadButton, controller.uploadIconNormal);

        // refresh media info
        controller.requestMediaInfo(new EmptyCallback(this));
    }

}
