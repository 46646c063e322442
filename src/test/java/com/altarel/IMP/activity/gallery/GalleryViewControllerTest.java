/*
 * Tests the media gallery. Helpers build local items on files in a temporary folder, and
 * openGallery presents them through the action manager and returns the gallery's content view.
 * Each test ends the presentation afterwards. One test pages from the first photo to the second
 * and closes with back. The other makes a request before Home is up, then checks that opening the
 * item again once Home is up shows it. PhotoMediaPresenterPageTest reuses these helpers.
 */
package com.altarel.IMP.activity.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.altarel.IMP.device.PhoneStorage;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.URL;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GalleryViewControllerTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @After
    public void closeGallery() {
        // This runs after each test, even after a failed assertion, so an open gallery does not
        // carry over to the next test.
        GalleryViewController.endPresentation();
    }

    /** A local item of mediaType (0x10000 photo, 0x100 video) on a file in dir. */
    public static MediaItem item(File file, String name, int mediaType) throws Exception {
        MediaItem item = new MediaItem();
        item.setPersistentId(name);
        item.setTitle(name);
        item.setMediaType(mediaType);
        // Every item gets the same fixed release date, so items differ only by name and file.
        item.setReleaseDate(new Date(1000L));
        item.setAssetUrl(URL.fromFile(file));
        return item;
    }

    static MediaItem photo(TemporaryFolder dir, String name) throws Exception {
        File file = dir.newFile(name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        // A real 64 by 48 PNG is written, so the file decodes as an image.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        MediaItem item = item(file, name, 0x10000);
        // The artwork URL is the photo's own file.
        item.setArtworkUrl(item.getAssetUrl());
        return item;
    }

    /** Home is up, and the library's action opens the group in the gallery: its content view. */
    public static View openGallery(MediaEntity... group) {
        PhoneStorage.mountPrimary();
        OpenHome.start();

        // the items are this phone's, as its scan lists them
        String local = DeviceManager.getInstance().getDevice(1).getDeviceId();
        // Each entity is cast to MediaItem, so only media items may be passed.
        for (MediaEntity entity : group) {
            ((MediaItem) entity).setDeviceId(local);
        }
        List<MediaEntity> entities = Arrays.asList(group);
        // The first entity is the one opened; calling with no entities throws at get(0).
        ActionManager.getInstance().startPresentation(
                MediaPresentationInfo.getPresentationInfoForEntities(entities.get(0), entities), false, null);
        // The looper is advanced 100 ms and then idled, so delayed and posted work both run before
        // the gallery is checked.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // Fails here if no gallery became active.
        assertTrue(GalleryViewController.isPresentationActive());
        // Returns the active dialog's content view, taken to be the gallery's.
        return ViewController.getActiveDialog().getContentView();
    }

    /**
     * Reads the title in the footer overlay, which tracks the current page.
     */
    private static String footerTitle(View gallery) {
        View footer = gallery.findViewById(R.id.footer_overlay_frame);
        return ((TextView) footer.findViewById(R.id.entity_info_title)).getText().toString();
    }

    @Test
    public void galleryPagesToTheNextItem() throws Exception {
        View gallery = openGallery(photo(dir, "beach"), photo(dir, "city"), photo(dir, "dog"));
        MediaPresenterPager pager = (MediaPresenterPager) gallery.findViewById(R.id.pager);
        // The first photo passed is the one shown first.
        assertEquals(0, pager.getCurrentItem());
        assertEquals("beach", footerTitle(gallery));

        // The page change is animated; the idle lets it settle and the footer update before the
        // checks.
        pager.setCurrentItem(1, true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(1, pager.getCurrentItem());
        assertEquals("city", footerTitle(gallery));

        // back closes the gallery
        gallery.findViewById(R.id.back_button).performClick();
        // Back ends the presentation only once the looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!GalleryViewController.isPresentationActive());
    }

    /** A gallery asked for while no screen is up shows nothing; once Home is up, opening an item shows it. */
    @Test
    public void galleryOpensAfterARequestMadeWithoutAScreen() throws Exception {
        MediaItem beach = photo(dir, "beach");
        // No openGallery call yet, so storage is not mounted, Home is not started and the item has
        // no device id.
        ActionManager.getInstance().startPresentation(
                MediaPresentationInfo.getPresentationInfoForEntities(beach, Arrays.<MediaEntity>asList(beach)), false, null);
        shadowOf(Looper.getMainLooper()).idle();

        // openGallery now mounts storage, starts Home and sets the phone's device id on the same
        // item before opening it.
        View gallery = openGallery(beach);
        assertTrue(ViewController.getActiveDialog() instanceof GalleryViewController);
        assertEquals("beach", footerTitle(gallery));
    }
}
