package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.List;

public class MediaItemFilter extends BaseMediaFilter {
	@Override
	protected List<MediaLibraryItem> filterItems(List<MediaLibraryItem> itemList) {
		List<MediaLibraryItem> out = new ArrayList<MediaLibraryItem>();

		// Entries that are not MediaItem are always dropped.
		for (MediaLibraryItem item : super.filterItems(itemList)) { // the base keeps the page's devices and leaves out the action tiles
			MediaItem mediaItem = null;
			if (item instanceof MediaItem) {
				mediaItem = (MediaItem) item;
				int origin = mediaItem.getLevelFlags();
				int importState = mediaItem.getImportState();
				
				// in the cloud but not on the device
				boolean isCloudOnly = (origin & 8) != 0 && (origin & 3) == 0;				
				// A cloud-only item is dropped only when import-state bit 4 is set and bit 1 is
				// clear. All other items pass.
				if (!isCloudOnly || (importState & 4) == 0	|| (importState & 1) != 0) {
					out.add(item);
				}				
			}
		}
		
		return out;
	}
}
