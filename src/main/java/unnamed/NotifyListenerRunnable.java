/*
 * Runnable posted through App.runOnActivity by MediaLibraryWatcher.setWatching; when run, it hands
 * the filtered batch to the watcher's notifyListener.
 */
package unnamed;

import java.util.ArrayList;

class NotifyListenerRunnable implements Runnable {
    final MediaLibraryWatcher owner;
    final ArrayList items;

    NotifyListenerRunnable(final MediaLibraryWatcher watcher, final ArrayList items) {
        this.owner = watcher;
        this.items = items;
    }

    @Override
    public void run() {
        this.owner.notifyListener(this.items);
    }
}
