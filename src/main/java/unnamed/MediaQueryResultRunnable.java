/*
 * Applies a query result on the activity thread. The first item becomes the controller's
 * mediaItem, and the listener learns whether any item came back.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.List;

/**
 * Invoked after query completed
 */
class MediaQueryResultRunnable implements Runnable {

    final MediaQueryCallback query;

    final List items;

    MediaQueryResultRunnable(final MediaQueryCallback aQuery, final List aList) {
        this.query = aQuery;
        this.items = aList;
    }

    @Override
    public void run() {
        // With an empty list the current mediaItem is kept and the listener gets false.
        if (items.size() > 0) {
            query.controller.mediaItem = (MediaItem) items.get(0);
        }
        query.callback.onStateChanged(items.size() > 0);
    }

}
