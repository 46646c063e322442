package com.altarel.IMP.ui.viewcontroller.search;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders date matches newest first, by the Date each one carries as data.
 */
class SuggestionComparator implements Comparator<SuggestionItem> {
    final SuggestionLoadTask task;

    SuggestionComparator(SuggestionLoadTask task) {
        this.task = task;
    }

    @Override
    public int compare(SuggestionItem item1, SuggestionItem item2) {
        return ((Date) item2.data).compareTo((Date) item1.data);
    }
}
