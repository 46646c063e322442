package unnamed;

import com.altarel.IMP.medialibrary.PropertyKey;

import com.altarel.IMP.medialibrary.MediaItemGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What a media page of the older layer shows: the source (device type, device, source id or key),
 * the kind of media, the type bits of the devices whose items are listed (required mask), the
 * page's flags and the media type bits of the items listed (mask), the album, the people predicates and the sort. Pages build one per page key and
 * hand it to their BaseMediaFilter. Several callers name the same setting differently (filter
 * flags, required mask; mask, filter mask, excluded mask, category mask; kind, media kind,
 * media type, type, filter type, mode; sort, sort descriptor; source key, identifier, provider); each pair reads
 * and writes one value.
 */
public class FilterCriteria {
    private int deviceType;
    private MediaDevice device;
    private String sourceId;
    private String sourceKey;
    private int mediaKind;
    private int deviceTypes;
    private int flags;
    private int mask;
    private int viewMode;
    private MediaItemGroup group;
    // the pages list newest first until a sort is picked (the sort menu and label read it)
    private MediaSort sort = new SortDescriptor(com.altarel.IMP.medialibrary.MediaItem.dateKey, false);
    private List<PropertyPredicate> predicates;
    private Set<PropertyPredicate> shareStatuses;
    private final Set<MediaFilter> conditions = new HashSet<MediaFilter>();

    public FilterCriteria() {
    }

    // Source

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public MediaDevice getDevice() {
        return device;
    }

    public void setDevice(MediaDevice device) {
        this.device = device;
        this.sourceId = device != null ? device.getId() : null;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getSourceKey() {
        return sourceKey;
    }

    public void setSourceKey(String sourceKey) {
        this.sourceKey = sourceKey;
    }

    public String getIdentifier() {
        return sourceKey;
    }

    // Kind

    public int getKind() {
        return mediaKind;
    }

    public void setMediaKind(int kind) {
        this.mediaKind = kind;
    }

    public void setMediaType(int kind) {
        this.mediaKind = kind;
    }

    public void setType(int kind) {
        this.mediaKind = kind;
    }

    public void setFilterType(int kind) {
        this.mediaKind = kind;
    }

    public void setMode(int kind) {
        this.mediaKind = kind;
    }

    // Type bits of the devices whose items are listed

    public int getRequiredMask() {
        return deviceTypes;
    }

    public void setRequiredMask(int deviceTypes) {
        this.deviceTypes = deviceTypes;
    }

    public int getFilterFlags() {
        return deviceTypes;
    }

    public void setFilterFlags(int deviceTypes) {
        this.deviceTypes = deviceTypes;
    }

    // The page's own flags (the Videos page sets 1 when one device or group is its source)

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    // Media type bits of the items listed

    public int getExcludedMask() {
        return mask;
    }

    public void setExcludedMask(int mask) {
        this.mask = mask;
    }

    public void setFilterMask(int mask) {
        this.mask = mask;
    }

    public void setCategoryMask(int mask) {
        this.mask = mask;
    }

    public void setMask(int mask) {
        this.mask = mask;
    }

    // Presentation

    public int getViewMode() {
        return viewMode;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    public MediaItemGroup getGroup() {
        return group;
    }

    public void setGroup(MediaItemGroup group) {
        this.group = group;
    }

    // Sort

    public MediaSort getSort() {
        return sort;
    }

    public void setSort(MediaSort sort) {
        this.sort = sort;
    }

    public void setSortDescriptor(MediaSort sort) {
        this.sort = sort;
    }

    public SortDescriptor getSortDescriptor() {
        if (sort == null || sort instanceof SortDescriptor) {
            return (SortDescriptor) sort;
        }
        return new SortDescriptor(sort.getKey(), sort.getValueType(), sort.isAscending());
    }

    /**
     * The key the list is sorted by, null when unsorted.
     */
    public PropertyKey getSortField() {
        return sort != null ? sort.getKey() : null;
    }

    // People and sharing

    public List<PropertyPredicate> getPredicates() {
        return predicates != null ? predicates : new ArrayList<PropertyPredicate>();
    }

    public void setPredicates(Collection<PropertyPredicate> predicates) {
        this.predicates = predicates != null ? new ArrayList<PropertyPredicate>(predicates) : null;
        // the predicates (share states, a person) narrow the page's items: they are its library conditions
        conditions.clear();
        for (PropertyPredicate predicate : getPredicates()) {
            conditions.add(new MediaFilter(predicate.getValue(), predicate.getProperty(), predicate.getComparison()));
        }
    }

    public PropertyPredicate getPredicate() {
        return predicates != null && !predicates.isEmpty() ? predicates.get(0) : null;
    }

    public void setPredicate(PropertyPredicate predicate) {
        setPredicates(predicate != null ? java.util.Collections.singletonList(predicate) : null);
    }

    /**
     * The people the page is narrowed to, null for everyone.
     */
    public List<PropertyPredicate> getUsers() {
        return predicates;
    }

    /**
     * The names of the people the page is narrowed to (the text values of its user conditions),
     * empty for everyone.
     */
    public List<String> getSharedByNames() {
        List<String> names = new ArrayList<String>();
        if (predicates != null) {
            for (PropertyPredicate predicate : predicates) {
                if (predicate.getValue() instanceof String) {
                    names.add((String) predicate.getValue());
                }
            }
        }
        return names;
    }

    public Set<PropertyPredicate> getShareStatuses() {
        return shareStatuses;
    }

    public void setShareStatuses(Set<PropertyPredicate> shareStatuses) {
        this.shareStatuses = shareStatuses;
        // they are the page's predicates too, which its filter menu reads (me, everyone, a person)
        setPredicates(shareStatuses);
    }

    /**
     * Extra library conditions of the page.
     */
    public Set<MediaFilter> getConditions() {
        return conditions;
    }

    /**
     * The provider (channel) whose collections the page lists: its source key.
     */
    public String getProvider() {
        return sourceKey;
    }

    public void setProvider(String provider) {
        this.sourceKey = provider;
    }
}
