package com.altarel.IMP.medialibrary;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders the pending items of an elemental event by time taken, earliest first; items without
 * a date go last.
 */
class ElementalEventItemComparator implements Comparator<MediaItem>
{
    final ElementalEventItemGroup group;

    ElementalEventItemComparator(ElementalEventItemGroup group)
    {
        this.group = group;
    }

    @Override
    public int compare(MediaItem lhs, MediaItem rhs)
    {
        Date a = lhs.getReleaseDate();
        Date b = rhs.getReleaseDate();
        if (a == null || b == null)
        {
            return a == b ? 0 : (a == null ? 1 : -1);
        }
        return a.compareTo(b);
    }
}
