/*
 * Pushes the artwork to the remote-control display once an image load finishes, reusing the title
 * and subtitle captured when the load began. It does nothing if the display is gone or inactive.
 */
package unnamed;

import com.altarel.util.URL;

import android.graphics.Bitmap;

class ArtworkLoadCallback implements ImageCallback {
    final CastMetadataUpdater parent;
    final String title;
    final String subtitle;

    ArtworkLoadCallback(CastMetadataUpdater parent, String title, String subtitle) {
        this.parent = parent;
        this.title = title;
        this.subtitle = subtitle;
    }

    public void onImageLoaded(URL url, Bitmap artwork, Exception exception) {
        if (this.parent.controller.playerCallback != null && this.parent.controller.playerCallback.isActive()) {
            this.parent.controller.playerCallback.update(title, subtitle, artwork, parent.showControls);
        }
    }
}
