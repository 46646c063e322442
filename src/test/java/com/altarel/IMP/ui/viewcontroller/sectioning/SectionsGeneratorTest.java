/*
 * Checks the sort spec that SectionsGenerator builds for three descriptors, read back through
 * MediaQueryOptions.getSortFields. Descriptor values 0, 1 and 6 give creation, added and
 * modification date respectively. Each date is followed by location as the second key.
 */
package com.altarel.IMP.ui.viewcontroller.sectioning;

import static org.junit.Assert.assertEquals;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaQueryOptions;
import com.altarel.IMP.ui.viewcontroller.MediaContentSortDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SectionsGeneratorTest {

    /** A list sectioned by a date is sorted by that date first, then by location. */
    @Test
    public void dateSortsSortByTheDateBeforeTheLocation() {
        MediaQueryOptions options = new MediaQueryOptions();
        // One MediaQueryOptions is reused, and each assertion expects exactly two fields, so every
        // setSortSpec must replace the previous fields rather than add to them.
        options.setSortSpec(SectionsGenerator.createSortSpec(new MediaContentSortDescriptor(0, false)));
        assertEquals(Arrays.asList(MediaEntity.PROPERTY_CREATION_DATE, MediaEntity.PROPERTY_LOCATION), options.getSortFields());
        // Only the descriptor's first argument changes between the three cases; the false flag
        // stays the same.
        options.setSortSpec(SectionsGenerator.createSortSpec(new MediaContentSortDescriptor(1, false)));
        assertEquals(Arrays.asList(MediaEntity.PROPERTY_ADDED_DATE, MediaEntity.PROPERTY_LOCATION), options.getSortFields());
        options.setSortSpec(SectionsGenerator.createSortSpec(new MediaContentSortDescriptor(6, false)));
        assertEquals(Arrays.asList(MediaEntity.PROPERTY_MODIFICATION_DATE, MediaEntity.PROPERTY_LOCATION), options.getSortFields());
    }
}
