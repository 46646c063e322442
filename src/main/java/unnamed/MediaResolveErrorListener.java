/*
 * Takes the result of a remote item fetch, the item or an exception, and posts a
 * ResolveResultRunnable through App.runOnActivity, which gets this listener and so the owning
 * fragment.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;

class MediaResolveErrorListener implements ItemFetchCallback {
    final VideoPlayerFragment owner;

    MediaResolveErrorListener(VideoPlayerFragment fragment) {
        owner = fragment;
    }

    public void onItem(MediaDevice fscanDevice, MediaItem mediaItem, Exception exception) {
        App activity = App.getInstance();
        activity.runOnActivity(new ResolveResultRunnable(this, exception, mediaItem));
    }
}
