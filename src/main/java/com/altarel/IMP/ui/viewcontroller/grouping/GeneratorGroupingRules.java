/*
 * Defines rules for grouping media entities. classifyItem decides through ItemGroupHandling
 * whether an item joins an existing group, starts a new one, or is left out; other methods group,
 * filter or update entities.
 */
package com.altarel.IMP.ui.viewcontroller.grouping;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;

import java.util.List;

public interface GeneratorGroupingRules {
    enum ItemGroupHandling {
        ADD_ITEM_TO_EXISTING_GROUP,
        ADD_ITEM_TO_NEW_GROUP,
        DO_NOT_ADD_ITEM
    }

    void updateGroup(MediaItemGroup group);
    List<MediaEntity> groupEntities(List<MediaEntity> entities);
    List<MediaEntity> groupEntitiesWith(List<MediaEntity> entities, GroupingStrategy groupingStrategy);
    ItemGroupHandling classifyItem(MediaItem item, MediaItemGroup group, List<MediaEntity> entities);
    List<MediaEntity> filterEntities(List<MediaEntity> entities);
}
