/*
 * Tests the app end to end on Robolectric with real files on the external storage, which the
 * shared SystemMediaStore from MediaScannerTest lists for the whole storage root. Each test writes
 * files with put, starts Home so the scanner lands them, reads the phone's items through
 * phoneItems, then drives pages, dialogs or services and checks what they show or store. Many
 * waits poll in short sleeps while idling the main looper, because scanning, grouping and image
 * loading run on other threads and hand their results back through main-thread callbacks. put and
 * phoneItems are public static so other test classes reuse them.
 */
package com.altarel.IMP.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.altarel.IMP.activity.gallery.AddToRealTimesViewController;
import com.altarel.IMP.activity.gallery.GalleryViewController;
import com.altarel.IMP.activity.gallery.MediaPresenterPager;
import com.altarel.IMP.activity.gallery.RealTimesConfigurationController;
import com.altarel.IMP.activity.gallery.RealTimesContentFilterViewController;
import com.altarel.IMP.activity.gallery.RealTimesPlayerControlsView;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.PhoneStorage;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaQueryResult;
import com.altarel.IMP.medialibrary.MediaSortOrder;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.ThemeTest;
import com.altarel.IMP.realtimes.notifications.RTNotificationService;
import com.altarel.IMP.activity.photocollageeditor.PhotoCollage;
import com.altarel.IMP.activity.stickeredphotoeditor.EditorModel;
import com.altarel.IMP.activity.stickeredphotoeditor.StickerPickerViewController;
import com.altarel.IMP.activity.video.VideoPlayerUriResolverViewControllerTest;
import com.altarel.IMP.covi.service.ShadowFaceDetector;
import com.altarel.IMP.emojimatics.EmojimaticSource;
import com.altarel.IMP.activity.photocollageeditor.PhotoCollageController;
import com.altarel.IMP.ui.application.AppStart;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.IMP.ui.view.PhotoView;
import com.altarel.IMP.ui.viewcontroller.MediaContentViewControllerTest;
import com.altarel.IMP.ui.viewcontroller.FilteredPhotosVideosPageController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The phone's photos and videos in the newer library, from the launcher: the storage holds camera
 * photos and videos, pictures and movies in their folders (and a note that is no media); the
 * system's media store lists them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneMediaTest {

    @Before
    public void setUp() {
        MediaScannerTest.SystemMediaStore.folder = Environment.getExternalStorageDirectory();
        // places is static and shared with other tests, so places left by an earlier test are
        // cleared.
        MediaScannerTest.SystemMediaStore.places.clear();
        Robolectric.setupContentProvider(MediaScannerTest.SystemMediaStore.class, MediaStore.AUTHORITY);
        PhoneStorage.mountPrimary();
    }

    @After
    public void tearDown() {
        // The gallery presentation state is static, so one left open would carry into the next
        // test.
        GalleryViewController.endPresentation();
    }

    /** A file on the phone's storage: photos are real pictures, other files a few bytes. */
    public static File put(String path) throws Exception {
        // Paths are relative to the external storage root; parent folders are created as needed,
        // and an existing folder is accepted.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only .jpg and .png get a real 64×48 single-colour bitmap, compressed at quality 90,
            // so the gallery and collage have pixels to decode; other files just hold their path's
            // bytes.
            if (path.endsWith(".jpg") || path.endsWith(".png")) {
                Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
                picture.eraseColor(0xff3070c0);
                picture.compress(path.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                out.write(path.getBytes("UTF-8"));
            }
        }
        return file;
    }

    /** The phone's items (title:kind), by title. */
    public static List<MediaItem> phoneItems() {
        // Selects only items whose device id is the phone's local device, so stories and items of
        // other devices are left out.
        MediaQuery query = new MediaQuery(0);
        query.addPredicate(new MediaPropertyPredicate(DeviceManager.getInstance().getDevice(1).getDeviceId(), MediaEntity.DEVICE_ID, 0));
        // The expected lists in the tests, such as party before Tram in Alfama, show that this
        // title sort ignores letter case.
        query.addSortKey(new MediaSortOrder(MediaEntity.TITLE, true));
        return MediaQueryResult.toList(MediaLibrary.getInstance().queryAll(query));
    }

    /**
     * Each entity is cast to MediaEntity, so the helper suits only query results and lists of
     * library entities.
     */
    private static List<String> titles(Iterable<?> entities) {
        List<String> titles = new ArrayList<String>();
        for (Object entity : entities) {
            titles.add(((MediaEntity) entity).getTitle());
        }
        return titles;
    }

    /**
     * Idling first runs pending main-thread posts, such as a query result arriving; the page then
     * gets an exact 480×800 size and layout so its children are placed before they are searched.
     */
    private static View layOut(ViewController page) {
        shadowOf(Looper.getMainLooper()).idle();
        View content = page.getContentView();
        content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 480, 800);
        return content;
    }

    /** Folder albums hold their photos; a word of a title finds its photo; tapping a photo opens the gallery on its picture. */
    @Test
    public void photosLandInTheirAlbumsAreFoundAndOpenInTheGallery() throws Exception {
        // Five files in four folders; notes.txt has no media extension, so the store never lists
        // it.
        put("DCIM/Camera/beach.jpg");
        put("DCIM/Camera/party.mp4");
        put("Pictures/Lisbon/Tram in Alfama.png");
        put("Movies/trip.mp4");
        put("Pictures/notes.txt");
        Home home = AppStart.startHome();

        List<MediaItem> items = phoneItems();
        // Titles are the file names without their extensions.
        assertEquals(Arrays.asList("beach", "party", "Tram in Alfama", "trip"), titles(items));
        // each item is in its folder's album, which is the phone's
        List<String> albums = new ArrayList<String>();
        for (MediaItem item : items) {
            List<MediaItemGroup> groups = MediaLibrary.getInstance().getContainingGroups(item);
            assertEquals(item.getTitle(), 1, groups.size());
            albums.add(groups.get(0).getTitle());
        }
        // Each album is named after the item's folder, so the two camera files share Camera and
        // Movies/trip.mp4 lands in Movies.
        assertEquals(Arrays.asList("Camera", "Camera", "Lisbon", "Movies"), albums);
        MediaQuery phoneAlbums = new MediaQuery(1);
        phoneAlbums.addPredicate(new MediaPropertyPredicate(DeviceManager.getInstance().getDevice(1).getDeviceId(), MediaEntity.DEVICE_ID, 0));
        phoneAlbums.addSortKey(new MediaSortOrder(MediaEntity.TITLE, true));
        // Three albums for four items, since Camera holds both camera files.
        assertEquals(Arrays.asList("Camera", "Lisbon", "Movies"), titles(MediaLibrary.getInstance().queryAll(phoneAlbums)));

        // the search's query: a word of the title
        assertEquals(Arrays.asList("Tram in Alfama"), titles(
                MediaLibrary.getInstance().queryAll(MediaQuery.queryByText("alfama", 3, 50, true))));

        // the photos page lists the photos: a tap opens the gallery on the photo, with its picture
        FilteredPhotosVideosPageController photos = new FilteredPhotosVideosPageController();
        photos.setFilter(FilteredPhotosVideosPageController.Filter.OTHER_IMAGES);
        photos.showModal(null);
        // The tile appears once the page's query returns on another thread; it is retried up to
        // 100 times, with a fresh layout each time.
        for (int i = 0; i < 100 && MediaContentViewControllerTest.tile(layOut(photos), "beach") == null; i++) {
            Thread.sleep(20);
        }
        MediaContentViewControllerTest.tile(layOut(photos), "beach").performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(GalleryViewController.isPresentationActive());
        View gallery = ViewController.getActiveDialog().getContentView();
        MediaPresenterPager pager = (MediaPresenterPager) gallery.findViewById(R.id.pager);
        PhotoView picture = (PhotoView) gallery.findViewById(R.id.image);
        // Waits up to about five seconds for the picture to be decoded and set, idling the main
        // looper so the result is delivered.
        for (int i = 0; i < 100 && picture.getImage() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertNotNull(picture.getImage());
        AppStart.screenshot(home, "phone-photo-gallery.png");
        // a swipe to the next photo leaves the first one's page
        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, pager.getCurrentItem());
    }

    /** The story editor of a story made of a phone photo: add scenes lists the phone's other photos, the music tab's My Music the phone's song. */
    @Test
    public void storyEditorOffersThePhonesPhotosAndSong() throws Exception {
        // The song sits in Music so that My Music has a track, while the three pictures feed add
        // scenes.
        put("DCIM/Camera/beach.jpg");
        put("DCIM/Camera/dog.jpg");
        put("Pictures/cake.png");
        put("Music/song.mp3");
        Home home = AppStart.startHome();
        // By title order beach, cake, dog, song, index 0 is beach, the photo the story is made of.
        MediaItem beach = phoneItems().get(0);
        RealTimesGroup story = new RealTimesGroup(new ArrayList<MediaItem>(Collections.singletonList(beach)), null, false);
        ThemeTest.generate(story);

        RealTimesContentFilterViewController scenes = new RealTimesContentFilterViewController();
        AddToRealTimesViewController picker = com.altarel.IMP.activity.gallery.AddToRealTimesViewControllerTest.openAddScenes(scenes, story);
        List<String> listed = new ArrayList<String>(titles(picker.getCurrentQueryResults().getEntities()));
        // Sorted because the picker's order is not what is checked; only cake and dog are
        // expected, as the story's own beach and the song are not offered.
        Collections.sort(listed);
        assertEquals(Arrays.asList("cake", "dog"), listed);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppStart.screenshot(home, "phone-add-scenes.png");
        // Both dialogs are dismissed, then the looper idled, before the music tab is opened on the
        // same story.
        picker.dismiss(0);
        scenes.dismiss(0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The configuration controller needs a parent view, so a frame is attached to Home's
        // content view for it.
        FrameLayout root = new FrameLayout(home);
        ((ViewGroup) home.findViewById(android.R.id.content)).addView(root);
        new RealTimesConfigurationController(story, root, RealTimesPlayerControlsView.ConfigurationSelection.CONFIG_FILTER_MUSIC);
        shadowOf(Looper.getMainLooper()).idle();
        root.findViewById(R.id.button_add_tracks).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View myMusic = ViewController.getActiveDialog().getContentView().findViewById(R.id.itemList);
        ((ViewGroup) myMusic).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewController tracks = ViewController.getActiveDialog();
        List<String> songs = new ArrayList<String>();
        // The track rows fill in asynchronously, so title views are collected again on each retry
        // until one appears.
        for (int i = 0; i < 100 && songs.isEmpty(); i++) {
            Thread.sleep(20);
            texts(layOut(tracks).findViewById(R.id.table_view), songs);
        }
        assertEquals(Arrays.asList("song"), songs);
        AppStart.screenshot(home, "phone-music-tab.png");
    }

    /** The texts of the title views under the view. */
    private static void texts(View view, List<String> found) {
        // Only TextViews with the title id are collected, depth first, so other labels in the rows
        // are ignored.
        if (view instanceof TextView && view.getId() == R.id.title) {
            found.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /** Leaving the app and opening it again in the same process: a deleted file leaves the library, a new photo arrives. */
    @Test
    public void aDeletedFileLeavesAndANewPhotoArrivesWhenHomeOpensAgain() throws Exception {
        put("DCIM/Camera/beach.jpg");
        File dog = put("DCIM/Camera/dog.jpg");
        // The first-run flag is set before Home is built directly, as the other tests here that
        // build Home do.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_first_run_done", true).commit();
        ActivityController<Home> first = Robolectric.buildActivity(Home.class, new Intent()).setup();
        OpenHome.awaitFirstFullScan();
        assertEquals(Arrays.asList("beach", "dog"), titles(phoneItems()));
        // Destroying Home leaves the app while the process, and so the library, stays; the next
        // start rescans.
        first.pause().stop().destroy();

        // Both changes happen while Home is away, so the rescan at the next start must drop dog
        // and add cake.
        assertTrue(dog.delete());
        put("DCIM/Camera/cake.jpg");
        Home home = AppStart.startHome();
        assertEquals(Arrays.asList("beach", "cake"), titles(phoneItems()));
    }

    /**
     * Ten photos the camera takes around a place (spread over two degrees each way) while the app is
     * away, their places in the media store: the app opened from the launcher scans them with their
     * places, the story notifications' grouper takes them as new and starts the story generator, which
     * stores a collage of them (an end date of whole seconds divisible by 4 makes a collage of a wide area).
     */
    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void geotaggedPhotosOfADayBecomeACollage() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_first_run_done", true).commit();
        ActivityController<Home> first = Robolectric.buildActivity(Home.class, new Intent()).setup();
        OpenHome.awaitFirstFullScan();
        // The service Home started is taken from the shadow application and run by hand.
        Intent boot = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<RTNotificationService> service = Robolectric.buildService(RTNotificationService.class, boot).create();
        service.startCommand(0, 1);
        // Home is closed before the photos exist, so the scan at the next start finds them as new.
        first.pause().stop().destroy();

        // Rounds the current time down to a multiple of 4000 ms, one step back so it lies in the
        // past: for a clock of 10,000,500 ms, 10,000,500 / 4000 = 2500, minus 1 gives 2499, times
        // 4000 gives 9,996,000 ms.
        long end = (System.currentTimeMillis() / 4000 - 1) * 4000;
        for (int i = 0; i < 10; i++) {
            File photo = put("DCIM/Camera/walk" + i + ".jpg");
            // Photos go 5 seconds apart going back from end, so walk0 has end itself and walk9 end
            // minus 45 seconds.
            assertTrue(photo.setLastModified(end - i * 5000L));
            // Place i steps 0.2 degrees in each coordinate: walk0 at (38.0, -9.0) and walk9 at
            // (39.8, -7.2).
            MediaScannerTest.SystemMediaStore.places.put(photo.getPath(), new double[] { 38.0 + i * 0.2, -9.0 + i * 0.2 });
        }
        Home home = AppStart.startHome();
        // Title order walk0 to walk9 puts walk9 last, at index 9.
        MediaItem walk9 = phoneItems().get(9);
        assertEquals(38.0 + 9 * 0.2, walk9.getLatitude(), 1e-9);
        assertEquals(-9.0 + 9 * 0.2, walk9.getLongitude(), 1e-9);

        List<Object> collages = new ArrayList<Object>();
        // Polls up to 400 times, 50 ms apart, about 20 seconds, for the generator to store a
        // collage.
        for (int i = 0; i < 400 && collages.isEmpty(); i++) {
            Thread.sleep(50);
            for (Object group : MediaLibrary.getInstance().queryAll(new MediaQuery(1))) {
                if (group instanceof PhotoCollage) {
                    collages.add(group);
                }
            }
        }
        assertEquals(1, collages.size());
        PhotoCollage collage = (PhotoCollage) collages.get(0);
        assertTrue(collage.getPersistentId().startsWith("coll://event/"));
        // All ten photos end up in the one collage.
        assertEquals(10, collage.getItems().size());

        // the stored collage, shown as the action manager shows a collage it shares
        PhotoCollageController shown = new PhotoCollageController();
        shown.setCollage(collage);
        shown.setEditable(false);
        shown.showModal(null);
        // About one second of sleeping and idling lets the collage load and draw before the
        // screenshot.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        AppStart.screenshot(home, "collage-shown.png");
        // The service is destroyed so its worker does not run on into later tests.
        service.destroy();
    }

    /**
     * A photo opened from another app gets emoji and is saved; another photo gets a sticker and its
     * editor is left with Back. The library still reads its stories and albums (the add-scenes
     * picker of a story lists the photos), and the emoji photo and the sticker project come back
     * by their ids with their photos.
     */
    @Test
    @Config(qualifiers = "w480dp-h800dp", shadows = ShadowFaceDetector.class)
    public void savedEmojiAndStickerEditsLeaveTheLibraryReadable() throws Exception {
        // a face on the beach: a skin-toned oval on the blue
        File beach = put("Pictures/beach.jpg");
        // Overwrites the small picture put wrote with a 400×300 one that has a skin-toned oval,
        // the face that the face detector is run on.
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3070c0);
        Paint skin = new Paint();
        skin.setColor(0xffe0a080);
        new Canvas(picture).drawOval(150, 80, 250, 210, skin);
        try (FileOutputStream out = new FileOutputStream(beach)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        put("DCIM/Camera/dog.jpg");
        put("DCIM/Camera/party.mp4");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_first_run_done", true).commit();
        // Opening the file as image/jpeg from another app makes Home show it in a dialog, and Home
        // is taken from that dialog.
        VideoPlayerUriResolverViewControllerTest.openFromAnotherApp(Uri.fromFile(beach), "image/jpeg");
        Home home = (Home) ViewController.getActiveDialog().getActivity();
        ViewController.getActiveDialog().getContentView().findViewById(R.id.emojimatics_button).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        ((ViewGroup) ViewController.getActiveDialog().getContentView()).getChildAt(2).performClick();  // Next
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        AppStart.screenshot(home, "emoji-preview.png");
        ((ViewGroup) ViewController.getActiveDialog().getContentView()).getChildAt(1).performClick();  // Save
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        // Title order beach, dog, party gives dog at index 1.
        MediaItem dog = phoneItems().get(1);
        com.altarel.IMP.ui.action.ActionManager.getInstance().presentEntity(dog, false);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        ViewController.getActiveDialog().getContentView().findViewById(R.id.stickers_button).performClick();
        // The sticker picker opens asynchronously; up to 60 rounds of sleeping and idling wait
        // until it is the active dialog.
        for (int i = 0; i < 60 && !(ViewController.getActiveDialog() instanceof StickerPickerViewController); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        ((ViewGroup) ViewController.getActiveDialog().getContentView()).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Back is sent straight to the active dialog's key handler to leave the sticker editor.
        ViewController.getActiveDialog().onKey(null, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        GalleryViewController.endPresentation();

        List<Object> groups = new ArrayList<Object>();
        // Every saved group is listed; the loop below keeps the last EmojimaticSource and the last
        // EditorModel found.
        for (Object group : MediaLibrary.getInstance().executeQuery(new MediaQuery(1), null)) {
            groups.add(group);
        }
        EmojimaticSource emoji = null;
        EditorModel stickers = null;
        for (Object group : groups) {
            emoji = group instanceof EmojimaticSource ? (EmojimaticSource) group : emoji;
            stickers = group instanceof EditorModel ? (EditorModel) group : stickers;
        }
        MediaQuery byId = new MediaQuery(1);
        // The emoji project is queried again by its persistent id, to check it reads back from the
        // library with its source photo and face data.
        byId.addPredicate(new MediaPropertyPredicate(emoji.getPersistentId(), MediaEntity.PERSISTENT_ID, 0));
        EmojimaticSource readBack = (EmojimaticSource) MediaLibrary.getInstance().queryAll(byId).first();
        assertEquals("beach", readBack.getSourceItem().getTitle());
        assertEquals(1, readBack.getFaceSentiments().size());
        assertEquals("dog", stickers.getEditedItem().getTitle());
        assertEquals(1, stickers.getStickerCount());

        // The story is made of the video, so its add-scenes picker should offer the photos,
        // including the two that were edited.
        MediaItem party = phoneItems().get(2);
        RealTimesGroup story = new RealTimesGroup(new ArrayList<MediaItem>(Collections.singletonList(party)), null, false);
        ThemeTest.generate(story);
        AddToRealTimesViewController picker = com.altarel.IMP.activity.gallery.AddToRealTimesViewControllerTest.openAddScenes(
                new RealTimesContentFilterViewController(), story);
        assertTrue(titles(picker.getCurrentQueryResults().getEntities()).containsAll(Arrays.asList("beach", "dog")));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppStart.screenshot(home, "add-scenes-after-edits.png");
    }
}
