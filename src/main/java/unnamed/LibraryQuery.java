/*
 * Describes a media-library query: a query type (toString labels 0, 1 and 2 as item, group and
 * share-participant queries), a set of MediaFilter conditions, per-slot sort lists, per-flag
 * result limits, and distinct and cacheable flags. Each static factory creates a query of one type
 * and adds filters. Most factories pick the filter by how many values they are given: one value
 * gets comparison 0 (or 1) and several get a list comparison 4 (or 5). They then set the default
 * sort. The default sort always lives in the list whose slot equals the query's own type.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.util.URL;

import com.altarel.IMP.medialibrary.PropertyKey;
import android.util.SparseIntArray;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaShareParticipant;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class LibraryQuery {
	/**
	 * Picks the sort slot used by the default-sort methods and the toString label; the factories
	 * use only 0, 1 and 2, while the sort-list methods accept 0 to 4.
	 */
	private int queryType;
	/**
	 * Result limits keyed by single-bit flags; a flag with no entry reads back as
	 * Integer.MAX_VALUE.
	 */
	private SparseIntArray queryLimits;
	
	private boolean cacheable;

	/**
	 * A HashSet, so conditions that MediaFilter's equals treats as equal are kept once, and
	 * iteration order does not follow insertion order.
	 */
	private HashSet<MediaFilter> conditions;
	private boolean distinct;
	
	private List<PropertyBag> properties;
	
	/**
	 * There is one list per sort slot 0 to 4, and a slot stays null until getSortDescriptorList or
	 * setSortDescriptors fills it.
	 */
	private List<MediaSort> itemSortDescriptors;
	private List<MediaSort> groupSortDescriptors;
	private List<MediaSort> participantSortDescriptors;
	private List<MediaSort> extraSortDescriptors;
	private List<MediaSort> otherSortDescriptors;
	
	public LibraryQuery(int queryType) {
		this.queryType = queryType;
		this.conditions = new HashSet<MediaFilter>();
		this.distinct = false;
		this.cacheable = false;
		
		this.queryLimits = new SparseIntArray();
		// The constructor presets the limits for flags 8 and 16 to 0 and for flag 4 to 1; every
		// other flag stays unset.
		this.queryLimits.put(8, 0);
		this.queryLimits.put(4, 1);
		this.queryLimits.put(16, 0);
	}
	
	public static LibraryQuery forTitleOrIds(int domain, String title, int state, MediaSort sortDescriptor) {		
		LibraryQuery query = new LibraryQuery(0);
		// A zero domain or state adds no filter, so forTitleOrIds(0, null, 0, s) yields a type-0
		// query with no conditions and only the sort.
		if (domain!=0) {
			query.addCondition(new MediaFilter(Integer.valueOf(domain), MediaItem.domain, 6));
		}
		// A null or empty title adds nothing; otherwise the title is matched against
		// MediaItem.deviceId with comparison 0.
		if (title!=null && title.length()>0) {
			query.addCondition(new MediaFilter(title, MediaItem.deviceId, 0));
		}
		if (state!=0) {
			query.addCondition(new MediaFilter(Integer.valueOf(state), MediaItem.state, 6));
		}
		// A null sortDescriptor does not create the item sort list; see setSortDescriptor.
		query.setDefaultSortDescriptor(sortDescriptor);	
		return query;
	}
	
	public static LibraryQuery forTitles(int domain, ArrayList<String> titles, int state, MediaSort sortDescriptor) {
		// One title is passed on as the single title, and several go into one comparison-4 list
		// filter. For example, [a, b] calls forTitleOrIds with a null title and then adds the list
		// filter.
		int count = (titles!=null ? titles.size() : 0);		
		String title = (count==1 ? titles.get(0) : null);
		LibraryQuery query = forTitleOrIds(domain, title, state, sortDescriptor);
		if (count>1) {
			query.addCondition(new MediaFilter(titles, MediaItem.deviceId, 4));
		}
		return query;
	}
	
	public static LibraryQuery forItemId(URL url) {		
		LibraryQuery query = new LibraryQuery(0);
		// url must not be null; it is matched through its string form.
		query.addCondition(new MediaFilter(url.toString(), MediaItem.url, 0));		
		return query;
	}
	
	public static LibraryQuery forName(String name) {
		// The name is wrapped in a one-element list, so forItemValues adds a single comparison-0
		// filter on MediaItem.name.
		ArrayList<String> itemValues = new ArrayList<String>(1);
		itemValues.add(name);
		return forItemValues(itemValues);
	}
		
	public static LibraryQuery forTitleWithColor(String title, int filterCond, int state) {		
		LibraryQuery query = new LibraryQuery(0);	
		query.setDistinct(true);
		
		if (title!=null && title.length()!=0) {
			// Diacritics are stripped before matching, and the caller's filterCond is used as the
			// comparison code.
			String modifiedTitle = AppUtils.removeDiacritics(title);
			query.addCondition(new MediaFilter(modifiedTitle, MediaItem.title, filterCond));
			
			MediaFilter filter = new MediaFilter(Integer.valueOf(16777215), MediaItem.domain, 6);
			query.addCondition(filter);
							
			// filter scope
			List<MediaDevice> devices = DeviceManager.getInstance().getConnectedDevicesByType(-1);
			// Holds the ids of the devices that getConnectedDevicesByType(-1) returns; a null
			// result leaves the list empty, and the list filter is still added.
			List<String> devIds = new ArrayList<String>();
			if (devices!=null) {
				for(MediaDevice d : devices) {
					devIds.add(d.getId());
				}
			}
			MediaFilter scopeCond = new MediaFilter(devIds, MediaItem.deviceId, 4);	
			query.addCondition(scopeCond);
		}
						
		// The descending sortTitle sort is set even when no title was given, in which case the
		// query has no conditions.
		MediaSort sort = new MediaSort(MediaItem.sortTitle, false);
		query.setDefaultSortDescriptor(sort);		
		// state is stored as the limit for flag 1, not as a filter.
		query.setQueryLimit(1, state);
		return query;	
	}

	public static LibraryQuery forPair(String key, String value) {
		LibraryQuery query = new LibraryQuery(0);
		// The key is matched against itemKey and the value against deviceId, both with comparison
		// 0.
		query.addCondition(new MediaFilter(key, MediaItem.itemKey, 0));
		query.addCondition(new MediaFilter(value, MediaItem.deviceId, 0));
		return query;
	}
	
	private static LibraryQuery forKeyValues(List<String> keys, List<String> values, PropertyKey key, MediaSort sortDescriptor) {
		LibraryQuery query = new LibraryQuery(0);
		// Null or empty lists add nothing. The keys are matched on the given property, and the
		// values are always matched on MediaItem.deviceId.
		int keyCount = (keys!=null ? keys.size() : 0);
		int valueCount = (values!=null ? values.size() : 0);
		if (keyCount>0) {
			MediaFilter keyCond = (keyCount>1 ? new MediaFilter(keys, key, 4) : new MediaFilter(keys.get(0), key, 0) );
			query.addCondition(keyCond);
		}
		if (valueCount>0) {
			MediaFilter valueCond = (valueCount>1 ? new MediaFilter(values, MediaItem.deviceId, 4) : new MediaFilter(values.get(0), MediaItem.deviceId, 0) );
			query.addCondition(valueCond);
		}
		query.setDefaultSortDescriptor(sortDescriptor);	
		return query;
	}
	
	public static LibraryQuery forValues(List<String> keys, List<String> values, MediaSort sortDescriptor) {
		return forKeyValues(keys, values, MediaItem.valueKey, sortDescriptor);
	}
	
	public static LibraryQuery forSortedValues(ArrayList<String> values, MediaSort sortDescriptor) {
		// The values are passed as group types with no group values, so forGroupDefault also adds
		// its null defaultValue filter.
		return forGroupDefault(null, values, sortDescriptor);
	}

	public static LibraryQuery forItemValues(List<String> itemValues) {
		LibraryQuery query = new LibraryQuery(0);
		
		// itemValues must not be null; an empty list adds no condition, and this factory sets no
		// sort in any case.
		int itemCount = itemValues.size();
		if (itemCount>0) {
			MediaFilter valueCond = (itemCount>1 ? new MediaFilter(itemValues, MediaItem.name, 4) : new MediaFilter(itemValues.get(0), MediaItem.name, 0) );
			query.addCondition(valueCond);
		}		
		return query;
	}
	
	public static LibraryQuery forItemAndGroupValues(List<String> itemValues, List<String> groupValues, MediaSort sortDescriptor) {
		LibraryQuery query = new LibraryQuery(0);
		
		// Unlike most factories, a single value still goes into a comparison-4 list filter here.
		if (itemValues!=null && itemValues.size()>0) {
			query.addCondition(new MediaFilter(itemValues, MediaItem.name, 4));
		}

		if (groupValues!=null && groupValues.size()>0) {
			query.addCondition(new MediaFilter(groupValues, MediaItem.deviceId, 4));
		}
		
		query.setDefaultSortDescriptor(sortDescriptor);
		
		return query;
	}
	
	public static LibraryQuery forParticipantValues(List<String> values, MediaSort sortDescriptor) {
		LibraryQuery query = new LibraryQuery(2);
		
		// values must not be null; the filter is on MediaShareParticipant.ownerId of a type-2
		// query.
		int itemCount = values.size();
		if (itemCount>0) {
			MediaFilter valueCond = (itemCount>1 ? new MediaFilter(values, MediaShareParticipant.ownerId, 4) : new MediaFilter(values.get(0), MediaShareParticipant.ownerId, 0) );
			query.addCondition(valueCond);
		}
		
		query.setDefaultSortDescriptor(sortDescriptor);
		return query;
	}
	
	public static LibraryQuery forProperty(PropertyKey key, MediaSort sortDescriptor) {
		LibraryQuery query = new LibraryQuery(2);
						
		// Matches key with comparison 1 against a null value.
		MediaFilter valueCond = new MediaFilter(null, key, 1);
		query.addCondition(valueCond);
		
		// addCondition rejects null, so this throws IllegalArgumentException when
		// buildDefaultCondition finds neither owner id.
		query.addCondition(buildDefaultCondition());
		
		query.setDefaultSortDescriptor(sortDescriptor);
		
		return query;
	}	
	
	public static LibraryQuery forSort(MediaSort sortDescriptor) {
		LibraryQuery query = new LibraryQuery(2);
		
		// The sort is set first; the owner filter that follows throws in the same case as in
		// forProperty.
		query.setDefaultSortDescriptor(sortDescriptor);
		
		query.addCondition(buildDefaultCondition());
		
		return query;
	}
	
	public static LibraryQuery forPairItem(String key, String value) {
		LibraryQuery query = new LibraryQuery(0);
		// Same as forPair except that the key is matched against MediaItem.name instead of
		// itemKey.
		query.addCondition(new MediaFilter(key, MediaItem.name, 0));
		query.addCondition(new MediaFilter(value, MediaItem.deviceId, 0));
		return query;
	}
	
	public static LibraryQuery forMetaValues(List<String> keys, List<String> values, MediaSort sortDescriptor) {
		return forKeyValues(keys, values, MediaItem.metaValueKey, sortDescriptor);
	}
	
	public static LibraryQuery forGroupValues(List<String> groupValues, List<String> groupTypes, MediaSort sortDescriptor) {
		LibraryQuery query = new LibraryQuery(1);
		
		int groupCount = (groupValues!=null ? groupValues.size() : 0);
		int typeCount = (groupTypes!=null ? groupTypes.size() : 0);
		
		if (groupCount>0) {
			// This variant uses comparison 1 for one value and 5 for several, while
			// forGroupsByType uses 0 and 4 on the same property.
			MediaFilter groupCond = (groupCount>1 ? new MediaFilter(groupValues, MediaItemGroup.value, 5) : new MediaFilter(groupValues.get(0), MediaItemGroup.value, 1));
			query.addCondition(groupCond);
		}
		if (typeCount>0) {
			MediaFilter typeCond = (typeCount>1 ? new MediaFilter(groupTypes, MediaItemGroup.type, 4) : new MediaFilter(groupTypes.get(0), MediaItemGroup.type, 0) );
			query.addCondition(typeCond);
		}
		
		query.setDefaultSortDescriptor(sortDescriptor);
		
		return query;
	}

	public static LibraryQuery forParticipantSorted(List<String> values, MediaSort sortDescriptor) {
		LibraryQuery query = new LibraryQuery(2);
		
		int itemCount = values.size();
		if (itemCount>0) {
			MediaFilter valueCond = (itemCount>1 ? new MediaFilter(values, MediaShareParticipant.sharedId, 4) : new MediaFilter(values.get(0),  MediaShareParticipant.sharedId, 0) );
			query.addCondition(valueCond);
		}
		
		query.addCondition(buildDefaultCondition());
		
		query.setDefaultSortDescriptor(sortDescriptor);
		return query;
	}
	
	public static LibraryQuery forParticipantAll(MediaSort sortDescriptor) {
		// This is forProperty on lastSharedFromDate, so the same owner-filter rule applies.
		LibraryQuery query = forProperty(MediaShareParticipant.lastSharedFromDate, sortDescriptor);
				
		return query;
	}
	
	public static LibraryQuery forGroupsByType(List<String> groupValues, List<String> groupTypes, MediaSort sortDescriptor) {
		LibraryQuery query = new LibraryQuery(1);
		
		int groupCount = (groupValues!=null ? groupValues.size() : 0);
		int typeCount = (groupTypes!=null ? groupTypes.size() : 0);
	
		if (groupCount>0) {
			MediaFilter groupCond = (groupCount>1 ? new MediaFilter(groupValues, MediaItemGroup.value, 4) : new MediaFilter(groupValues.get(0), MediaItemGroup.value, 0));
			query.addCondition(groupCond);
		}
		if (typeCount>0) {
			MediaFilter typeCond = (typeCount>1 ? new MediaFilter(groupTypes, MediaItemGroup.type, 4) : new MediaFilter(groupTypes.get(0), MediaItemGroup.type, 0) );
			query.addCondition(typeCond);
		}
		
		query.setDefaultSortDescriptor(sortDescriptor);
		
		return query;
	}
	
	
	public static LibraryQuery forGroupDefault(List<String> groupValues, List<String> groupTypes, MediaSort sortDescriptor) {
		LibraryQuery query = new LibraryQuery(1);
		
		int groupCount = (groupValues!=null ? groupValues.size() : 0);
		int typeCount = (groupTypes!=null ? groupTypes.size() : 0);
	
		if (groupCount>0) {
			MediaFilter groupCond = (groupCount>1 ? new MediaFilter(groupValues, MediaItemGroup.defaultValue, 4) : new MediaFilter(groupValues.get(0), MediaItemGroup.defaultValue, 0));
			query.addCondition(groupCond);
		}
		else {
			// With no group values, a comparison-0 filter on defaultValue against null is added
			// instead of leaving the property unfiltered.
			MediaFilter groupCond = new MediaFilter(null, MediaItemGroup.defaultValue, 0);
			query.addCondition(groupCond);
		}
		if (typeCount>0) {
			MediaFilter typeCond = (typeCount>1 ? new MediaFilter(groupTypes, MediaItemGroup.type, 4) : new MediaFilter(groupTypes.get(0), MediaItemGroup.type, 0) );
			query.addCondition(typeCond);
		}
		
		query.setDefaultSortDescriptor(sortDescriptor);
		
		return query;
	}
	
	
	
	
	/**
	 * Collects at most two owner ids: the account id of the type-8 device's manager and the id of
	 * the type-1 device. Returns null when neither is found.
	 */
	private static MediaFilter buildDefaultCondition() {
		MediaFilter filter = null;
		DeviceManager reg = DeviceManager.getInstance();
		
		// filter owner ids if needed
		ArrayList<String> ownerIds = new ArrayList<String>();
		MediaDevice device = reg.getDeviceByType(8);
		if (device!=null && device.getManager()!=null){
			ownerIds.add(device.getManager().getCloudUserId());		
		}
		device = reg.getDeviceByType(1);
		if (device!=null){
			ownerIds.add(device.getId());	
		}
		
		int ownerCount = ownerIds.size();
		if (ownerCount>0) {
			// Two ids give a comparison-4 list filter, and one id gives a comparison-0 filter.
			filter = (ownerCount>1 ? new MediaFilter(ownerIds, MediaShareParticipant.ownerId, 4) : new MediaFilter(ownerIds.get(0), MediaShareParticipant.ownerId, 0) );
		}
		
		return filter;
	}
	
	
	public int getQueryType() {
		return queryType;
	}
	
	public MediaSort getFirstSortDescriptor(int queryType) {
		List<MediaSort> sorts = getSortDescriptors(queryType);
		// Returns null when the slot's list is unset or empty.
		return (sorts!=null && sorts.size()>0 ? sorts.get(0) : null);
	}
	
	public void setQueryLimit(int queryType, int queryLimit) {	
		// Only the single-bit flags 1 to 128 are accepted; a combined value such as 3 throws.
		if (queryType!=1 && queryType!=2 && queryType!=8 && queryType!=4
		 && queryType!=16 && queryType!=32 && queryType!=64 && queryType!=128 ) {
			throw new IllegalArgumentException("Flag supplied to setQueryLimit is not one of the supported ones!");
		}
		
		this.queryLimits.put(queryType, queryLimit);
	}
	
	public void setCacheable(Boolean cacheable) {
		// Unboxing means a null argument throws NullPointerException.
		this.cacheable = cacheable;
	}
	
	/**
	 * Add a new condition to this query.
	 * @param cond new condition
	 */
	public void addCondition(MediaFilter cond) {
		if (cond == null) {
			throw new IllegalArgumentException();
		}
		this.conditions.add(cond);
	}

	/** Adds a plain predicate as the same condition. */
	public void addCondition(PropertyPredicate cond) {
		// A MediaFilter, or null, goes to the MediaFilter overload, so null throws there; any
		// other predicate is copied into a new MediaFilter with its value, property and
		// comparison.
		if (cond instanceof MediaFilter || cond == null) {
			addCondition((MediaFilter) cond);
		} else {
			addCondition(new MediaFilter(cond.getValue(), cond.getProperty(), cond.getComparison()));
		}
	}
	
	/**
	 * Copy the sort descriptors of this object to the other query argument
	 */
	protected void copyTo(LibraryQuery otherQuery) {		
	    // Slots 0 to 4 are handed over by reference, so both queries then share the same lists and
	    // an addition through either shows in both; unset slots are copied as null.
	    for (int i=0; i<5; i++) {
	    	List<MediaSort> sorts = getSortDescriptors(i);
	    	otherQuery.setSortDescriptors(sorts, i);
	    }	
	}
	
	public void setSortDescriptor(MediaSort sortDescriptor, int queryType) {	
		// A non-null descriptor creates the list if needed, then replaces entry 0 or appends to an
		// empty list. A null descriptor only touches an existing list, setting entry 0 to null or
		// adding null to an empty list; with no list nothing happens.
		List<MediaSort> currentDescriptors = (sortDescriptor==null ? getSortDescriptors(queryType) : getSortDescriptorList(queryType) );		
		if (currentDescriptors!=null) {
			if (currentDescriptors.size()>0) {
				currentDescriptors.set(0, sortDescriptor);
			}
			else {
				currentDescriptors.add(sortDescriptor);
			}
		}
	}
	
	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}
	
	private void setSortDescriptors(List<MediaSort> sortDescriptors, int queryType) {
		// Replaces the slot's list reference; a slot outside 0 to 4 throws
		// IllegalArgumentException.
		switch (queryType) {
		case 0:
			this.itemSortDescriptors = sortDescriptors;
			break;
		case 1:
			this.groupSortDescriptors = sortDescriptors;
			break;
		case 2:
			this.participantSortDescriptors = sortDescriptors;
			break;
		case 3:
			this.extraSortDescriptors = sortDescriptors;
			break;
		case 4:
			this.otherSortDescriptors = sortDescriptors;
			break;
		default:
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Returns the live list, or null if the slot was never filled; it never creates a list.
	 */
	public List<MediaSort> getSortDescriptors(int queryType) {
		List<MediaSort> currentDescriptors = null;
		switch (queryType) {
		case 0:
			currentDescriptors = itemSortDescriptors;
			break;
		case 1:
			currentDescriptors = groupSortDescriptors;
			break;
		case 2:
			currentDescriptors = participantSortDescriptors;
			break;
		case 3:
			currentDescriptors = extraSortDescriptors;
			break;
		case 4:
			currentDescriptors = otherSortDescriptors;
			break;
		default:
			throw new IllegalArgumentException();
		}
		return currentDescriptors;
	}
	
	/**
	 * Returns the live set, so changes made by the caller alter this query.
	 */
	public Set<MediaFilter> getConditions() {
		return conditions;
	}
	
	public void setProperties(List<PropertyBag> properties) {
		this.properties = properties;
	}
		
	public void addSortDescriptor(MediaSort sortDescriptor, int queryType) {	
		// Appends after any existing entries, so the first entry stays the default sort.
		List<MediaSort> currentDescriptors = getSortDescriptorList(queryType);
		currentDescriptors.add(sortDescriptor);
	}	
	
	/**
	 * Uses the same slot mapping as getSortDescriptors, but creates an empty ArrayList for an
	 * unset slot so that callers can always add to it.
	 */
	private List<MediaSort> getSortDescriptorList(int queryType) {
		List<MediaSort> currentDescriptors = null;
		switch (queryType) {
		case 0:
			if (itemSortDescriptors==null) {
				itemSortDescriptors = new ArrayList<MediaSort>();
			}
			currentDescriptors = itemSortDescriptors;
			break;
		case 1:
			if (groupSortDescriptors==null) {
				groupSortDescriptors = new ArrayList<MediaSort>();
			}
			currentDescriptors = groupSortDescriptors;
			break;
		case 2:
			if (participantSortDescriptors==null) {
				participantSortDescriptors = new ArrayList<MediaSort>();
			}
			currentDescriptors = participantSortDescriptors;
			break;
		case 3:
			if (extraSortDescriptors==null) {
				extraSortDescriptors = new ArrayList<MediaSort>();
			}
			currentDescriptors = extraSortDescriptors;
			break;
		case 4:
			if (otherSortDescriptors==null) {
				otherSortDescriptors = new ArrayList<MediaSort>();
			}
			currentDescriptors = otherSortDescriptors;
			break;
		default:
			throw new IllegalArgumentException();
		}
		return currentDescriptors;
	}
	
	public int getQueryLimit(int queryType) {	
		if (queryType!=1 && queryType!=2 && queryType!=8 && queryType!=4
		 && queryType!=16 && queryType!=32 && queryType!=64 && queryType!=128 ) {
			throw new IllegalArgumentException("Flag supplied to setQueryLimit is not one of the supported ones!");
		}
		
		// On a new query, getQueryLimit(4) returns 1 and getQueryLimit(1) returns
		// Integer.MAX_VALUE unless a limit was set for it.
		return this.queryLimits.get(queryType, Integer.MAX_VALUE);
	}
	
	public MediaSort getDefaultSortDescriptor() {
		// Reads the slot equal to queryType, so a type-1 query returns the first group sort.
		return getFirstSortDescriptor(queryType);
	}
	
	public void setDefaultSortDescriptor(MediaSort sortDescriptor) {
		setSortDescriptor(sortDescriptor, queryType);
	}
	
	public boolean isDistinct() {
		return distinct;
	}
	
	public List<PropertyBag> getProperties() {
		return this.properties;
	}
	
	public boolean isCacheable() {
		return this.cacheable;
	}
	

	@Override
	public String toString() {
		StringBuilder strBuilder = new StringBuilder();
		// Types other than 0, 1 and 2 get no prefix.
		switch (queryType) {
		case 0:
			strBuilder.append("MediaItemQuery: ");
			break;
		case 1:
			strBuilder.append("MediaItemGroupQuery: ");
			break;
		case 2:
			strBuilder.append("MediaShareParticipantQuery: ");
			break;
		default:
			break;
		}
		int index = 0;
		// Conditions are joined in HashSet order, so filters A and B give "MediaItemQuery: A && B"
		// or the reverse.
		for (MediaFilter filter : conditions) {
			if (index>0) {
				strBuilder.append(" && ");
			}
			strBuilder.append(filter.toString());
			++index;
		}
		return strBuilder.toString();
	}
	
}
