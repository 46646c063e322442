/*
 * Hands out a group's media items one at a time, highest sort weight first. Each added item goes
 * into the inherited items list and into a priority queue. nextItem moves the queue head into the
 * played list, so the pending and played counts track progress while getItemCount reports every
 * item added.
 */
package com.altarel.IMP.curation.sorting;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

public class ElementalTripEvent extends MediaItemGroup {
    private PriorityQueue<MediaItem> pending;  // pending items, the head has the highest sort weight
    private List<MediaItem> played;

    /**
     * Constructor
     *
     * @param item - single item
     */
    public ElementalTripEvent(MediaItem item) {

        super();

        items = new ArrayList<MediaItem>();
        items.add(item);

        pending = new PriorityQueue<MediaItem>(10, new Comparator() {
            @Override
            public int compare(Object e1, Object e2) {
                return compareItems((MediaItem) e1, (MediaItem) e2);
            }

            public int compareItems(MediaItem e1, MediaItem e2) {
                // Never returns 0. For weights 5 and 3, compare(5,3) gives -1, so 5 comes first.
                // Equal weights always give 1, which leaves their relative order to the heap.
                return (e2.getSortWeight() < e1.getSortWeight()) ? -1 : 1; // Highest at the head
            }
        });
        pending.add(item);

        played = new ArrayList<MediaItem>();
    }

    /* (non-Javadoc)
     * @see com.altarel.IMP.medialibrary.MediaItemGroup#addItem(com.altarel.IMP.medialibrary.MediaItem)
     */
    @Override
    public void addItem(MediaItem mediaItem) {
    	items.add(mediaItem);
        pending.add(mediaItem);
    }

    public MediaItem nextItem() {
        // Returns null once the queue is empty, and nothing is recorded as played then.
        MediaItem item = pending.poll();
        if (item != null) {
            played.add(item);
        }
        return item;
    }

    public List<MediaItem> getPendingItems() {
        // The copy follows the heap's internal iteration order, not a sort by weight.
        return new ArrayList<MediaItem>(pending);
    }

    public int getPlayedCount() {
        return played.size();
    }

    public int getPendingCount() {
        return pending.size();
    }

    public int getItemCount() {
        return items.size();
    }
 }
