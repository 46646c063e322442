/*
 * Keeps one lazily created count of distinct library items matching a query on the device of type
 * 8, and serves it as a badge value. The constructor subscribes to library-change and device-state
 * notifications and runs a first refresh. Each refresh builds a query and runs it asynchronously.
 * CountListener receives the result, and CountUpdater stores it through the activity and posts
 * "bc.count.changed". When the device is not in state 3, a positive count is reset to 0 through
 * the same path.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.util.NotificationCenter;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;

public class LibraryCountMonitor implements CountProvider, MessageObserver {

    private static LibraryCountMonitor instance;

    /**
     * Written only by CountUpdater and read by getCount, so a new value shows only after that
     * runnable has run.
     */
    int count;

    public static LibraryCountMonitor getInstance() {
        if (instance == null) {
            instance = new LibraryCountMonitor();
        }
        return instance;
    }

    private LibraryCountMonitor() {
        NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
        NotificationCenter.getInstance().addObserver(this, "dev.state.change");
        refreshCount();
    }

    /**
     * Called from the query callback or from refreshCount; the store is deferred to the activity
     * rather than done here.
     */
    final void updateCount(int count) {
        App.getInstance().runOnActivity(new CountUpdater(this, count));
    }

    private String getLibraryId() {
        MediaDevice device = DeviceManager.getInstance().getDeviceByType(8);
        // Null when no type-8 device exists, which makes buildQuery return null so no query runs.
        return device != null ? device.getId() : null;
    }

    private boolean isReady() {
        // State 3 is the only state counted as ready.
        return DeviceManager.getInstance().getDeviceByType(8).getState2() ==
            3;
    }

    private LibraryQuery buildQuery() {
        String libraryId = getLibraryId();
        if (libraryId != null) {
            // Three conditions: the item's device id equals this library's id, the share-mode
            // property built from 4, and the flags key compared with 2 using comparison 6.
            // Distinct results keep duplicate rows from raising the count.
            LibraryQuery query = new LibraryQuery(0);
            query.addCondition(new MediaFilter(libraryId, MediaItem.deviceIdKey, 0));
            query.addCondition(ParticipantUtils.makeShareModeProperty(4));
            query.addCondition(new MediaFilter(Integer.valueOf(2),
                MediaItem.flagsKey, 6));
            query.setDistinct(true);
            return query;
        }
        return null;
    }

    // Queries the library asynchronously; when the device is not ready the count is reset.
    private void refreshCount() {
        if (isReady()) {
            LibraryQuery query = buildQuery();
            if (query != null) {
                MediaLibrary.getInstance().queryCallbackAsync(query, new CountListener(this));
            }
        } else if (count > 0) {
            updateCount(0);
        }
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public void onNotification(String event, Object param1, Object param2) {
        // The newer library and device layer post under the same names with their own types;
        // the count is the older library's, so only the older layer's notices are read.
        if (event == "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE" && param1 instanceof MediaLibraryChangeEvent) {
            MediaLibraryChangeEvent changeEvent = (MediaLibraryChangeEvent) param1;
            // Only changes that name this library's id trigger a new query.
            if (changeEvent.hasPersistentId(getLibraryId())) {
                refreshCount();
            }
        } else if (event == "dev.state.change" && param2 instanceof MediaDevice) {
            MediaDevice device = (MediaDevice) param2;
            if ((device.getType() & 8) != 0) {
                int state = device.getState2();
                // The previous state arrives in param1 as an Integer.
                int oldState = ((Integer) param1).intValue();
                // Refreshes when entering or staying in state 3, or when leaving it. For example,
                // 3 to 1 refreshes and resets the count to 0, while 2 to 1 does nothing.
                if ((state == 3) ||
                    ((state != 3) && (oldState == 3))) {
                    refreshCount();
                }
            }
        }
    }
}
