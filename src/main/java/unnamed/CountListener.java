/*
 * Receives the asynchronous library query result and hands its item count to the monitor, which
 * applies it through the activity.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.List;

class CountListener implements QueryCallback<MediaItem> {
    final LibraryCountMonitor owner;

    CountListener(LibraryCountMonitor owner) {
        this.owner = owner;
    }

    @Override
    public void onQueryComplete(MediaLibrary library,
        List<MediaItem> result, Exception e) {
        owner.updateCount(result.size());
    }
}
