/*
 * Lookup callback that, for a found media item, queues a MediaPickedRunnable on the activity
 * through App to share that one item; a null item is ignored.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.Home;

public class HomeMediaPickedListener implements LookupCallback {
    final Home home;

    public HomeMediaPickedListener(final Home home) {
        this.home = home;
    }

    @Override
    public void onLookupResult(final MediaDevice mediaDevice, final MediaItem mediaItem) {
        if (mediaItem != null) {
            App.getInstance().runOnActivity(new MediaPickedRunnable(this, mediaItem));
        }
    }
}
