/*
 * Groups media items and hands them out one at a time in the order set by
 * ElementalEventItemComparator. Each added item goes into both the full items list and a pending
 * priority queue, and takeNext moves the queue head into the consumed list.
 */
package com.altarel.IMP.medialibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

public class ElementalEventItemGroup extends MediaItemGroup {
	private PriorityQueue<MediaItem> pending;
	private List<MediaItem> consumed;

	public ElementalEventItemGroup(MediaItem media) {
		super();
		items = new ArrayList<MediaItem>();
		items.add(media);
		pending = new PriorityQueue<MediaItem>(10, new ElementalEventItemComparator(this));
		pending.add(media);
		consumed = new ArrayList<MediaItem>();
	}

	@Override
	public void addItem(MediaItem media) {
		items.add(media);
		pending.add(media);
	}

	public MediaItem takeNext() {
		// poll returns null once every item has been taken, so consumed only grows with real
		// items.
		MediaItem media = pending.poll();
		if (media != null) {
			consumed.add(media);
		}
		return media;
	}
	
	/**
	 * The copy follows the queue's internal heap order, not the comparator's sorted order.
	 */
	public List<MediaItem> snapshot(){
		return new ArrayList<MediaItem>(pending);
	}

	public int consumedCount() {
		return consumed.size();
	}

	public int pendingCount() {
		return pending.size();
	}

	public int totalCount() {
		return items.size();
	}
}
