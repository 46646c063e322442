/*
 * Reorders and trims library items for a short selection list. selectVisibleItems scans a copy of
 * the input until 40 MediaItems are kept, dropping unavailable unplayed items and sorting the rest
 * into index buckets by play history and device kind, with three of the buckets capped at limit.
 * It then moves up to limit items to the front, draining the priority, other-device, pro-cloud and
 * free-cloud buckets in that order, and appends the remaining items in their original order. Next
 * it moves a non-shareable item to the head unless the sign-in tile is there, and cuts the list to
 * the counted size. isExcluded and isAllowed add to the base filter's change and device checks.
 */
package unnamed;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SelectionListFilter extends BaseMediaFilter {
	
	/**
	 * Caps the promoted output and each of the other-device, pro-cloud and free-cloud buckets;
	 * left at 0, nothing is promoted and every unplayed item of those three kinds is dropped.
	 */
	private int limit;

	// -----------------------------------------------------------------------------
	// methods
	// -----------------------------------------------------------------------------
	
	@Override
	protected List<MediaLibraryItem> selectVisibleItems(List<MediaLibraryItem> items)
	{
		// Counts kept MediaItems; it stops the scan at 40 and is the final trim length.
		int absoluteSize = 0;
		// Works on a copy, so the caller's list is not changed.
		ArrayList<MediaLibraryItem> result = new ArrayList<MediaLibraryItem>(items);
		
		// Buckets hold indices into result; dropping the entry at the current index only shifts
		// later entries, so indices recorded earlier still point at their items.
		SortedIntList proCloudItems = new SortedIntList();
		SortedIntList freeCloudItems = new SortedIntList();
		SortedIntList priorityItems = new SortedIntList();
		SortedIntList otherDeviceItems = new SortedIntList();
		
		scan:
		for (int i = 0; absoluteSize < 40 && i < result.size(); i++)
		{
			MediaLibraryItem entry = result.get(i);
			// Other entries stay in place without being counted or put in a bucket.
			if (!(entry instanceof MediaItem))
				continue;

			MediaItem item = (MediaItem) entry;

			int deviceKind = item.getDeviceKind();
			int fileOptions = item.getLocalFileLocation();

			boolean isLocal = (deviceKind & 3) != 0;
			boolean isCloud = (deviceKind & 8) != 0;
			boolean isFreeCloud = (deviceKind & 0x400) != 0;
			boolean isProCloud = (deviceKind & 0x200) != 0;
			boolean isOtherDevice = (deviceKind & 4) != 0 || (deviceKind & 0x10) != 0 || (deviceKind & 0x20) != 0;
			boolean wasPlayed = item.getPlayCount() > 0;
			// An item counts as unavailable when any low-byte state flag is set while the 0x800
			// bit is clear.
			boolean isUnavailable = (item.getStateFlags() & 0xff) != 0 && (item.getStateFlags() & 0x800) == 0;
			boolean isPrevSelection = (fileOptions & 0x10) != 0;
			boolean shareable = item.isShareable();
			boolean inCloud = item.isInTheCloud();

			// drop unavailable items that were never played
			if (isUnavailable && !wasPlayed && !isPrevSelection)
			{
				// Stepping i back makes the loop look at the entry that slid into position i.
				result.remove(i);
				i--;
				continue;
			}

			// Played, previously selected or in-cloud items go to the priority bucket. Unplayed
			// items are placed by device kind, and an unplayed item matching none of the kinds
			// stays in result without a bucket.
			if (!wasPlayed && !isPrevSelection && !inCloud)
			{
				// unplayed items are sorted into buckets by the kind of their device
				if (isLocal)
				{
					// A local item that is neither shareable nor cloud is dropped.
					if (!shareable && !isCloud)
					{
						result.remove(i);
						i--;
						continue;
					}
					priorityItems.add(i);
				}
				else if (isCloud)
				{
					if (MediaItemUtils.shouldHide(item))
					{
						result.remove(i);
						i--;
						continue;
					}
					priorityItems.add(i);
				}
				else if (isProCloud)
				{
					// With limit 3, the fourth unplayed pro-cloud item is dropped from result; the
					// free-cloud and other-device buckets are capped the same way.
					if (proCloudItems.size() >= limit)
					{
						result.remove(i);
						i--;
						continue;
					}
					proCloudItems.add(i);
				}
				else if (isFreeCloud)
				{
					if (freeCloudItems.size() >= limit)
					{
						result.remove(i);
						i--;
						continue;
					}
					freeCloudItems.add(i);
				}
				else if (isOtherDevice)
				{
					if (otherDeviceItems.size() >= limit)
					{
						result.remove(i);
						i--;
						continue;
					}
					otherDeviceItems.add(i);
				}
			}
			else
				priorityItems.add(i);

			if (absoluteSize < 40)
				absoluteSize++;
			else if (shareable)
			{
				// move the item to the end and drop the last non-shareable entry of the first 40
				MediaLibraryItem moved = result.get(i);
				result.remove(i);
				result.add(moved);
				for (int j = 39; j > 0; j--)
				{
					if (!result.get(j).isShareable())
					{
						result.remove(j);
						i--;
						continue scan;
					}
				}
			}
		}

		// Finally up, remove items as needed based on quantities

		ArrayList<MediaLibraryItem> outputList = new ArrayList<MediaLibraryItem>(limit);

		// Each bucket is drained from its first entry. With limit 3, priority {2, 5}, other-device
		// {7} and pro-cloud {9}, the output is items 2, 5 and 7, and item 9 keeps its place in
		// result.
		SortedIntList forRemoval = new SortedIntList();
		
		// bring them to the top, up to the limit
		for (; outputList.size() < limit && priorityItems.size() > 0; )
		{
			int index = priorityItems.first();
			priorityItems.remove(index);
			outputList.add(result.get(index));

			forRemoval.add(index);
		}

		for (; outputList.size() < limit && otherDeviceItems.size() > 0; )
		{
			int index = otherDeviceItems.first();
			otherDeviceItems.remove(index);
			outputList.add(result.get(index));

			forRemoval.add(index);
		}
		
		for (; outputList.size() < limit && proCloudItems.size() > 0; )
		{
			int index = proCloudItems.first();
			proCloudItems.remove(index);
			outputList.add(result.get(index));

			forRemoval.add(index);
		}
		
		for (; outputList.size() < limit && freeCloudItems.size() > 0; )
		{
			int index = freeCloudItems.first();
			freeCloudItems.remove(index);
			outputList.add(result.get(index));

			forRemoval.add(index);
		}

		// remove promoted items from the source, backwards
		// iterating helps with index shifts
		for (int i = forRemoval.size() - 1; i >= 0; i--)
			result.remove(forRemoval.get(i));
	
		// Promoted items come first, then everything left in result in scan order.
		int finalCount = outputList.size() + result.size();
		// build the final results
		ArrayList<MediaLibraryItem> finalResult = new ArrayList<MediaLibraryItem>(finalCount);
		finalResult.addAll(outputList);
		finalResult.addAll(result);	

		// unless the first item is the sign in item, make sure the first item is not a shareable one
		MediaLibraryItem firstItem = finalResult.size() > 0 ? finalResult.get(0) : null;
		// If the head is shareable and is not the CloudSignIn tile, the first non-shareable entry
		// moves to the front; if there is none, the order is unchanged.
		if (firstItem != null && 
			firstItem.isShareable() && 
			!CustomActionItems.isActionItemFor(firstItem, "CloudSignIn"))
		{
			for (int i = 0; i < finalResult.size(); i ++)
			{
				MediaLibraryItem entry = finalResult.get(i);
				if (!entry.isShareable())
				{
					finalResult.remove(i);
					finalResult.add(0, entry);
					break;
				}
			}
		}

		// Cuts the list to absoluteSize, e.g. 45 entries with 40 counted keeps the first 40;
		// entries that were never counted still take slots here.
		if (finalResult.size() > absoluteSize) {
			ArrayList<MediaLibraryItem> finalResultTrimmed = new ArrayList<>(absoluteSize);
			List<MediaLibraryItem> sublist = finalResult.subList(0, absoluteSize);
			finalResultTrimmed.addAll(sublist);
			return finalResultTrimmed;
		}
		return finalResult;
	}

	public void setLimit(int maxVisibleItems) {
		this.limit = maxVisibleItems;
	}

	@Override
	protected boolean isExcluded(LibraryQuery query, MediaLibraryChangeEvent<PropertyBag> event, Class classItem) {
		// Only adds exclusions to what the superclass decides.
		boolean excluded = super.isExcluded(query, event, classItem);
		if (!excluded) {
			// an item played for the first time that is not among the current items counts as excluded

			HashSet<String> globalIds = null;
			// The id set is built from getItems() the first time a removed MediaItem's play count
			// has changed to exactly 1. The first such item whose id is not in the set marks the
			// event as excluded.
			for (PropertyBag item : event.getRemovedItems()) {

				if (item instanceof MediaItem) {
					MediaItem mediaItem = (MediaItem) item;
					// the play count has changed
					if ((mediaItem.getChangeMask() & MediaItem.playCountKey.getMask()) != 0
							&& mediaItem.getPlayCount() == 1) {

						if (globalIds == null) {
							globalIds = new HashSet<String>();
							// record the ids of the current items
							List<MediaLibraryItem> currentItems = getItems();
							for (MediaLibraryItem qualified : currentItems) {
								globalIds.add(qualified.getGlobalPersistentId());
							}
						}
						// check if it is not in the set
						if (!globalIds.contains(mediaItem.getGlobalPersistentId())) {
							excluded = true;
							break;
						}
					}
				}
			}
		}
		
		return excluded;
	}
	
	@Override
	protected boolean isAllowed(Device device)
	{
		boolean allowed = super.isAllowed(device);
		if (!allowed)
		{
			FilterCriteria filter = getCriteria();
			if (LibraryUtils.isBookmarkSource(filter.getFilterFlags(), filter.getSourceKey()))
			{
				// For a bookmark source, a device the superclass rejects is still allowed when its
				// type is 8.
				allowed = device.getType() == 8;
			}
		}
		return allowed;
	}

	/**
	 * Read by MediaBrowserFragment.hasExtraItems.
	 */
	public int getLimit() {
		return limit;
	}
}
