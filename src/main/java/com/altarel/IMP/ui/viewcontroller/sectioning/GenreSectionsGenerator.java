/*
 * Keys each entity by the text of its genre property; entities without a genre go to the base
 * class's section with an empty title.
 */
package com.altarel.IMP.ui.viewcontroller.sectioning;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;

/**
 * One section per genre.
 */
final class GenreSectionsGenerator extends KeyedSectionsGenerator {
    @Override
    String sectionKey(MediaEntity entity) {
        Object genre = entity.getProperty(MediaItem.PROPERTY_GENRE);
        return genre != null ? genre.toString() : null;
    }
}
