package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Shares the free items of MediaItemManager.processItems through the cloud device: each item gets
 * a public link (an item not yet in the cloud is uploaded first). When the last item has answered,
 * the listener gets operation 0 with the shared and failed items and the errors.
 */
class MediaItemProcessor {

    void process(Set<MediaItem> items, final OperationListener listener) {
        final List<MediaLibraryItem> completed = new ArrayList<MediaLibraryItem>();
        final List<MediaLibraryItem> failed = new ArrayList<MediaLibraryItem>();
        final List<Exception> errors = new ArrayList<Exception>();
        final List<MediaItem> pending = new ArrayList<MediaItem>(items);
        final CloudDevice cloud = (CloudDevice) DeviceManager.getInstance().getDeviceByType(8);

        for (final MediaItem item : items) {
            cloud.uploadItem(item, ShareRecipients.create(0), "", null, null, 0, new ChildrenCallback() {
                @Override
                public void onChildren(MediaDevice device, HashMap<String, Object> result, Exception error) {
                    synchronized (pending) {
                        pending.remove(item);
                        if (error != null) {
                            failed.add(item);
                            errors.add(error);
                        } else {
                            completed.add(item);
                        }
                        if (pending.isEmpty() && listener != null) {
                            listener.onResult(MediaItemManager.getInstance(), 0, null, completed,
                                    new ArrayList<MediaLibraryItem>(), failed, errors);
                        }
                    }
                }
            });
        }
    }
}
