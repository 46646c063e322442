package com.altarel.util;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * Tests on built media items.
 */
public final class ItemUtils {
    private ItemUtils() {}

    /** An item is private when its privacy value is set (not 0). */
    public static boolean isPrivate(MediaItem item) {
        return !item.isPublic();
    }
}
