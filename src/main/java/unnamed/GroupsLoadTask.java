/*
 * Loads in the background the groups that CollectionsDialog offers in add mode, then hands them to
 * populateGroups in onPostExecute. For each selected media item it fills group names, expanding
 * virtual items into their non-virtual ones, then queries the library for group values under the
 * single group name in groupNameList.
 */
package unnamed;

import android.os.AsyncTask;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.VirtualMediaItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class GroupsLoadTask extends AsyncTask {
	final CollectionsDialog owner;

	GroupsLoadTask(CollectionsDialog owner) {
		super();
		this.owner = owner;
	}

	protected List<MediaItemGroup> loadGroups(Void... params) {
		List<MediaItemGroup> result = null;

		// collect the group names of the selected items
		HashSet<String> names = new HashSet<String>();
		MediaLibrary library = MediaLibrary.getInstance();

		Set<MediaLibraryItem> items = this.owner.collection.getItems();
		for (MediaLibraryItem item : items) {
			if (item instanceof MediaItem) {
				MediaItem mediaItem = (MediaItem) item;
				// Virtual items fill names through their non-virtual items, but the names are then
				// read from the virtual item itself.
				if (mediaItem instanceof VirtualMediaItem) {
					List<MediaItem> nvItems = ((VirtualMediaItem) mediaItem).getNonVirtualItems();
					for (MediaItem nvItem : nvItems) {
						library.fillItemGroupNames(nvItem, null);
					}
				} else {
					library.fillItemGroupNames(mediaItem, null);
				}

				// Names are gathered only when a single item is selected; with two or more, names
				// stays empty and the query gets an empty list.
				if (items.size() < 2) {
					names.addAll(mediaItem.getGroupNameList());
				}
			}
		}

		List<String> groupNameList = new ArrayList<String>();
		groupNameList.add("RPCLOUD");
		result = library.queryEntities(LibraryQuery.forGroupValues(
				new ArrayList<String>(names),
				groupNameList,
				null));

		return result;
	}

	protected void showGroups(List<MediaItemGroup> result) {
		this.owner.populateGroups(result);
	}


	/**
	 * Raw AsyncTask types: execute passes an empty Void array, cast back here, and the result list
	 * is cast in onPostExecute.
	 */
	@Override
	protected Object doInBackground(Object[] args) {
		return loadGroups((Void[]) args);
	}

	@Override
	protected void onPostExecute(Object o) {
		showGroups((List<MediaItemGroup>) o);
	}
}
