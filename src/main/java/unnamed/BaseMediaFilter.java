package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The data source of a media page of the older layer: it reads the library's items for the page's
 * FilterCriteria, narrows them (filterItems, which subclasses refine), keeps them and tells its
 * listeners. Items can be narrowed to a set of source keys (the web video categories). Library
 * change events are applied in place.
 */
public class BaseMediaFilter {
    private final List<ActionMenuListener> listeners = new ArrayList<ActionMenuListener>();
    private List<MediaLibraryItem> items = new ArrayList<MediaLibraryItem>();
    private FilterCriteria criteria;
    private List<String> filterKeys;
    private Set<String> keyedItems = new HashSet<String>();
    private int filterKeyFlags;
    private boolean cacheable;
    private boolean loaded;
    private boolean autoUpdate = true;
    private boolean includeActionItems;
    private LibraryQuery lastQuery;

    public BaseMediaFilter() {
    }

    // Listeners

    public void addListener(ActionMenuListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ActionMenuListener listener) {
        listeners.remove(listener);
    }

    // Criteria

    public FilterCriteria getCriteria() {
        return criteria;
    }

    public FilterCriteria getFilterCriteria() {
        return criteria;
    }

    /**
     * A new criteria reloads the items.
     */
    public void setCriteria(FilterCriteria criteria) {
        this.criteria = criteria;
        refresh();
    }

    /**
     * Narrows the items to those in a group (channel) titled with one of keys (null: no narrowing);
     * flags tells which items the keys apply to: items of devices with any of these type bits.
     */
    public void setFilterKeys(Collection<String> keys, int flags) {
        this.filterKeys = keys != null ? new ArrayList<String>(keys) : null;
        this.filterKeyFlags = flags;
    }

    public void setSourceFilter(Collection<String> keys, int flags) {
        setFilterKeys(keys, flags);
    }

    public void setCategoryIds(Collection<String> keys, int flags) {
        setFilterKeys(keys, flags);
    }

    public void restrictTo(Collection<String> keys, int flags) {
        setFilterKeys(keys, flags);
    }

    public void setMediaFilter(Collection<String> keys, int flags) {
        setFilterKeys(keys, flags);
    }

    /**
     * Off: library changes leave the items as they are until the next refresh.
     */
    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    /**
     * The custom action items (CustomActionItems) are listed only where this is on.
     */
    public void setIncludeActionItems(boolean includeActionItems) {
        this.includeActionItems = includeActionItems;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    /**
     * A device came online (its state notice): the items are read again, its own among them.
     */
    public void addDevice(MediaDevice device) {
        refresh();
    }

    // Items

    public List<MediaLibraryItem> getItems() {
        return items;
    }

    /**
     * The listeners hear of the new items on the main thread once the current step is done, as
     * from a loader: a page that sets its criteria while building its views gets them after.
     */
    public void setItems(List<MediaLibraryItem> items) {
        final List<MediaLibraryItem> loadedItems = items != null ? items : new ArrayList<MediaLibraryItem>();
        this.items = loadedItems;
        loaded = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ActionMenuListener listener : new ArrayList<ActionMenuListener>(listeners)) {
                    listener.onDataSourceAttached(BaseMediaFilter.this);
                    listener.onDataChanged(BaseMediaFilter.this, loadedItems);
                }
            }
        });
    }

    public void clearItems() {
        items = new ArrayList<MediaLibraryItem>();
        loaded = false;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Reads the items for the current criteria from the library.
     */
    public void refresh() {
        if (criteria == null) {
            return;
        }
        LibraryQuery query = LibraryQuery.forTitleOrIds(0, null, 0, criteria.getSort());
        query.setCacheable(cacheable);
        for (MediaFilter condition : criteria.getConditions()) {
            query.addCondition(condition);
        }
        lastQuery = query;
        // the source keys are the titles of the groups (channels) the items are in
        keyedItems = new HashSet<String>();
        if (filterKeys != null) {
            LibraryQuery keyed = LibraryQuery.forTitleOrIds(0, null, 0, null);
            keyed.addCondition(new MediaFilter(filterKeys, MediaItem.groupNamesKey, 4));
            for (PropertyBag item : MediaLibrary.getInstance().queryEntities(keyed)) {
                keyedItems.add(((MediaLibraryItem) item).getPersistentId());
            }
        }
        List<MediaLibraryItem> result;
        if (criteria.getKind() == 8) { // a collections page: the collections in its group (the top ones on the root page), then the group's items
            MediaItemGroup group = criteria.getGroup();
            List<String> ids = group != null ? java.util.Collections.singletonList(group.getPersistentId()) : null;
            result = MediaLibrary.getInstance().queryEntities(LibraryQuery.forGroupDefault(ids, null, null));
            if (group != null) {
                LibraryQuery members = LibraryQuery.forGroupsByType(ids, null, null);
                members.setQueryLimit(2, 1); // read with its items
                members.setQueryLimit(32, Integer.MAX_VALUE); // all its items: a limit above 0 is also the row limit
                for (Object found : MediaLibrary.getInstance().queryEntities(members)) {
                    result.addAll(((MediaItemGroup) found).getItems());
                }
            }
        } else {
            result = MediaLibrary.getInstance().queryEntities(query);
        }
        setItems(filterItems(result != null ? result : new ArrayList<MediaLibraryItem>()));
    }

    /**
     * Applies a library change: removed items leave the list (the listeners are told), then the
     * list is read again.
     */
    public void applyChange(MediaLibraryChangeEvent changeEvent) {
        if (changeEvent == null) {
            refresh();
            return;
        }
        if (!autoUpdate || isExcluded(lastQuery, changeEvent, MediaLibraryItem.class)) {
            return;
        }
        List removed = changeEvent.getRemovedItems();
        if (removed != null && !removed.isEmpty()) {
            List<MediaLibraryItem> gone = new ArrayList<MediaLibraryItem>();
            for (Object o : removed) {
                if (o instanceof MediaLibraryItem && items.remove(o)) {
                    gone.add((MediaLibraryItem) o);
                }
            }
            for (ActionMenuListener listener : new ArrayList<ActionMenuListener>(listeners)) {
                listener.onDataRemoved(this, gone);
            }
        }
        // re-read, what is still in the library stays (a renamed item is noticed as removed only)
        refresh();
    }

    /**
     * True when the change does not concern the list: it names items, none of the listed kind. A
     * change that names none (a query's delete, MediaLibrary.executeQuery) may concern it.
     */
    protected boolean isExcluded(LibraryQuery query, MediaLibraryChangeEvent<PropertyBag> event, Class classItem) {
        List<List<PropertyBag>> lists = new ArrayList<List<PropertyBag>>();
        lists.add(event.getAddedItems());
        lists.add(event.getChangedItems());
        lists.add(event.getRemovedItems());
        for (List<PropertyBag> list : lists) {
            for (PropertyBag item : list) {
                if (classItem.isInstance(item)) {
                    return false;
                }
            }
        }
        return !lists.get(0).isEmpty() || !lists.get(1).isEmpty() || !lists.get(2).isEmpty();
    }

    /**
     * Whether the items of a device are listed: every device's (subclasses refine it).
     */
    protected boolean isAllowed(Device device) {
        return true;
    }

    /**
     * The last step of filterItems: subclasses pick and order the items shown.
     */
    protected List<MediaLibraryItem> selectVisibleItems(List<MediaLibraryItem> items) {
        return items;
    }

    /**
     * Keeps the items of the allowed devices that match the page's criteria and source keys.
     */
    protected List<MediaLibraryItem> filterItems(List<MediaLibraryItem> items) {
        List<MediaLibraryItem> out = new ArrayList<MediaLibraryItem>(items.size());
        for (MediaLibraryItem item : items) {
            com.altarel.IMP.device.DeviceManager deviceManager = com.altarel.IMP.device.DeviceManager.getInstance();
            Device device = deviceManager != null ? deviceManager.getDevice(item.getDeviceId()) : null;
            if (device != null && !isAllowed(device)) {
                continue;
            }
            if (!includeActionItems && item instanceof MediaItem && CustomActionItems.getActionNameOf((MediaItem) item) != null) {
                continue;
            }
            MediaDevice source = item.getMediaDevice();
            // the page's source: the device type bits of the devices whose items are listed
            if (criteria != null && criteria.getRequiredMask() != 0 && source != null && (source.getType() & criteria.getRequiredMask()) == 0) {
                continue;
            }
            // the page's kind of media: of the audio and video type bits (the low 16), those of
            // the items listed (the Music page's audio bits, the video pages' video bits); other
            // kinds (photos) and the page's action tiles stay
            int mediaType = item instanceof MediaItem ? ((MediaItem) item).getMediaType() : 0;
            if (criteria != null && criteria.getExcludedMask() != 0 && (mediaType & 0xFFFF) != 0
                    && CustomActionItems.getActionNameOf((MediaItem) item) == null
                    && (mediaType & criteria.getExcludedMask()) == 0) {
                continue;
            }
            if (filterKeys != null && source != null && (source.getType() & filterKeyFlags) != 0
                    && !keyedItems.contains(item.getPersistentId())) {
                continue;
            }
            out.add(item);
        }
        return selectVisibleItems(out);
    }
}
