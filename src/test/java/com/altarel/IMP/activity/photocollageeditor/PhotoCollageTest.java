/*
 * Checks how PhotoCollage keeps its slot layout in step with its list of photos, using three
 * MediaItems that have ids and titles but no files. One test swaps the first two slots on a copy
 * of the layout and saves it. It then rebuilds a collage from the saved properties, adds the same
 * items, and expects every slot to hold the same instance. The other sets a three-slot layout on a
 * two-photo collage and expects the slot of the missing photo to read back as null, while the
 * other slots keep their photos.
 */
package com.altarel.IMP.activity.photocollageeditor;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.OpenHome;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The collage's stored layout: a saved collage reopens with each photo in the slot the user left
 * it in, and a layout naming a photo the collage no longer holds leaves that slot empty.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoCollageTest {
    private List<MediaItem> items;

    /**
     * No asset URL is set, because these tests only look at slot assignment and never render.
     */
    private static MediaItem photo(String name) {
        MediaItem item = new MediaItem();
        item.setPersistentId(name);
        item.setTitle(name);
        item.setMediaType(0x10000);
        item.setReleaseDate(new Date(1000L));
        return item;
    }

    @Before
    public void setUp() {
        OpenHome.start();
        items = Arrays.asList(photo("a"), photo("b"), photo("c"));
    }

    @Test
    public void savedCollageReopensWithEachPhotoInItsSlot() {
        PhotoCollage collage = new PhotoCollage(items);
        // the user swaps the photos of the first two slots
        CollageLayout layout = new CollageLayout(collage.getLayout());
        MediaItem first = layout.getSlot(0).item;
        // The swap is done on a copy of the layout and reaches the collage only through setLayout.
        layout.getSlot(0).item = layout.getSlot(1).item;
        layout.getSlot(1).item = first;
        collage.setLayout(layout);
        collage.saveLayoutIfNeeded();

        PhotoCollage reopened = new PhotoCollage(collage.getProperties(), true);
        for (MediaItem item : items) {
            reopened.addItem(item);
        }
        // assertSame requires the exact instances: the reopened collage must match its saved slots
        // back to the items added to it, not to copies of them.
        for (int i = 0; i < 3; i++) {
            assertSame(layout.getSlot(i).item, reopened.getLayout().getSlot(i).item);
        }
    }

    @Test
    public void slotOfAPhotoNoLongerInTheCollageIsEmptied() {
        // The collage holds only the first two photos, but its layout is copied from a collage of
        // all three, so one slot names a photo this collage lacks.
        PhotoCollage collage = new PhotoCollage(new ArrayList<MediaItem>(items.subList(0, 2)));
        CollageLayout layout = new CollageLayout(new PhotoCollage(items).getLayout());
        collage.setLayout(layout);

        for (int i = 0; i < 3; i++) {
            MediaItem item = collage.getLayout().getSlot(i).item;
            // The slot holding the third photo is the one expected to come back null; every other
            // slot must keep its item.
            if (layout.getSlot(i).item == items.get(2)) {
                assertNull(item);
            } else {
                assertSame(layout.getSlot(i).item, item);
            }
        }
    }
}
