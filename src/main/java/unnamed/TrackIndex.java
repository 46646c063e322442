/*
 * Holds five collections as received: the primary and secondary tracks, tracks grouped by a long
 * key in insertion order, the labels and the items. The references are final, but the collections
 * themselves are not copied.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Groups tracks, labels and items.
 */
class TrackIndex {
	public final List<CloudItem> primaryTracks;
	public final LinkedHashMap<Long, List<CloudItem>> tracksByKey;
	public final List<CloudItem> secondaryTracks;
	public final Set<String> labels;
	public final List<ItemInfo> items;

	public TrackIndex(List<CloudItem> primaryTracks,
			LinkedHashMap<Long, List<CloudItem>> tracksByKey,
			List<CloudItem> secondaryTracks,
			Set<String> labels,
			List<ItemInfo> items) {
		this.primaryTracks = primaryTracks;
		this.tracksByKey = tracksByKey;
		this.secondaryTracks = secondaryTracks;
		this.labels = labels;
		this.items = items;
	}
}
