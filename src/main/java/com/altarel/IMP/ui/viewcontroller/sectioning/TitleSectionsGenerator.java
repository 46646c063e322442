package com.altarel.IMP.ui.viewcontroller.sectioning;

import android.content.Context;

import com.altarel.IMP.medialibrary.MediaEntity;

import java.util.Locale;

/**
 * One section per first letter of the title; titles that start with anything but a letter share
 * the "#" section.
 */
final class TitleSectionsGenerator extends KeyedSectionsGenerator {
    TitleSectionsGenerator(Context context) {
    }

    @Override
    String sectionKey(MediaEntity entity) {
        String title = entity.getTitle();
        if (title == null || title.trim().isEmpty()) {
            return "#";
        }
        char first = title.trim().charAt(0);
        return Character.isLetter(first) ? String.valueOf(first).toUpperCase(Locale.getDefault()) : "#";
    }
}
