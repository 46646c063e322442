/*
 * Collects looked-up media items into a shared SelectionSet. Once its size equals the size of the
 * expected list, it queues CollectDoneRunnable on the activity to share them all.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.Home;

import java.util.ArrayList;

public class MediaCollectListener implements LookupCallback {
    final Home home;
    final SelectionSet collector;
    final ArrayList items;

    public MediaCollectListener(final Home home, final SelectionSet collector, final ArrayList items) {
        this.home = home;
        this.collector = collector;
        this.items = items;
    }

    @Override
    public void onLookupResult(final MediaDevice mediaDevice, final MediaItem mediaItem) {
        if (mediaItem != null) {
            this.collector.add(mediaItem);
            // Completion is judged by count alone. With 3 expected items, the result that brings
            // the set to 3 triggers the share; null results never count, so a missing item means
            // no share.
            if (this.collector.size() == this.items.size()) {
                App.getInstance().runOnActivity(new CollectDoneRunnable(this));
            }
        }
    }
}
