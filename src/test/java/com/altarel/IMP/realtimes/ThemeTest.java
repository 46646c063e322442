/*
 * Generates stories from photos written to the cache directory and checks the tracks that come
 * back. Every use here calls startServices before generate, so the media library and the device
 * manager are initialized and started first. madeGroup writes the photo files and wraps them in a
 * group, and generate blocks on a latch until the group's composition callback fires.
 * CompositionTest and CompositionPlayerTest reuse these static helpers to get a ready composition.
 */
package com.altarel.IMP.realtimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.util.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    /** Three made photos in a group: the story the group asks for. */
    public static Composition generate(RealTimesGroup group) throws Exception {
        // Single-element arrays let the anonymous listener hand its result and error back to this
        // thread.
        final Composition[] result = new Composition[1];
        final Throwable[] error = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        // Progress is ignored; only the final callback matters, and it counts the latch down
        // whether generation succeeded or failed.
        group.requestComposition(new RealTimesGroup.ProgressListener() {
            @Override
            public void realTimesGroupDidUpdateProgress(RealTimesGroup g, int message, float progress) {
            }
        }, new RealTimesGroup.CompositionListener() {
            @Override
            public void realTimesGroupDidResolvePlayableComposition(RealTimesGroup g, Composition composition, Throwable t) {
                result[0] = composition;
                error[0] = t;
                done.countDown();
            }
        });
        // Waits at most 30 seconds, so a callback that never comes fails here instead of hanging,
        // and a reported error fails the next check.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertNull(error[0]);
        return result[0];
    }

    /** The device layer and the library, brought up as the app's story services bring them up. */
    public static void startServices() {
        Context context = RuntimeEnvironment.getApplication();
        MediaLibrary.initialize(context);
        DeviceManager.initialize(context);
        // start is skipped when the manager is already running, so calling this more than once in
        // one process does not start it twice.
        if (!DeviceManager.getInstance().isStarted()) {
            DeviceManager.getInstance().start();
        }
    }

    public static RealTimesGroup madeGroup() throws Exception {
        return madeGroup(3);
    }

    /** A group of count made photos, a minute apart. */
    public static RealTimesGroup madeGroup(int count) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<MediaItem> items = new ArrayList<MediaItem>();
        for (int i = 0; i < count; i++) {
            // Files are named photo0.jpg upwards, which the tests later look for in section URLs
            // to tell photo scenes from cards.
            File file = new File(context.getCacheDir(), "photo" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // A blank 64 by 48 JPEG, matching the width and height set on the item below.
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            MediaItem item = new MediaItem();
            item.setPersistentId("photo" + i);
            item.setGlobalPersistentId("photo" + i);
            item.setMediaType(0x10000);
            item.setAssetUrl(URL.fromFile(file));
            item.setVideoWidth(64);
            item.setVideoHeight(48);
            // Release dates a minute apart from one fixed instant give the photos a set order:
            // photo i is i * 60000 ms after the first.
            item.setReleaseDate(new Date(1500000000000L + i * 60000L));
            items.add(item);
        }
        return new RealTimesGroup(items, null, false);
    }

    @Test
    public void generationFromMadePhotosGivesTitleCardScenesAndAudio() throws Exception {
        startServices();
        Composition composition = generate(madeGroup());

        assertNotNull(composition);
        List<String> urls = new ArrayList<String>();
        for (TrackSection section : composition.getAllSections()) {
            urls.add(section.getUrl().toString());
        }
        // the title card, one scene per photo and the closing card
        assertEquals(5, urls.size());
        // Section 0 of the first visual track starts at 0 and its URL names no photo file, which
        // marks it as the card rather than a scene.
        TrackSection title = composition.getVisualTrack(0).getSections().get(0);
        assertEquals(0, title.getTargetStart());
        assertFalse(title.getUrl().toString().contains("photo"));
        for (int i = 0; i < 3; i++) {
            assertTrue(urls.toString(), urls.toString().contains("photo" + i + ".jpg"));
        }
        // One audio section with a URL for the whole story.
        assertEquals(1, composition.getCurrentAudioTrack().getSections().size());
        assertNotNull(composition.getCurrentAudioTrack().getSections().get(0).getUrl());
    }

    /** A scene whose photo is no longer in the story finds the photo in the library (on the phone) and the story takes it back. */
    @Test
    public void aSceneWhosePhotoLeftTheStoryFindsItInTheLibrary() throws Exception {
        startServices();
        RealTimesGroup story = madeGroup();
        // A first generation runs before the photo is removed, so the second run works from a
        // story that already had it.
        generate(story);
        MediaItem photo = story.getItems().get(2);
        // The photo is given the device id of device 32771 and added to the library, so it can
        // still be found there after leaving the story.
        photo.setDeviceId(DeviceManager.getInstance().getDevice(32771).getDeviceId());
        MediaLibrary.getInstance().addEntities(Collections.singletonList(photo));
        story.removeItem(photo);

        Composition composition = generate(story);

        // Three items again after the second generation show the story took the removed photo
        // back; the URL check shows it is also in a scene.
        assertEquals(3, story.getItems().size());
        List<String> urls = new ArrayList<String>();
        for (TrackSection section : composition.getAllSections()) {
            urls.add(section.getUrl().toString());
        }
        assertTrue(urls.toString(), urls.toString().contains("photo2.jpg"));
    }
}
