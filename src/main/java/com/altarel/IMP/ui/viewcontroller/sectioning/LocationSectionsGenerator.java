/*
 * Keys each entity by its location label, which also serves as the title; a null label joins the
 * section with an empty title.
 */
package com.altarel.IMP.ui.viewcontroller.sectioning;

import android.content.Context;

import com.altarel.IMP.medialibrary.MediaEntity;

/**
 * One section per location label.
 */
final class LocationSectionsGenerator extends KeyedSectionsGenerator {
    LocationSectionsGenerator(Context context) {
    }

    @Override
    String sectionKey(MediaEntity entity) {
        return entity.getLocationLabel();
    }
}
