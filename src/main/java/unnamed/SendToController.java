/*
 * Offers to send the selected media items to devices that lack some of them. start keeps only the
 * MediaItems. For each device of type 20, it computes the items not already on that device, stores
 * each non-empty set in itemsByCollection and lists that device. The menu shows one option per
 * listed device, with the device's list index as the option id. A pick hands the device and its
 * stored set to the SendToListener, and reset then clears all state.
 */
package unnamed;

import android.content.res.Resources;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SendToController extends OptionsPromptController
{
    /**
     * A filtered copy built in start, so clearing it in reset leaves the caller's selection
     * unchanged.
     */
    private Set<MediaItem> items;
    private List<Device> collections;
    private SendToListener listener;

    /**
     * Maps each device id to the items that device lacks; only devices with at least one such item
     * get an entry.
     */
    private HashMap<String, SelectionSet> itemsByCollection = new HashMap();

    private Set<MediaItem> filterMediaItems(Set<MediaLibraryItem> selection) {
        Set<MediaItem> mediaItems = new HashSet();
        Iterator it = selection.iterator();
        while (it.hasNext()) {
            MediaLibraryItem item = (MediaLibraryItem) it.next();
            if (item instanceof MediaItem) {
                mediaItems.add((MediaItem) item);
            }
        }
        return mediaItems;
    }

    /**
     * A plain item counts when its device id differs from the candidate's. A virtual item counts
     * only when none of its resolved children is on the candidate. Example: with A on d1 and
     * virtual V with children on d1 and d2, candidate d2 gets {A} and returns true, while d1 gets
     * an empty set, returns false and stores nothing.
     */
    private boolean hasItemsToSend(Device candidate) {
        boolean hasItems = false;
        String deviceId = candidate.getId();
        SelectionSet itemsForCollection = new SelectionSet();
        Iterator it = items.iterator();
        while (true) {
            MediaItem item;
            if (!it.hasNext()) {
                break;
            }
            item = (MediaItem) it.next();
            if (item instanceof VirtualMediaItem) {
                boolean needsItem = true;
                Iterator childIt = ((VirtualMediaItem) item).resolveOrientationFromFile().iterator();
                while (true) {
                    if (!childIt.hasNext()) {
                        break;
                    } else if (deviceId.equals(((MediaItem) childIt.next()).getDeviceId())) {
                        needsItem = false;
                        break;
                    }
                }
                if (needsItem) {
                    itemsForCollection.add(item);
                }
            } else if (!deviceId.equals(item.getDeviceId())) {
                itemsForCollection.add(item);
            }
        }
        int size = itemsForCollection.size();
        if (size != 0) {
            hasItems = true;
        }
        if (hasItems) {
            itemsByCollection.put(deviceId, itemsForCollection);
        }
        return hasItems;
    }

    /**
     * Keeps getDevicesOfType order. As a side effect, it fills itemsByCollection for each device
     * it returns.
     */
    private List<Device> buildDialog() {
        List<Device> result = new ArrayList();
        Iterator it = LibraryUtils.getDevicesOfType(20).iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Device collection = (Device) it.next();
            if (hasItemsToSend(collection)) {
                result.add(collection);
            }
        }
        return result;
    }

    @Override
    protected void onOptionSelected(int option, boolean cancel) {
        if (cancel) {
            listener.onCancel();
        } else {
            // option is an index into collections, because getOptions sets each id to that
            // index.
            Device collection = collections.get(option);
            listener.onSend(collection, itemsByCollection.get(collection.getId()));
        }
    }

    /**
     * Throws IllegalArgumentException on a null or empty selection. items and collections must be
     * built before show, because getTitle and getOptions read them.
     */
    public void start(Set<MediaLibraryItem> selection, SendToListener callback) {
        if (selection == null || selection.size() == 0) {
            throw new IllegalArgumentException("SendToPromptController: selection - null or empty");
        }
        listener = callback;
        items = filterMediaItems(selection);
        collections = buildDialog();
        show();
    }

    @Override
    protected String getTitle() {
        Resources res = App.getInstance().getResources();
        int numItems = items.size();
        // Both the singular and plural strings receive the item count as a format argument.
        return res.getString(numItems == 1 ? R.string.send_video_to : R.string.send_videos_to, new Object[]{Integer.valueOf(numItems)});
    }

    @Override
    protected List<MenuItem> getOptions() {
        List<MenuItem> options = new ArrayList<MenuItem>();
        int n = collections.size();
        for (int i = 0; i < n; i++) {
            Device collection = collections.get(i);
            MenuItem option = MenuItem.createItem(collection.getName());
            option.setId(i);
            options.add(option);
        }
        return options;
    }

    @Override
    protected MenuItem createCancelOption() {
        return null;
    }

    @Override
    protected void reset() {
        // Only the map is emptied; the SelectionSet already handed to onSend is not cleared.
        collections.clear();
        items.clear();
        itemsByCollection.clear();
        listener = null;
    }
}
