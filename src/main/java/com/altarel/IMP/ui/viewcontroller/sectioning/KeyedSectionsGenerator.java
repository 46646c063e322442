package com.altarel.IMP.ui.viewcontroller.sectioning;

import com.altarel.IMP.medialibrary.MediaEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds sections from runs of sorted entities that share a section key: each run of equal keys
 * becomes one section, in the order of the entities. Entities without a key go to a section with
 * an empty title.
 */
abstract class KeyedSectionsGenerator extends SectionsGenerator {

    /**
     * The key of the entity's section, null for none.
     */
    abstract String sectionKey(MediaEntity entity);

    /**
     * The title shown for a section key.
     */
    String sectionTitle(String key, MediaEntity first) {
        return key;
    }

    /**
     * The date of the section, if it has one.
     */
    Object sectionDate(MediaEntity first) {
        return null;
    }

    @Override
    List<Section> buildSections(List<MediaEntity> items) {
        List<Section> sections = new ArrayList<Section>();
        Section current = null;
        String currentKey = null;
        int index = 0;
        for (MediaEntity entity : items) {
            String key = sectionKey(entity);
            if (key == null) {
                key = "";
            }
            if (current == null || !key.equals(currentKey)) {
                current = new Section(sections.size(), sectionTitle(key, entity), key);
                current.setStartIndex(index);
                current.setDate(sectionDate(entity));
                sections.add(current);
                currentKey = key;
            }
            current.setCount(current.getCount() + 1);
            index++;
        }
        removeEmptyLastSection(sections);
        return sections;
    }
}
