/*
 * Listens for media library change notifications and forwards qualifying media items to one
 * MediaListListener. While watching, items are buffered instead. Turning watching off drops
 * buffered items whose asset URL was passed to ignore, posts the rest to the activity, and resets
 * both collections. The instance monitor guards the watching flag, pendingItems and ignoredKeys.
 */
package unnamed;

import com.altarel.util.URL;

import com.altarel.util.NotificationCenter;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.IMP.ui.application.App;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MediaLibraryWatcher implements Observer {
    private volatile boolean watching;
    private MediaListListener listener;
    /**
     * Non-null only while watching: it is created when watching turns on and set to null when
     * watching turns off.
     */
    private ArrayList<MediaItem> pendingItems;
    /**
     * Asset URLs to drop from the buffered batch; filled only while watching and emptied whenever
     * watching turns off.
     */
    private HashSet<URL> ignoredKeys;

    public MediaLibraryWatcher() {
        this.ignoredKeys = new HashSet<URL>();
        NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
    }

    void notifyListener(final ArrayList<MediaItem> list) {
        // Delivery is skipped when no items qualified, which leaves the list null, or when no
        // listener is set.
        if (list != null && this.listener != null) {
            this.listener.onMediaList(list);
        }
    }

    private ArrayList<MediaItem> filterIgnored(final ArrayList<MediaItem> list) {
        final ArrayList<MediaItem> list2 = new ArrayList<MediaItem>();
        synchronized (this) {
            if (this.ignoredKeys.size() == 0) {
                list2.addAll(list);
            }
            else {
                for (final MediaItem mediaItem : list) {
                    if (!this.ignoredKeys.contains(mediaItem.getAssetUrl())) {
                        list2.add(mediaItem);
                    }
                }
            }
            return list2;
        }
    }

    public void setListener(final MediaListListener listener) {
        this.listener = listener;
    }

    public void ignore(final URL url) {
        synchronized (this) {
            // An ignore request made while not watching is discarded, because ignores apply only
            // to the batch being buffered.
            if (this.watching) {
                this.ignoredKeys.add(url);
            }
        }
    }

    @Override
    public void handleNotification(final String s, final Object o, final Object o2) {
        final List changedItems = ((MediaLibraryChangeEvent)o).getChangedItems();
        ArrayList<MediaItem> list = null;
        for (final MediaLibraryItem mediaLibraryItem : (List<MediaLibraryItem>)changedItems) {
            if (mediaLibraryItem instanceof MediaItem) {
                final MediaItem item = (MediaItem)mediaLibraryItem;
                // The item qualifies only if bit 0x8 of its local file location is set; a
                // downloadable item is then checked again through getSelfIfLocal.
                if ((item.getLocalFileLocation() & 0x8) != 0x0) {
                    final MediaItem mediaItem = item.isDownloadable() ? ((VirtualMediaItem)item).getSelfIfLocal() : item;
                    // The resolved item also needs one of the bits 0x1 or 0x2 in its location
                    // flags and bit 0x8 in its local location. For example, location flags of 0x4
                    // mask to 0, so the item is skipped.
                    if ((mediaItem.getLocationFlags() & 0x3) == 0x0 || (mediaItem.getLocalFileLocation() & 0x8) == 0x0) {
                        continue;
                    }
                    if (list == null) {
                        list = new ArrayList<MediaItem>();
                    }
                    list.add(item);
                }
            }
        }
        boolean b;
        synchronized (this) {
            b = this.watching;
            // while watching, changes are collected and delivered when watching stops
            if (this.watching && list != null) {
                this.pendingItems.addAll(list);
            }
        }
        // Delivery happens outside the lock, on the notifying thread, using the value of watching
        // read under the lock.
        if (!b) {
            this.notifyListener(list);
        }
    }

    public void setWatching(final boolean watching) {
        synchronized (this) {
            // Setting the current state again does nothing, so an in-progress batch is never
            // replaced.
            if (this.watching != watching) {
                this.watching = watching;
                if (this.watching) {
                    this.pendingItems = new ArrayList<MediaItem>();
                }
                else {
                    if (this.pendingItems.size() != 0) {
                        final ArrayList<MediaItem> filterIgnored = this.filterIgnored(this.pendingItems);
                        if (filterIgnored.size() != 0) {
                            // The listener runs later, through NotifyListenerRunnable on the
                            // activity, not inside this lock.
                            App.getInstance().runOnActivity(new NotifyListenerRunnable(this, filterIgnored));
                        }
                    }
                    // filterIgnored returned a fresh list, so clearing pendingItems does not empty
                    // the batch just posted.
                    this.ignoredKeys.clear();
                    this.pendingItems.clear();
                    this.pendingItems = null;
                }
            }
        }
    }
}
