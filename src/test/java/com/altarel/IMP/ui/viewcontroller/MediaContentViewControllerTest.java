/*
 * Drives the filtered photos-and-videos page through selection and a library change under
 * Robolectric, using the page helpers from FilteredPhotosVideosPageControllerTest. The tile helper
 * walks the page's view tree depth-first to find an entity's tile by its title. The test
 * long-presses one tile to enter selection mode, then taps a second tile to add it to the
 * selection. It then adds a third entity to the MediaLibrary singleton and polls layOut until the
 * new title is listed. Tiles are looked up again after each layOut call rather than kept, so each
 * check reads the tile currently on screen.
 */
package com.altarel.IMP.ui.viewcontroller;

import static com.altarel.IMP.ui.viewcontroller.FilteredPhotosVideosPageControllerTest.idle;
import static com.altarel.IMP.ui.viewcontroller.FilteredPhotosVideosPageControllerTest.item;
import static com.altarel.IMP.ui.viewcontroller.FilteredPhotosVideosPageControllerTest.layOut;
import static com.altarel.IMP.ui.viewcontroller.FilteredPhotosVideosPageControllerTest.show;
import static com.altarel.IMP.ui.viewcontroller.FilteredPhotosVideosPageControllerTest.startWithItems;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.altarel.IMP.device.local.LocalDevice;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.ui.view.mediatiles.GenericMediaTileView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Job 2: the media table selects on a long press and a tap, and follows the library's changes. */
@RunWith(RobolectricTestRunner.class)
public class MediaContentViewControllerTest {

    /** The tile of the entity with that title among a view's descendants (null when none). */
    public static GenericMediaTileView tile(View view, String title) {
        // Only a tile that holds an entity can match; the null check keeps getTitle from being
        // called on a tile with no entity.
        if (view instanceof GenericMediaTileView && ((GenericMediaTileView) view).getMediaEntity() != null
                && title.equals(((GenericMediaTileView) view).getMediaEntity().getTitle())) {
            return (GenericMediaTileView) view;
        }
        // For a view that is not a group the loop ends at once, so an unmatched leaf returns null.
        // For a group, children are searched in order and the first match wins, so of two tiles
        // with the same title the earlier child is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GenericMediaTileView found = tile(((ViewGroup) view).getChildAt(i), title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void longPressSelectsTapAddsAndANewItemShowsUp() throws Exception {
        // Two items are set up on the returned device, so show lists two entries.
        LocalDevice phone = startWithItems("party", 0x100, "cake", 0x100);
        FilteredPhotosVideosPageController page = new FilteredPhotosVideosPageController();
        assertEquals(2, show(page).size());

        // A long press, not a tap, enters selection mode; idle runs the queued main-thread work
        // before the mode is checked.
        tile(page.getContentView(), "party").performLongClick();
        idle();
        assertTrue(page.isSelectionMode());
        layOut(page);
        // With selection mode on, this tap adds a second entity, so the selection holds two: the
        // long-pressed one and this one.
        tile(page.getContentView(), "cake").performClick();
        layOut(page);
        assertEquals(2, page.getSelection().size());
        assertTrue(tile(page.getContentView(), "cake").isSelected());

        // The library change reaches the page asynchronously. The loop lays out up to 100 times,
        // 20 ms apart (about 2 s), until the new title is listed.
        MediaLibrary.getInstance().addEntities(Collections.singletonList(item(phone, "dance", 0x100)));
        for (int i = 0; i < 100 && !layOut(page).contains("dance"); i++) {
            Thread.sleep(20);
        }
        assertEquals(3, layOut(page).size());
    }
}
