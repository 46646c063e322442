package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.PropertyKey;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders entities of several merged queries by a sort descriptor's primary property, ascending
 * (callers reverse it for descending). Entities without the value go last when the descriptor
 * says so, else first; text compares without case.
 */
final class DescriptorComparator implements Comparator<MediaEntity> {
    private final PropertyKey key;
    private final boolean nullsLast;

    DescriptorComparator(MediaContentSortDescriptor descriptor) {
        this.key = descriptor.getPrimaryPropertyKey();
        this.nullsLast = descriptor.isNullsLast();
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compare(MediaEntity a, MediaEntity b) {
        Object va = a.getProperty(key);
        Object vb = b.getProperty(key);
        if (va == null || vb == null) {
            if (va == vb) {
                return 0;
            }
            return (va == null) == nullsLast ? 1 : -1;
        }
        if (va instanceof String && vb instanceof String) {
            return ((String) va).compareToIgnoreCase((String) vb);
        }
        if (va instanceof Date && vb instanceof Date) {
            return ((Date) va).compareTo((Date) vb);
        }
        if (va instanceof Number && vb instanceof Number) {
            return Double.compare(((Number) va).doubleValue(), ((Number) vb).doubleValue());
        }
        if (va instanceof Comparable && va.getClass() == vb.getClass()) {
            return ((Comparable<Object>) va).compareTo(vb);
        }
        return va.toString().compareTo(vb.toString());
    }
}
