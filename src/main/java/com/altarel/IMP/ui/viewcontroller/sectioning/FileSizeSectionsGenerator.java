/*
 * Sections entities by file size bucket. Each entity's size picks a bucket from
 * AssetFileSizeGroups; the bucket's minimum size, as text, becomes the section key, and its string
 * resource becomes the title.
 */
package com.altarel.IMP.ui.viewcontroller.sectioning;

import android.content.Context;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.viewcontroller.grouping.AssetFileSizeGroups;
import com.altarel.IMP.ui.viewcontroller.grouping.FileSizeGroup;

/**
 * One section per file size bucket of AssetFileSizeGroups: an entity falls in the first bucket
 * whose minimum its size reaches.
 */
final class FileSizeSectionsGenerator extends KeyedSectionsGenerator {
    private final Context context;
    private final AssetFileSizeGroups groups = new AssetFileSizeGroups();

    FileSizeSectionsGenerator(Context context) {
        this.context = context;
    }

    private FileSizeGroup groupOf(MediaEntity entity) {
        Object value = entity.getProperty(MediaItem.PROPERTY_FILE_SIZE);
        // A missing or non-numeric size becomes -1 before the buckets are tried.
        long size = value instanceof Number ? ((Number) value).longValue() : -1L;
        for (FileSizeGroup group : groups) {
            if (group.contains(size)) {
                return group;
            }
        }
        // When no bucket contains the size, the last bucket is used; this needs groups to hold at
        // least one bucket.
        return groups.get(groups.size() - 1);
    }

    @Override
    String sectionKey(MediaEntity entity) {
        return String.valueOf(groupOf(entity).getMinimumSize());
    }

    @Override
    String sectionTitle(String key, MediaEntity first) {
        // Without a context, the title falls back to the key, which is the bucket's minimum size
        // as text.
        return context != null ? context.getString(groupOf(first).getTitleResId()) : key;
    }
}
