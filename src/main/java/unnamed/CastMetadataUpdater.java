/*
 * Fills the remote-control display from the controller. The title is a formatted string holding
 * the device name, the subtitle is the item title, and the artwork comes from the image loader.
 * The display, the device and the item must all be set, or nothing happens.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;

import com.altarel.RealPlayerCloud.R;

class CastMetadataUpdater implements Runnable {
    final ChromeController controller;
    final Activity activity;
    final boolean showControls;

    CastMetadataUpdater(ChromeController controller, Activity activity, boolean showControls) {
        this.controller = controller;
        this.activity = activity;
        this.showControls = showControls;
    }

    public void run() {
        if (controller.playerCallback != null && controller.currentDevice != null && controller.currentMediaItem != null) {
            String title = String.format(activity.getResources().getString(R.string.cdvc_title), controller.currentDevice.getName());
            String subtitle = controller.currentMediaItem.getTitle();
            // Whatever load returns is shown at once, and ArtworkLoadCallback repeats the update
            // when the image finishes loading.
            Bitmap bitmap = ImageLoader.getInstance().load(controller.currentMediaItem.getArtworkUrl(), false, new ArtworkLoadCallback(this, title, subtitle));
            controller.playerCallback.update(title, subtitle, bitmap, showControls);
        }

    }
}
