package com.altarel.IMP.device.cloud;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * What one media_info page held: the items and collections that are live, and those the server
 * marks deleted.
 */
public class ParseResult {
    public final List<MediaItem> items = new ArrayList<MediaItem>();
    public final List<MediaItemGroup> groups = new ArrayList<MediaItemGroup>();
    public final List<MediaItem> deletedItems = new ArrayList<MediaItem>();
    public final List<MediaItemGroup> deletedGroups = new ArrayList<MediaItemGroup>();

    public boolean isEmpty() {
        return items.isEmpty() && groups.isEmpty() && deletedItems.isEmpty() && deletedGroups.isEmpty();
    }
}
