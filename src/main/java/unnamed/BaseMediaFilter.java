package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The data source of a media page of the older layer: it reads the library's items for the page's
 * FilterCriteria, narrows them (filterItems, which subclasses refine), keeps them and tells its
 * listeners. Items can be narrowed to a set of source keys (the web video categories) and to the
 * devices added to the source. Library change events are applied in place.
 */
public class BaseMediaFilter {
    private final List<ActionMenuListener> listeners = new ArrayList<ActionMenuListener>();
    private final List<MediaDevice> devices = new ArrayList<MediaDevice>();
    private List<MediaLibraryItem> items = new ArrayList<MediaLibraryItem>();
    private FilterCriteria criteria;
    private List<String> filterKeys;
    private int filterKeyFlags;
    private boolean cacheable;
    private boolean loaded;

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
     * Narrows the items to those whose device id or item key is one of keys (null: no narrowing);
     * flags tells which items the keys apply to: items with any of these type bits.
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

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    public void addDevice(MediaDevice device) {
        if (device != null && !devices.contains(device)) {
            devices.add(device);
        }
        refresh();
    }

    // Items

    public List<MediaLibraryItem> getItems() {
        return items;
    }

    public void setItems(List<MediaLibraryItem> items) {
        this.items = items != null ? items : new ArrayList<MediaLibraryItem>();
        loaded = true;
        for (ActionMenuListener listener : new ArrayList<ActionMenuListener>(listeners)) {
            listener.onDataSourceAttached(this);
            listener.onDataChanged(this, this.items);
        }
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
        LibraryQuery query = LibraryQuery.forSort(criteria.getSort());
        query.setCacheable(cacheable);
        for (MediaFilter condition : criteria.getConditions()) {
            query.addCondition(condition);
        }
        List<MediaLibraryItem> result = MediaLibrary.getInstance().queryEntities(query);
        setItems(filterItems(result != null ? result : new ArrayList<MediaLibraryItem>()));
    }

    /**
     * Applies a library change: removed items leave the list (the listeners are told), added and
     * changed ones are read again.
     */
    public void applyChange(MediaLibraryChangeEvent changeEvent) {
        if (changeEvent == null) {
            refresh();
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
        List added = changeEvent.getAddedItems();
        List changed = changeEvent.getChangedItems();
        if ((added != null && !added.isEmpty()) || (changed != null && !changed.isEmpty())) {
            refresh();
        }
    }

    /**
     * Keeps the items of the added devices (all items while none was added) that match the
     * source keys.
     */
    protected List<MediaLibraryItem> filterItems(List<MediaLibraryItem> items) {
        List<MediaLibraryItem> out = new ArrayList<MediaLibraryItem>(items.size());
        for (MediaLibraryItem item : items) {
            if (!devices.isEmpty()) {
                boolean onDevice = false;
                for (MediaDevice device : devices) {
                    if (device.getId() != null && device.getId().equals(item.getDeviceId())) {
                        onDevice = true;
                        break;
                    }
                }
                if (!onDevice) {
                    continue;
                }
            }
            if (filterKeys != null && !filterKeys.contains(item.getDeviceId())) {
                continue;
            }
            out.add(item);
        }
        return out;
    }
}
