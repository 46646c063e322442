package com.altarel.IMP.ui.viewcontroller.grouping;

/**
 * A file size bucket: the string naming it and the smallest size (bytes) that falls in it. A
 * list of buckets is ordered from the largest minimum down.
 */
public class FileSizeGroup {
    private final int titleResId;
    private final long minimumSize;

    public FileSizeGroup(int titleResId, long minimumSize) {
        this.titleResId = titleResId;
        this.minimumSize = minimumSize;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public long getMinimumSize() {
        return minimumSize;
    }

    public boolean contains(long size) {
        return size >= minimumSize;
    }
}
