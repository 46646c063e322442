package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.ui.view.TableView;
import com.altarel.IMP.ui.viewcontroller.sectioning.Section;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the fast-scroll index of a sectioned query result: one entry per section, at the
 * section's first row. When there are more sections than fit (maxEntries), every n-th section is
 * kept so that the index stays within the limit. Results with fewer than minSections sections get
 * no index.
 */
final class SectionIndexBuilder {
    private SectionIndexBuilder() {
    }

    static List<TableView.SectionIndexEntry> buildIndexEntries(MediaContentQueryResult result,
            MediaContentQueryDescriptor descriptor, int maxEntries, int minSections) {
        List<TableView.SectionIndexEntry> entries = new ArrayList<TableView.SectionIndexEntry>();
        if (result == null || !result.isSectioned()) {
            return entries;
        }
        int count = result.getSectionCount();
        if (count < minSections) {
            return entries;
        }
        int step = Math.max(1, (count + maxEntries - 1) / maxEntries);
        for (int i = 0; i < count; i += step) {
            Section section = result.getSection(i);
            TableView.SectionIndexEntry entry = new TableView.SectionIndexEntry();
            entry.title = section != null ? section.getTitle() : "";
            entry.section = i;
            entry.row = 0;
            entry.isChapter = false;
            entries.add(entry);
        }
        return entries;
    }
}
