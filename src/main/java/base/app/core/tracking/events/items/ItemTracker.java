package base.app.core.tracking.events.items;

import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.MediaItem;

/**
 * Records that an item is being watched (a photo viewed, a video played), through the app's
 * event tracker.
 */
public final class ItemTracker
{
	private ItemTracker()
	{
	}

	public static void record(MediaItem item)
	{
		EventTracker.getInstance().trackView(item);
	}
}
