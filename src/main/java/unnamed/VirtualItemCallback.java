/*
 * Completes one operation on a media item. On error the exception goes straight to the wrapped
 * callback. On success the item to update is chosen: for a downloadable item, that is the first
 * flagged item of the virtual item. Bit 2 of its flags is cleared, its change flags are reset, and
 * the item is handed to the library's notifyAsync. A VirtualItemCompletionListener reports the
 * final result.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.VirtualMediaItem;

import java.util.ArrayList;

class VirtualItemCallback implements OperationCallback {
    final MediaItemManager owner;
    final DeviceCallback listener;
    final MediaItem item;

    VirtualItemCallback(MediaItemManager manager, DeviceCallback callback, MediaItem mediaItem) {
        owner = manager;
        listener = callback;
        item = mediaItem;
    }

    @Override
    public void onComplete(MediaDevice device, Exception exception) {
        if (exception != null) {
            listener.onComplete(device, exception);
        } else {
            MediaItem targetItem = item;
            if (item.isDownloadable()) {
                // Any item reporting isDownloadable must be a VirtualMediaItem, or this cast
                // throws.
                targetItem = ((VirtualMediaItem) targetItem).getFirstFlaggedItem();
            }

            // The new flags are computed before resetChangeFlags and written back after it; for
            // example, flags 7 become 5, and 5 stays 5.
            int flags = targetItem.getFlags() & ~2;
            targetItem.resetChangeFlags();
            targetItem.setFlags(flags);

            MediaLibrary lib = MediaLibrary.getInstance();
            // The list is sized for its single element, since notifyAsync takes a list.
            ArrayList<MediaItem> itemList = new ArrayList<MediaItem>(1);
            itemList.add(targetItem);

            lib.notifyAsync(itemList, new VirtualItemCompletionListener(this, targetItem, device));
        }
    }
}
