/*
 * Tests the add-scenes picker that a story's select-scenes screen opens. The test adds one phone
 * photo to the media library, builds and generates a story, and opens the picker through
 * openAddScenes. It then checks that exactly that photo is listed. openAddScenes is public and
 * static so other tests can reuse it; it polls because the picker's results arrive after it opens.
 */
package com.altarel.IMP.activity.gallery;

import static org.junit.Assert.assertEquals;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.PhoneStorage;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.ThemeTest;
import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AddToRealTimesViewControllerTest {

    /** Add scenes, opened from a story's select-scenes screen: it lists the phone's photo that is not in the story yet. */
    @Test
    public void addScenesListsThePhonesPhoto() throws Exception {
        // Storage is mounted before Home starts, so the phone device exists and is connected when
        // it is looked up below.
        PhoneStorage.mountPrimary();
        OpenHome.start();
        // the phone's storage, as the discovery lists it: connected
        Device phone = DeviceManager.getInstance().getDevice(1);
        assertEquals(3, phone.getState());
        MediaItem photo = new MediaItem();
        photo.setPersistentId("beach");
        photo.setGlobalPersistentId("beach");
        photo.setTitle("beach");
        // The photo carries the phone's device id, so it counts as an item of that device.
        photo.setDeviceId(phone.getDeviceId());
        photo.setMediaType(0x10000);
        photo.setReleaseDate(new Date(1500000000000L));
        // The photo goes into the library before the picker opens, so the picker's query can find
        // it.
        MediaLibrary.getInstance().addEntities(Collections.singletonList(photo));

        RealTimesGroup story = ThemeTest.madeGroup();
        ThemeTest.generate(story);
        RealTimesContentFilterViewController filter = new RealTimesContentFilterViewController();
        AddToRealTimesViewController picker = openAddScenes(filter, story);
        List<String> listed = new ArrayList<String>();
        // Entities are compared by global persistent id, which was set to the same string as the
        // persistent id.
        for (Object entity : picker.getCurrentQueryResults().getEntities()) {
            listed.add(((MediaEntity) entity).getGlobalPersistentId());
        }
        // The expected value is an exact one-element list, so any extra entity fails the test.
        assertEquals(Collections.singletonList("beach"), listed);
        // Both dialogs are dismissed and the looper is idled, so the dismissals run before the
        // test ends.
        picker.dismiss(0);
        filter.dismiss(0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Shows the story's select-scenes screen and taps its add-scenes button; the picker, once it lists an entity (or after 15 s). */
    public static AddToRealTimesViewController openAddScenes(RealTimesContentFilterViewController filter, RealTimesGroup story) throws InterruptedException {
        filter.setVideoStory(story);
        // The second of looper time lets the screen build its views before the add button is
        // looked up.
        filter.showModal(null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        filter.getView().findViewById(R.id.add_more_button).performClick();
        // The click makes the picker the active dialog; the cast fails if another dialog is on
        // top.
        AddToRealTimesViewController picker = (AddToRealTimesViewController) ViewController.getActiveDialog();
        // The loop runs up to 100 rounds and stops once the results hold an entity. It returns the
        // picker even if they never do, so callers must check the list themselves.
        for (int i = 0; i < 100 && (picker.getCurrentQueryResults() == null || picker.getCurrentQueryResults().getEntities() == null
                || picker.getCurrentQueryResults().getEntities().isEmpty()); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // The real sleep gives other threads time to work, while idling only advances the main
            // looper.
            Thread.sleep(50);
        }
        return picker;
    }
}
