/*
 * Removes near-duplicates greedily: items are ranked by curation score, and each one is kept
 * unless its signature is similar to an item already kept, so the highest-scored member of a
 * similar group wins. Kept items are then returned in their input order inside a Selection, and
 * the dropped items follow score order.
 */
package com.altarel.IMP.curation.selection;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.realtimes.Signature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Picks the best of a set of curated items: near-duplicates (similar signatures) are reduced to
 * their best-scored item, and the picks keep the items' order.
 */
public class CurationSelector
{
    /**
     * The picked items and the near-duplicates left out.
     */
    public static final class Selection
    {
        private final List<MediaItem> items;
        private final List<MediaItem> duplicates;

        Selection(List<MediaItem> items, List<MediaItem> duplicates)
        {
            this.items = items;
            this.duplicates = duplicates;
        }

        public List<MediaItem> getItems()
        {
            return items;
        }

        public List<MediaItem> getDuplicates()
        {
            return duplicates;
        }

        public Iterator<MediaItem> duplicatesIterator()
        {
            // A read-only view: remove() on this iterator throws, while getDuplicates hands out
            // the list itself.
            return Collections.unmodifiableList(duplicates).iterator();
        }
    }

    public Selection select(List<MediaItem> items)
    {
        List<MediaItem> byScore = new ArrayList<MediaItem>(items);
        // Sorts by descending score; Collections.sort is stable, so items with equal scores keep
        // their input order and the earlier one is kept.
        Collections.sort(byScore, new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem lhs, MediaItem rhs)
            {
                return Double.compare(rhs.getCurationScore(), lhs.getCurationScore());
            }
        });
        List<MediaItem> kept = new ArrayList<MediaItem>();
        List<MediaItem> duplicates = new ArrayList<MediaItem>();
        for (MediaItem item : byScore)
        {
            Signature signature = item.getCurationSignature();
            boolean duplicate = false;
            // An item without a signature is never a duplicate and is always kept; a kept item
            // without a signature never causes another item to be dropped.
            if (signature != null)
            {
                for (MediaItem pick : kept)
                {
                    Signature other = pick.getCurationSignature();
                    // Similarity is judged using the candidate's file size, and only kept items
                    // are compared. For example, with scores A 0.9, B 0.8 and C 0.7, where B is
                    // similar to A and C is similar only to B, B is dropped and C is kept.
                    if (other != null && signature.isSimilarTo(other, item.getFileSize()))
                    {
                        duplicate = true;
                        break;
                    }
                }
            }
            (duplicate ? duplicates : kept).add(item);
        }
        List<MediaItem> picks = new ArrayList<MediaItem>(kept.size());
        for (MediaItem item : items)
        {
            // contains scans the kept list for every input item, so this pass grows quadratically
            // with the number of items.
            if (kept.contains(item))
            {
                picks.add(item);
            }
        }
        return new Selection(picks, duplicates);
    }
}
