/*
 * Runs on the activity for one picked item. It wraps the item in a fresh SelectionSet, gives that
 * set to a new MediaActionManager, and posts DelayedShowRunnable 850 ms later to share it.
 */
package unnamed;

import android.os.Handler;

import com.altarel.IMP.medialibrary.MediaItem;

class MediaPickedRunnable implements Runnable {
    final HomeMediaPickedListener owner;
    final MediaItem item;

    MediaPickedRunnable(final HomeMediaPickedListener listener, final MediaItem item) {
        this.owner = listener;
        this.item = item;
    }

    @Override
    public void run() {
        final MediaActionManager mediaActionManager = new MediaActionManager(null);
        final SelectionSet set = new SelectionSet();
        set.add(this.item);
        mediaActionManager.setSelection(set, null);
        new Handler().postDelayed(new DelayedShowRunnable(this, mediaActionManager), 850L);
    }
}
