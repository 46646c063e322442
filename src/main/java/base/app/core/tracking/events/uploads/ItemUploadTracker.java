package base.app.core.tracking.events.uploads;

import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.MediaItem;

/**
 * Records the use of an item's cloud copy: the activity is logged with the cloud device under the
 * item's global persistent id.
 */
public final class ItemUploadTracker
{
	private ItemUploadTracker()
	{
	}

	public static void record(MediaItem item)
	{
		EventTracker.getInstance().forwardPlayback(item.isVideo() ? "play_video" : "view_photo", item.isViewed(), item.getGlobalPersistentId());
	}
}
