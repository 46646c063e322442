package com.altarel.IMP.device.cloud.externalstorage;

import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.NotificationCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * After a cloud refresh, tells the external storage devices (Dropbox, Verizon cloud...) which of the
 * refreshed items they hold: items owned by an external storage are grouped by storage type and
 * posted as "cloud.external.items.did.change" (payload: type to items).
 */
public class ExternalStorageSyncer {

    private final CloudDevice device;
    private volatile boolean stopped;

    public ExternalStorageSyncer(CloudDevice device) {
        this.device = device;
    }

    public void sync(List<MediaItem> items) {
        if (stopped || items == null || items.isEmpty()) {
            return;
        }
        Map<ExternalStorage.ExternalStorageType, List<MediaItem>> byType =
                new HashMap<ExternalStorage.ExternalStorageType, List<MediaItem>>();
        for (MediaItem item : items) {
            ExternalStorage.ExternalStorageType type = ExternalStorage.ExternalStorageType.fromTypeId(item.getOwnerId());
            if (type != ExternalStorage.ExternalStorageType.UNKNOWN) {
                List<MediaItem> list = byType.get(type);
                if (list == null) {
                    list = new ArrayList<MediaItem>();
                    byType.put(type, list);
                }
                list.add(item);
            }
        }
        if (!byType.isEmpty()) {
            NotificationCenter.getInstance().postNotification("cloud.external.items.did.change", byType, device);
        }
    }

    public void stop() {
        stopped = true;
    }
}
