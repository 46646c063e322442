/*
 * Checks that FilteredPhotosVideosPageController shows only the library items its filter admits.
 * Helpers start Home, publish a phone device and add MediaItems on it to the library. show opens
 * the page modally, and layOut measures it at 480 by 800 pixels and walks the view tree for the
 * titles of visible GenericMediaTileView tiles. Tiles can take several main-looper rounds to
 * appear, so show polls until some do.
 */
package com.altarel.IMP.ui.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.altarel.IMP.device.PhoneStorage;
import com.altarel.IMP.device.local.LocalDevice;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.IMP.ui.view.mediatiles.GenericMediaTileView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 1: the photos and videos page lists the library's items of its filter. */
@RunWith(RobolectricTestRunner.class)
public class FilteredPhotosVideosPageControllerTest {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Home up and a phone holding the given items (title, media type pairs). */
    static LocalDevice startWithItems(Object... titlesAndTypes) {
        OpenHome.start();
        LocalDevice phone = PhoneStorage.publishPhone();
        List<MediaItem> items = new ArrayList<MediaItem>();
        // Arguments go in pairs; an odd count throws ArrayIndexOutOfBoundsException at i + 1, and
        // a type that is not an Integer throws ClassCastException.
        for (int i = 0; i < titlesAndTypes.length; i += 2) {
            items.add(item(phone, (String) titlesAndTypes[i], (Integer) titlesAndTypes[i + 1]));
        }
        MediaLibrary.getInstance().addEntities(items);
        return phone;
    }

    static MediaItem item(LocalDevice phone, String title, int mediaType) {
        MediaItem item = new MediaItem();
        item.setPersistentId(title);
        item.setTitle(title);
        item.setDeviceId(phone.getDeviceId());
        item.setMediaType(mediaType);
        return item;
    }

    /** The titles of the tiles the page shows. */
    static List<String> tiles(View view) {
        List<String> titles = new ArrayList<String>();
        // A tile ends the search on its branch, and a tile that is not VISIBLE adds nothing.
        if (view instanceof GenericMediaTileView && view.getVisibility() == View.VISIBLE) {
            titles.add(((GenericMediaTileView) view).getMediaEntity().getTitle());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                titles.addAll(tiles(((ViewGroup) view).getChildAt(i)));
            }
        }
        return titles;
    }

    /** The page laid out as a phone screen lays it out, and the titles of its tiles. */
    static List<String> layOut(ViewController page) {
        // Queued main-looper work runs first, so tiles posted since the last call are in the tree
        // before it is measured.
        idle();
        View content = page.getContentView();
        content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 480, 800);
        return tiles(content);
    }

    /** Shows the page over Home and waits for its first tiles. */
    static List<String> show(ViewController page) throws Exception {
        page.showModal(null);
        // Up to 100 rounds of 20 ms, about 2 s; if no tile shows by then, the final layOut returns
        // an empty list and the assertion fails.
        for (int i = 0; i < 100 && layOut(page).isEmpty(); i++) {
            Thread.sleep(20);
        }
        return layOut(page);
    }

    @Test
    public void videosPageListsTheVideosAndOtherImagesThePhotos() throws Exception {
        // The default filter is expected to show only party, the one item of type 0x100, and
        // OTHER_IMAGES the two items of type 0x10000.
        startWithItems("beach", 0x10000, "party", 0x100, "dog", 0x10000);

        FilteredPhotosVideosPageController videos = new FilteredPhotosVideosPageController();
        assertEquals(Arrays.asList("party"), show(videos));
        // Dismissing and idling takes the first page off Home before the second is shown modally.
        videos.dismiss();
        idle();

        FilteredPhotosVideosPageController photos = new FilteredPhotosVideosPageController();
        photos.setFilter(FilteredPhotosVideosPageController.Filter.OTHER_IMAGES);
        List<String> shown = show(photos);
        // Sorted because the test does not fix the order of the tiles.
        java.util.Collections.sort(shown);
        assertEquals(Arrays.asList("beach", "dog"), shown);
    }
}
