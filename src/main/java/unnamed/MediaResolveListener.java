/*
 * Takes a device lookup result and posts a MediaResolvedTask through App.runOnActivity. That task
 * then acts on the item, which may be null, for the owning fragment.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;

class MediaResolveListener implements LookupCallback {
    final VideoPlayerFragment owner;

    MediaResolveListener(VideoPlayerFragment fragment) {
        owner = fragment;
    }

    public void onLookupResult(MediaDevice mediaDevice, MediaItem mediaItem) {
        App app = App.getInstance();
        app.runOnActivity(new MediaResolvedTask(this, mediaItem));
    }
}
